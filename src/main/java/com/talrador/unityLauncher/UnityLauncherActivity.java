package com.talrador.unityLauncher;

import android.os.Bundle;

import com.talrador.installer.InstallerBaseActivity;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity player activity that loads the game from the installed game data file
 * instead of the application's own package.
 */
public class UnityLauncherActivity extends UnityPlayerActivity {
	@Override
	public String getPackageCodePath() {
		return InstallerBaseActivity.GAME_DATA_LOCAL_PATH;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		//Save the current GAME_DATA_LOCAL_PATH value to restore it later if needed...
	    savedInstanceState.putString("GameDataLocalPath", InstallerBaseActivity.GAME_DATA_LOCAL_PATH);	    	    
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (InstallerBaseActivity.GAME_DATA_LOCAL_PATH == null && savedInstanceState.containsKey("GameDataLocalPath")){
			//Restore the GAME_DATA_LOCAL_PATH variable...
			InstallerBaseActivity.GAME_DATA_LOCAL_PATH = savedInstanceState.getString("GameDataLocalPath");
		}
	    super.onRestoreInstanceState(savedInstanceState);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		if (InstallerBaseActivity.GAME_DATA_LOCAL_PATH == null && savedInstanceState != null && savedInstanceState.containsKey("GameDataLocalPath")){
			//Restore the GAME_DATA_LOCAL_PATH variable...
			InstallerBaseActivity.GAME_DATA_LOCAL_PATH = savedInstanceState.getString("GameDataLocalPath");
        }		
		super.onCreate(savedInstanceState);
	}
	
}
