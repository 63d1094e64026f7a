/*
 * Follows one full install and prints each step. If the installer does not finish straight after
 * setup, the GPU probe is answered with the renderer and vendor system properties, OK is tapped,
 * and progress is printed until the installer finishes or shows OK again, which counts as a
 * failure. Afterwards every queued activity start is built and run in turn, so each launch in the
 * chain is shown too, down to the Unity launcher's code path.
 */
package com.torleRix.installer;

import static com.torleRix.installer.InstallerActivityTest.answerGpu;
import static com.torleRix.installer.InstallerActivityTest.start;
import static com.torleRix.installer.InstallerActivityTest.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvoBex.template.R;
import com.talrador.unityLauncher.UnityLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the installer in Robolectric as the launcher starts it, against the game data
 * server of downloadPath. Not part of the plain test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerStart {

	@Test
	public void run() throws Exception {
		InstallerActivity installer = start(InstallerActivity.class);
		// Finishing right after setup means saved complete game data sent the installer straight
		// to the game.
		if (!installer.isFinishing()) {
			String renderer = System.getProperty("renderer", "Mali-G78"), vendor = System.getProperty("vendor", "ARM");
			System.out.println("GPU probe: renderer " + renderer + ", vendor " + vendor);
			answerGpu(installer, renderer, vendor);
			TextView message = installer.findViewById(R.id.installerMsgTxtView);
			System.out.println("Installer screen: " + message.getText() + " [OK]");
			installer.findViewById(R.id.installerBtnOk).performClick();
			System.out.println("Tapped OK: " + message.getText());
			ProgressBar bar = installer.findViewById(R.id.installerProgressBar);
			// A one-element array lets the lambda keep the last printed value, so each percentage
			// is printed once.
			int[] shown = {-1};
			waitUntil(() -> {
				if (bar.getProgress() != shown[0]) {
					shown[0] = bar.getProgress();
					System.out.println("Progress: " + shown[0] + "%");
				}
				// OK shown again means the download was canceled or failed and the installer is
				// back at its offer screen.
				return installer.isFinishing() || installer.findViewById(R.id.installerBtnOk).isShown();
			});
			if (!installer.isFinishing()) {
				throw new AssertionError("Download failed: is the game data served at " + installer.getString(R.string.downloadPath) + "?");
			}
		}
		System.out.println("Installer finished: game data at " + InstallerActivity.GAME_DATA_LOCAL_PATH);
		// Activities built inside the loop may queue further starts, and the loop keeps popping
		// until none remain.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			System.out.println("Started " + next.getComponent().getClassName());
			// The class is loaded from the intent's component, so each activity in the chain runs
			// with the intent it was actually started with.
			Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			if (activity instanceof UnityLauncherActivity) {
				System.out.println("Unity loads the game from " + activity.getPackageCodePath());
			}
		}
	}
}
