package com.talrador.unityLauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by the installer once the game data is ready: starts the Unity player that loads
 * the game from it, handing on the extras it was started with.
 */
public class CustomUnityPlayerProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launchIntent = new Intent(this, UnityLauncherActivity.class);
		launchIntent.putExtras(getIntent());
		startActivity(launchIntent);
		finish();
	}
}
