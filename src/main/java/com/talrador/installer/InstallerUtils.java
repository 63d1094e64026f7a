/*
 * Static helpers that test whether external storage is mounted, build the app's external files
 * path, and create the parent folder of the game data file, creating nothing when storage is
 * unmounted.
 */
package com.talrador.installer;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class InstallerUtils {
	
	public static boolean isExternalStorageAvailable(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static String getAppExternalStoragePath(Context appContext){		
		return isExternalStorageAvailable()? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + appContext.getPackageName() + "/files" : "";
	}
	
	public static boolean setupAppGameDataPath(File gameData){
		boolean success = false;
		
		if (isExternalStorageAvailable()){
			File gameDataFolder = new File(gameData.getParent());
			// mkdirs also returns false when the folder already exists, so false does not alone
			// mean the folder is missing.
			success = gameDataFolder.mkdirs();
		}
		return success;
	}	
}
