package com.mivorio.dev410805.app377024;

/**
 * The running download: its cancel flag and its progress reports.
 */
final class DownloadTask {

	final FileDownloader downloader;
	final String from;
	volatile boolean cancelled;

	DownloadTask(FileDownloader downloader, String from) {
		this.downloader = downloader;
		this.from = from;
	}

	void publishProgress(long bytes, long total) {
		downloader.broadcastProgress(from, bytes, total);
	}
}
