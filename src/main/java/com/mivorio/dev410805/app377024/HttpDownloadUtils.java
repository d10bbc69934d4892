/*
 * Plain HTTP GET helpers for the downloader: set up a connection, check the answer's media type
 * against a list of types to refuse, then copy the body to a file. The connection is sent by the
 * first call that needs the answer, so hasUnacceptableContentType must come before saveToFile,
 * which ends by disconnecting.
 */
package com.mivorio.dev410805.app377024;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Plain HTTP GET helpers for the downloader.
 */
final class HttpDownloadUtils {

	private HttpDownloadUtils() {
	}

	static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		// Nothing goes over the network yet; the request is sent by the first getContentType or
		// getInputStream.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		// These headers are set after Accept, so an "Accept" entry in them replaces the accept
		// argument.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	// compares the media type of the answer, without its parameters, to each type given
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			// An answer without a Content-Type is let through.
			return false;
		}
		// For instance "Audio/MPEG; charset=x" becomes "Audio/MPEG" and matches "audio/mpeg"; each
		// element is compared through String.valueOf.
		String mediaType = contentType.split(";")[0].trim();
		for (Object type : types) {
			if (mediaType.equalsIgnoreCase(String.valueOf(type))) {
				return true;
			}
		}
		return false;
	}

	// stops early, leaving the file partial, once the task is cancelled
	static void saveToFile(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			try {
				// -1 when the server sends no length, and that -1 is passed on as the total.
				long total = connection.getContentLength();
				long bytes = 0;
				byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read, so a cancel stops the copy after at most
				// one more 8192-byte buffer.
				while (!task.cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// Reported after each buffer: with full reads, a 20000-byte body gives 8192,
					// 16384 and then 20000.
					task.publishProgress(bytes, total);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			// The outer finally disconnects even when opening either stream throws.
			connection.disconnect();
		}
	}
}
