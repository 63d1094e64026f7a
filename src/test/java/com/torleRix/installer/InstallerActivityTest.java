/*
 * Exercises InstallerActivity end to end under Robolectric. Each test starts it as the launcher
 * would, answers its GPU probe through StubView, and drives it with clicks on OK, Cancel and the
 * failure dialog, while a local HttpServer plays the game data host. Messages bound for the main
 * looper run only when the test idles it, so every wait goes through waitUntil rather than
 * blocking on threads. Shared preferences and the files folder carry the saved state that tests
 * prepare or inspect, and the server is stopped after each test so that the fixed port can be
 * bound again.
 */
package com.torleRix.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvoBex.template.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrador.installer.InstallerBaseActivity;
import com.talrador.installer.StubView;
import com.talrador.unityLauncher.CustomUnityPlayerProxyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import gpu.StandInGpu;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {

	/**
	 * Left unfilled except where a test fills it. sendGameData always advertises all 200000 bytes,
	 * however many it writes.
	 */
	private final byte[] gameData = new byte[200_000];
	private HttpServer server;

	/** Starts the installer as the launcher does. */
	static <T extends Activity> T start(Class<T> installer) {
		// The MAIN/LAUNCHER intent matches how the home screen starts the app, and setup() carries
		// the activity through onCreate, onStart and onResume.
		return Robolectric.buildActivity(installer, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** Hands StubView the GPU stand-in, as the device's GL thread would once the surface exists. */
	static void answerGpu(Activity installer, String renderer, String vendor) {
		// The first child of the content view is StubView, as the first test asserts. Calling
		// onSurfaceCreated on the test thread posts message 6 to the installer's handler, and
		// idling the main looper delivers it.
		ViewGroup content = installer.findViewById(android.R.id.content);
		((StubView) content.getChildAt(0)).onSurfaceCreated(StandInGpu.gl(renderer, vendor), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Each round idles the looper before checking done, so work posted by download threads is
		// handled first. The timeout is checked only after done, so a condition that turns true in
		// the last round still passes.
		for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** The game data server, at the host and port of downloadPath. */
	private void serve(HttpHandler handler) throws IOException {
		// The port is fixed because the installer builds its URL from resources (PerGpuInstaller
		// likewise hard-codes localhost:8080). A backlog of 0 lets the system choose.
		server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", handler);
		server.start();
	}

	@After
	public void stopServer() {
		if (server != null) {
			// stop(0) returns without waiting for open exchanges, which frees port 8080 for the
			// next test.
			server.stop(0);
		}
	}

	private InstallerActivity startProbed() {
		InstallerActivity installer = start(InstallerActivity.class);
		answerGpu(installer, "Mali-G78", "ARM");
		return installer;
	}

	private void sendGameData(HttpExchange exchange, int bytes) throws IOException {
		// The header promises the full length even when only part is written. A client that
		// compares its byte count with Content-Length, as AsyncDownloadOperation does, then sees a
		// broken stream. Flushing pushes the bytes out while the exchange stays open.
		exchange.sendResponseHeaders(200, gameData.length);
		exchange.getResponseBody().write(gameData, 0, bytes);
		exchange.getResponseBody().flush();
	}

	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private File gameDataFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "gameData.apk");
	}

	private void saveCompleteGameData(int installerVersion) throws IOException {
		// commit() writes synchronously, so the installer sees this state as soon as it starts. A
		// bytesDownloaded of -1 is the value the download test expects after a complete download.
		prefs(InstallerBaseActivity.PREFS_APP_SETTINGS).edit().putInt(InstallerBaseActivity.PREFS_APP_VERSION, installerVersion).commit();
		prefs(InstallerBaseActivity.PREFS_GAME_DATA_DOWNLOAD).edit().putLong("bytesDownloaded", -1).commit();
		// This is the path used when external storage is not mounted, as the storage test checks.
		Files.write(gameDataFile().toPath(), gameData);
	}

	private void assertOkState(Activity installer) {
		assertEquals(View.VISIBLE, installer.findViewById(R.id.installerBtnOk).getVisibility());
		assertEquals(View.GONE, installer.findViewById(R.id.installerProgressBar).getVisibility());
		assertEquals(View.GONE, installer.findViewById(R.id.installerBtnCancel).getVisibility());
		assertEquals(installer.getString(R.string.installer_download_allow),
				((TextView) installer.findViewById(R.id.installerMsgTxtView)).getText().toString());
	}

	private void assertGameStarted(Activity installer) {
		// getNextStartedActivity pops the intent from the activity's queue, so the assertion
		// consumes it.
		assertTrue(installer.isFinishing());
		Intent next = shadowOf(installer).getNextStartedActivity();
		assertEquals(CustomUnityPlayerProxyActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void firstStartProbesTheGpuThenOffersTheDownload() {
		InstallerActivity installer = start(InstallerActivity.class);
		// StubView must be the content before any probe answer arrives.
		assertTrue(((ViewGroup) installer.findViewById(android.R.id.content)).getChildAt(0) instanceof StubView);

		answerGpu(installer, "Adreno (TM) 640", "Qualcomm");

		assertOkState(installer);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, installer.getRequestedOrientation());
	}

	@Test
	public void okDownloadsTheGameDataThenStartsTheGame() throws Exception {
		// Seed 1 gives repeatable data, so the byte-for-byte comparison catches any reordering or
		// loss.
		new Random(1).nextBytes(gameData);
		AtomicReference<String> requested = new AtomicReference<>();
		serve(exchange -> {
			requested.set(exchange.getRequestURI().getPath());
			sendGameData(exchange, gameData.length);
			exchange.close();
		});
		InstallerActivity installer = startProbed();
		ProgressBar bar = installer.findViewById(R.id.installerProgressBar);

		installer.findViewById(R.id.installerBtnOk).performClick();
		// The bar shows as soon as OK is clicked, before any download message is handled.
		assertEquals(View.VISIBLE, bar.getVisibility());
		waitUntil(installer::isFinishing);

		assertEquals("/gameData/1/gameData.apk", requested.get());
		assertEquals(100, bar.getProgress());
		assertArrayEquals(gameData, Files.readAllBytes(gameDataFile().toPath()));
		// Neither a leftover .part file nor a missing -1 marker may remain. getLong defaults to 0,
		// so an absent key fails this check.
		assertFalse(new File(gameDataFile() + ".part").exists());
		assertEquals(-1, prefs(InstallerBaseActivity.PREFS_GAME_DATA_DOWNLOAD).getLong("bytesDownloaded", 0));
		assertGameStarted(installer);
	}

	@Test
	public void cancelStopsTheDownloadAndOkDownloadsAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		CountDownLatch canceled = new CountDownLatch(1);
		serve(exchange -> {
			// The first request sends half and holds the exchange open until the latch opens or 10
			// seconds pass, so the download stalls at 50% while Cancel is pressed. The second
			// sends everything and closes at once.
			boolean first = requests.incrementAndGet() == 1;
			sendGameData(exchange, first ? gameData.length / 2 : gameData.length);
			try {
				canceled.await(first ? 10 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// This restores the interrupt flag that await cleared.
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		InstallerActivity installer = startProbed();
		ProgressBar bar = installer.findViewById(R.id.installerProgressBar);

		installer.findViewById(R.id.installerBtnOk).performClick();
		// 50% means the first 100000 of 200000 bytes have arrived and the transfer is stalled.
		waitUntil(() -> bar.getProgress() >= 50);
		installer.findViewById(R.id.installerBtnCancel).performClick();
		// Releasing the server only after the click lets the held exchange close. The test expects
		// this to count as a cancel: no dialog, and back to the OK screen.
		canceled.countDown();
		// Waits for the line the installer logs under tag "Installer" once the cancel message is
		// handled.
		waitUntil(() -> ShadowLog.getLogsForTag("Installer").stream().anyMatch(log -> log.msg.equals("onDownloadCanceled() called!")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertOkState(installer);

		installer.findViewById(R.id.installerBtnOk).performClick();
		waitUntil(installer::isFinishing);
		// The second OK makes a fresh request and writes the whole file, so exactly two requests
		// reach the server.
		assertEquals(2, requests.get());
		assertArrayEquals(gameData, Files.readAllBytes(gameDataFile().toPath()));
	}

	@Test
	public void failedDownloadShowsTheDialogWhoseButtonOffersOkAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		serve(exchange -> {
			// the first request finds no file, the second a stream that breaks off half way
			if (requests.incrementAndGet() == 1) {
				// The 404 fails the download before any body arrives. The second request instead
				// advertises the full length but breaks off at half, and both must show the same
				// dialog.
				exchange.sendResponseHeaders(404, -1);
			} else {
				sendGameData(exchange, gameData.length / 2);
			}
			exchange.getResponseBody().close();
		});
		InstallerActivity installer = startProbed();

		for (int failure = 1; failure <= 2; failure++) {
			installer.findViewById(R.id.installerBtnOk).performClick();
			// This copy is effectively final, so the lambda can capture it.
			int failed = failure;
			// Both conditions are needed: the dialog of the previous round was reset, and the
			// request count ties this dialog to this round's request.
			waitUntil(() -> requests.get() == failed && ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(installer.getString(R.string.installer_download_failed), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Clearing the latest dialog makes the next round's wait see only a new one. The idle
			// then runs the work posted by the button click.
			ShadowAlertDialog.reset();
			shadowOf(Looper.getMainLooper()).idle();
			assertOkState(installer);
		}
		// The test expects neither failure to leave data under the final file name.
		assertFalse(gameDataFile().exists());
	}

	@Test
	public void laterStartWithCompleteGameDataGoesStraightToTheGame() throws Exception {
		// With the stored version matching what the installer writes, as checked in the version
		// test, setup goes straight to the game without a GPU probe.
		saveCompleteGameData(1);
		assertGameStarted(start(InstallerActivity.class));
	}

	@Test
	public void newInstallerVersionDeletesTheOldGameDataAndAsksForTheDownload() throws Exception {
		// A stored version of 7 differs from the installer's. The test expects the old file
		// deleted, the version rewritten to 1 and bytesDownloaded reset to 0; the default of -1 in
		// getLong makes an absent key fail.
		saveCompleteGameData(7);
		InstallerActivity installer = startProbed();

		assertFalse(gameDataFile().exists());
		assertEquals(1, prefs(InstallerBaseActivity.PREFS_APP_SETTINGS).getInt(InstallerBaseActivity.PREFS_APP_VERSION, 0));
		assertEquals(0, prefs(InstallerBaseActivity.PREFS_GAME_DATA_DOWNLOAD).getLong("bytesDownloaded", -1));
		assertOkState(installer);
	}

	@Test
	public void gameDataGoesToMountedExternalStorageElseToTheFilesFolder() {
		// The path is a static set on each start, so after the state changes the next start must
		// recompute it. The mounted case must also create the external directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(InstallerActivity.class);
		File external = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalvoBex.template/files");
		assertEquals(new File(external, "gameData.apk").getPath(), InstallerBaseActivity.GAME_DATA_LOCAL_PATH);
		assertTrue(external.isDirectory());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start(InstallerActivity.class);
		assertEquals(gameDataFile().getPath(), InstallerBaseActivity.GAME_DATA_LOCAL_PATH);
	}

	/** A game's installer that keeps one game data file per GPU type. */
	public static class PerGpuInstaller extends InstallerActivity {
		@Override
		public String getGameDataUrl(int gpuCode) {
			return "http://localhost:8080/gpu" + gpuCode + "/";
		}

		@Override
		public String getRemoteGameDataApkFilename(int gpuCode) {
			return "data" + gpuCode + ".apk";
		}
	}

	@Test
	public void rendererAndVendorChooseTheGpuTypeWhoseDataIsDownloaded() throws Exception {
		// Each row is renderer, vendor and expected path. The first vendor carries surrounding
		// spaces, and the last renderer resembles the second row's but comes with another vendor.
		// The test therefore expects the choice to tolerate spaces and to weigh the vendor too.
		String[][] cases = {
				{"Adreno (TM) 640", " Qualcomm ", "/gpu6/data6.apk"},
				{"PowerVR SGX 540", "Imagination Technologies", "/gpu7/data7.apk"},
				{"NVIDIA AP", "NVIDIA Corporation", "/gpu8/data8.apk"},
				{"PowerVR-like", "ARM", "/gpu9/data9.apk"},
		};
		AtomicReference<String> requested = new AtomicReference<>();
		serve(exchange -> {
			requested.set(exchange.getRequestURI().getPath());
			// A 404 ends each download at once, since only the requested path is checked.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		for (String[] gpu : cases) {
			// Resetting lets the wait see this round's request only.
			requested.set(null);
			PerGpuInstaller installer = start(PerGpuInstaller.class);
			answerGpu(installer, gpu[0], gpu[1]);
			installer.findViewById(R.id.installerBtnOk).performClick();
			waitUntil(() -> requested.get() != null);
			// The renderer is used as the assertion message, naming the row that failed.
			assertEquals(gpu[0], gpu[2], requested.get());
		}
	}
}
