package com.talrador.downloader;

import android.os.Handler;

/**
 * Hands out download operations; one Downloader serves the whole app.
 */
public class Downloader {

	private static final Downloader instance = new Downloader();

	public static Downloader getInstance() {
		return instance;
	}

	/**
	 * Prepares the download of url into localFilePath; it starts with
	 * {@link AsyncDownloadOperation#startDownload()} and reports to handler.
	 */
	public AsyncDownloadOperation newDownloadRequest(String url, String localFilePath, Handler handler) {
		return new AsyncDownloadOperation(url, localFilePath, handler);
	}
}
