package com.talrador.downloader;

import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a local file on a background thread, and reports to the handler:
 * 1 with arg1 the percentage done when it changes, 0 once the file is complete,
 * 2 when the download failed and 3 when it was canceled.
 */
public class AsyncDownloadOperation {

	public static final int DOWNLOAD_COMPLETED = 0;
	public static final int DOWNLOAD_PROGRESS = 1;
	public static final int DOWNLOAD_FAILED = 2;
	public static final int DOWNLOAD_CANCELED = 3;

	private final String url;
	private final String localFilePath;
	private final Handler handler;
	private volatile Thread worker;
	private volatile HttpURLConnection connection;

	AsyncDownloadOperation(String url, String localFilePath, Handler handler) {
		this.url = url;
		this.localFilePath = localFilePath;
		this.handler = handler;
	}

	/** Downloads the file from the start, in the background. */
	public void startDownload() {
		Thread thread = new Thread(this::download, "AsyncDownloadOperation");
		worker = thread;
		thread.start();
	}

	/** Stops the running download, if any. */
	public void cancelDownload() {
		worker = null;
		HttpURLConnection running = connection;
		if (running != null) {
			running.disconnect();
		}
	}

	private boolean isCanceled() {
		return worker != Thread.currentThread();
	}

	private void download() {
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) new URL(url).openConnection();
			connection = http;
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
			}
			long total = http.getContentLengthLong(), done = 0;
			int percent = -1;
			try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(localFilePath)) {
				byte[] buffer = new byte[8192];
				for (int n; !isCanceled() && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0 && done * 100 / total != percent) {
						percent = (int) (done * 100 / total);
						handler.obtainMessage(DOWNLOAD_PROGRESS, percent, 0).sendToTarget();
					}
				}
			}
			if (isCanceled()) {
				handler.sendEmptyMessage(DOWNLOAD_CANCELED);
			} else if (total >= 0 && done != total) {
				throw new IOException("Stream broken after " + done + " of " + total + " bytes");
			} else {
				handler.sendEmptyMessage(DOWNLOAD_COMPLETED);
			}
		} catch (IOException e) {
			Log.e("Downloader", "Download of " + url + " failed", e);
			handler.sendEmptyMessage(isCanceled() ? DOWNLOAD_CANCELED : DOWNLOAD_FAILED);
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}
}
