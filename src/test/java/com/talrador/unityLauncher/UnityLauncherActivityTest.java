/*
 * Checks the launch handoff from installer to game: the proxy must start UnityLauncherActivity,
 * whose package code path the test expects to be the game data path held in the static
 * InstallerBaseActivity.GAME_DATA_LOCAL_PATH. The launcher's saved state must then bring that path
 * back when the launcher is recreated with the static field empty.
 */
package com.talrador.unityLauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.talrador.installer.InstallerBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityLauncherActivityTest {

	@Test
	public void proxyStartsTheLauncherThatLoadsTheGameDataAndKeepsItsPath() {
		String gameData = "/sdcard/Android/data/com.dalvoBex.template/files/gameData.apk";
		InstallerBaseActivity.GAME_DATA_LOCAL_PATH = gameData;
		Intent fromInstaller = new Intent(RuntimeEnvironment.getApplication(), CustomUnityPlayerProxyActivity.class);
		// setup() runs onCreate, so the proxy has already queued its next activity and finished by
		// the time get() returns.
		CustomUnityPlayerProxyActivity proxy = Robolectric.buildActivity(CustomUnityPlayerProxyActivity.class, fromInstaller).setup().get();
		Intent next = shadowOf(proxy).getNextStartedActivity();
		assertEquals(UnityLauncherActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<UnityLauncherActivity> launcher = Robolectric.buildActivity(UnityLauncherActivity.class, next).setup();
		assertEquals(gameData, launcher.get().getPackageCodePath());
		Bundle state = new Bundle();
		launcher.saveInstanceState(state);

		// With the static field cleared, the saved bundle is the only place create(state) can
		// restore the path from.
		InstallerBaseActivity.GAME_DATA_LOCAL_PATH = null;
		Robolectric.buildActivity(UnityLauncherActivity.class, next).create(state);
		assertEquals(gameData, InstallerBaseActivity.GAME_DATA_LOCAL_PATH);
	}
}
