package com.talrador.installer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrador.downloader.AsyncDownloadOperation;
import com.talrador.downloader.Downloader;

import java.io.File;
import java.util.HashMap;

public abstract class InstallerBaseActivity extends Activity implements Handler.Callback {
	
	private static final String GAME_DATA_PART_SUFFIX = ".part";
	
	public static final int GPU_TYPE_POWERVR = 7;
	public static final int GPU_TYPE_SNAPDRAGON = 6;
	public static final int GPU_TYPE_TEGRA = 8;
	public static final int GPU_TYPE_GENERIC = 9;
	
	public static final int INSTALLER_STATUS_MISSING_GAME_DATA = 0;
	public static final int INSTALLER_STATUS_GAME_DATA_REQUIRES_UPDATE = 1;
	public static final int INSTALLER_STATUS_INCOMPLETE_GAME_DATA = 2;
	public static final int INSTALLER_STATUS_CAN_SKIP_INSTALL = 3; 
	public static final int INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_READ = 4; 
	public static final int INSTALLER_STATUS_EXTERNAL_STORAGE_CANT_WRITE = 5;
	
	
	//If (Activity current code version !== Activity previous code version ):
	//A new version of the installer activity was detected!! Clear the bytes previously downloaded, 
	//if any, and re-download your game data....
	public static final String PREFS_APP_SETTINGS = "_InstallerAppSettings";
	public static final String PREFS_APP_VERSION = "_installerAppVersion";	
	
	public static final String PREFS_GAME_DATA_DOWNLOAD = "_GameDataState";
	public static final String PREFS_GAME_DATA_IS_UPDATING = "_isGameDataUpdating";
			
	public static String GAME_DATA_LOCAL_PATH;
	private boolean installerUpdateAvailable = false;
	
	private int installerInitStatus;
	protected AsyncDownloadOperation asyncDownload;
	protected File gameDataFile, gameDataTempFile;
	protected Handler installerEventsHandler;

	/**
	 * Invoked when a new download progress value was received while the download is running.
	 * 
	 * @param newProgressValue the new progress value
	 */
	abstract protected void onDownloadProgressUpdated(int newProgressValue);
	/**
	 * Invoked when the download was canceled.
	 * @see #onDownloadPaused()
	 * 
	 */
	abstract protected void onDownloadCanceled();
	/**
	 * Invoked when the downloader reports a failed download.
	 */
	abstract protected void onDownloadFailed();
	/**
	 * Invoked when the download was paused.
	 * @see #onDownloadCanceled()
	 */
	abstract protected void onDownloadPaused();
	/**
	 * Invoked when the download was resumed.
	 * @see #onDownloadPaused()
	 */
	abstract protected void onDownloadResumed();
	/**
	 * Invoked when the game data is ready, either because the download completed
	 * or because the install step can be skipped.
	 */	
	abstract protected void onGameCanStart();
	/**
	 * Invoked once the GPU info has been gathered, with the resulting installer status code.
	 */		
	abstract protected void onInstallerInit(int gameDataStatusCode);
	/**
	 * Invoked to determine the base URL where your gameData.apk files are located. This method should 
	 * only return a full folder path.
	 * @param gpuCode the internal device gpu code value (valid ones are GPU_TYPE_POWERVR, GPU_TYPE_SNAPDRAGON, GPU_TYPE_TEGRA, GPU_TYPE_GENERIC)
	 * @return a string with your full base gameData.apk URL folder path 
	 */
	abstract public String getGameDataUrl(int gpuCode);
	/**
	 * Invoked to get the remote gameData.apk file name, which is appended to the URL 
	 * returned by {@link #getGameDataUrl(int)}.
	 * @param gpuCode the internal device gpu code value (valid ones are GPU_TYPE_POWERVR, GPU_TYPE_SNAPDRAGON, GPU_TYPE_TEGRA, GPU_TYPE_GENERIC)
	 * @return a string with your remote gameData.apk filenames
	 */
	abstract public String getRemoteGameDataApkFilename(int gpuCode);
	
	/**
	 * Gets the full remote path and remote file name together, this method is used to form
	 * the download request URL
	 * @see Downloader
	 * @param gpuCode the internal device gpu code value (valid ones are GPU_TYPE_POWERVR, GPU_TYPE_SNAPDRAGON, GPU_TYPE_TEGRA, GPU_TYPE_GENERIC)
	 */	
	public String getGameDataFullUrl(int gpuCode){
		return getGameDataUrl(gpuCode) + getRemoteGameDataApkFilename(gpuCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//Log the current installer app version..
		Log.i("Installer", "Installer current version is: " + getAppVersion());
		Log.i("Installer", "Previous installer version is: " + getPreviousAppVersion());
		
		
		String gameDataPath = InstallerUtils.isExternalStorageAvailable()?
							  (InstallerUtils.getAppExternalStoragePath(this) + 
							  "/" + getLocalGameDataApkFilename()):
							  getFilesDir() + "/" + getLocalGameDataApkFilename();
		
		
		this.gameDataFile = new File(gameDataPath);
			
		this.gameDataTempFile = new File(gameDataPath + GAME_DATA_PART_SUFFIX);
		

		if (getAppVersion() != getPreviousAppVersion()){			
			//A new version of the installer activity was detected!! Clear the bytes previously downloaded, 
			//if any, and re-download your game data....			
			Log.i("Installer", "Installer update detected!");

			saveFileDownloadProgress(0);
			
			if (gameDataFile.exists()){
				gameDataFile.delete();
			}
			
			installerUpdateAvailable = true;
			setIsUpdatingGameDataFileFlag(installerUpdateAvailable);
			
			//Do not forget to save the current App's version..
			saveAppVersion();
		}
		else{
			Log.i("Installer", "Installer version is already updated!");
			installerUpdateAvailable = isUpdatingGameDataFile();
		}
		
		
		if (gameDataFile.exists() && getFileDownloadProgress() < 0){
			setIsUpdatingGameDataFileFlag(false);
			preInstallerInit(InstallerBaseActivity.INSTALLER_STATUS_CAN_SKIP_INSTALL, gameDataFile);
		}				
		else if (gameDataFile.exists() && getFileDownloadProgress() >= 0){
			preInstallerInit(InstallerBaseActivity.INSTALLER_STATUS_MISSING_GAME_DATA, gameDataFile);
		}
		else{
			preInstallerInit(InstallerBaseActivity.INSTALLER_STATUS_MISSING_GAME_DATA, gameDataFile);
		}		
	}
	
    @Override
    protected void onPause() {
		super.onPause();
    }
    
	protected void preInstallerInit(int pInstallerInitStatus, File gameData){
		installerInitStatus = pInstallerInitStatus;

		InstallerUtils.setupAppGameDataPath(gameData);
		
		GAME_DATA_LOCAL_PATH = gameData.toString();
		
		if (pInstallerInitStatus != INSTALLER_STATUS_CAN_SKIP_INSTALL){
			getGPUInfo();
		}
		else {
			onGameCanStart();
		}
	}
	
	protected void installerInit(Message msg){
		HashMap<String, String> gpuInfo = (HashMap<String, String>) msg.obj;
		
		int GPUType = GPU_TYPE_GENERIC;			
		
		String GPURenderer = gpuInfo.get("RENDERER").trim().toLowerCase();
		String GPUVendor = gpuInfo.get("VENDOR").trim().toLowerCase();		
		
		if (GPUVendor.equals("qualcomm")) {
			GPUType = GPU_TYPE_SNAPDRAGON;
		} else if (GPURenderer.split(" ")[0].equals("powervr")) {
			GPUType = GPU_TYPE_POWERVR;
		} else if (GPURenderer.equals("nvidia ap")) {
			GPUType = GPU_TYPE_TEGRA;
		} 
		
		getGameDataFullUrl(GPUType);
		
		if (installerInitStatus == INSTALLER_STATUS_MISSING_GAME_DATA){
			
			
			if (installerEventsHandler == null){
				installerEventsHandler = new Handler(this);
			}
			asyncDownload = Downloader.getInstance().newDownloadRequest(getGameDataFullUrl(GPUType), GAME_DATA_LOCAL_PATH + GAME_DATA_PART_SUFFIX, installerEventsHandler);
			
			if (installerUpdateAvailable){
				installerInitStatus = INSTALLER_STATUS_GAME_DATA_REQUIRES_UPDATE;				
			}								
		}		
		onInstallerInit(installerInitStatus);		
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		switch (msg.what){
			case AsyncDownloadOperation.DOWNLOAD_COMPLETED:
				// Download completed: move the temporary file into place
				if (gameDataTempFile.exists()){

					if (gameDataFile.exists()){
						gameDataFile.delete();
					}
					gameDataTempFile.renameTo(gameDataFile);
				}

				saveFileDownloadProgress(-1);
				
				onGameCanStart();								
				break;
			case AsyncDownloadOperation.DOWNLOAD_PROGRESS:
				onDownloadProgressUpdated(msg.arg1);
				break;
			case AsyncDownloadOperation.DOWNLOAD_FAILED:
				onDownloadFailed();
				break;
			case AsyncDownloadOperation.DOWNLOAD_CANCELED:
				onDownloadCanceled();
				break;
			case 4:
				onDownloadPaused();
				break;
			case 5:
				onDownloadResumed();
				break;
			case 6:
				// GPU info gathered by the StubView
				installerInit(msg);
				break;

		}
		return false;
	}	
	private void getGPUInfo(){
		installerEventsHandler = new Handler(this);
		setContentView(new StubView(this, installerEventsHandler));
	}
	
	private void saveAppVersion(){
		SharedPreferences pref = getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(PREFS_APP_VERSION, getAppVersion());		
		prefEditor.commit();		
	}
	
	public int getPreviousAppVersion(){
		SharedPreferences pref = getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE);		
		return pref.getInt(PREFS_APP_VERSION, 0);
	}

	
	protected int getAppVersion(){
		int version = 0;
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pInfo.versionCode;
		} catch (Exception e) {
			Log.e("Installer", "Error while trying to get the version code for the current app!");
			e.printStackTrace();
		}
		return version;
	}
	
	private void setIsUpdatingGameDataFileFlag(boolean value){
		SharedPreferences pref = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putBoolean(PREFS_GAME_DATA_IS_UPDATING, value);
		prefEditor.commit();
	}
	
	private boolean isUpdatingGameDataFile(){
		SharedPreferences pref = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);		
		return pref.getBoolean(PREFS_GAME_DATA_IS_UPDATING, false);
	}
		
	
	private void saveFileDownloadProgress(long bytesDownloaded){
		SharedPreferences pref = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putLong("bytesDownloaded", bytesDownloaded);		
		prefEditor.commit();		
	}
	
	private long getFileDownloadProgress(){
		SharedPreferences pref = getSharedPreferences(PREFS_GAME_DATA_DOWNLOAD, MODE_PRIVATE);		
		return pref.getLong("bytesDownloaded", 0);
	}
	
	private String getLocalGameDataApkFilename(){
		return "gameData.apk";		
	}
		
}
