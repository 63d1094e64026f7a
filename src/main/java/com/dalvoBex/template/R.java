package com.dalvoBex.template;

/**
 * Trimmed copy of the resource ids needed by the installer activity, so that the
 * installer project compiles without interfering with the resources already
 * available in the target UNITY package.
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static int text_font_size = 0x7f050000;
        
        public static int text_width = 0x7f050001;
    };
    public static final class drawable {
        public static int app_icon=0x7f020000;
        public static int btn_down=0x7f020001;
        public static int btn_up=0x7f020002;
        public static int ok_button=0x7f020003;
        
        public static int parchemin_pop_b=0x7f020004;
        public static int wood_loading=0x7f020005;
    };
    
    public static final class string {
        
        public static int remoteGameDataApkFilename = 0x7f040001;
        
        public static int downloadPath = 0x7f040000;

        public static int desc = 0x7f040002;	

	    public static int installer_download_allow = 0x7f040003;

	    public static int app_name = 0x7f040004;
		
	    public static int installer_btnStartDownload = 0x7f040005;
	    
	    public static int installer_download_failed = 0x7f040006;
	    
	    public static int installer_download_progress = 0x7f040007;

	    public static int installer_btnCancelDownload = 0x7f040008;

	public static int installer_textColor = 0x7f040009;

	public static int installer_externalStorage_error = 0x7f04000a;


    }
    
     public static final class layout {
          public static int installer_main=0x7f030000;
     }
     public static final class id {
        
        
        public static int 
                installerBtnOk=0x7f060001,
                installerProgressBar=0x7f060002,
                installerBtnCancel=0x7f060003,
                installerMsgTxtView=0x7f060000;
    }
}
