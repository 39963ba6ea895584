/*
 * onStartCommand runs on the main thread and records each CANCEL intent's url in a shared set
 * right away, without waiting behind a running download. onHandleIntent runs the queued requests
 * one by one on the worker thread and checks that set before connecting and before writing each
 * chunk. A download is accepted only with HTTP 200 and a content type not on the request's
 * UNACCEPTABLE_MIME_TYPES list. Any failure deletes the target file.
 */
package com.torbefen.fullalbum.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url into a file, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts, each with the request's url and cache file
 * name. A CANCEL for a url stops its download.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.torbefen.fullalbum.offline.extra.";
	private static final String PREFIX = "com.torbefen.fullalbum.offline.FileDownloader.";

	/**
	 * A concurrent set, because the main thread adds urls while the worker thread removes them.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// super is still called, so the CANCEL intent is queued too; onHandleIntent then drops
			// it because it has an action.
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Intent broadcast(String name, Intent request) {
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
				.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Only intents with no action are downloads, so CANCEL and any other action end here.
		if (request == null || request.getAction() != null) {
			return;
		}
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		String url = request.getStringExtra(EXTRA + "FROM_URI");
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		try {
			// remove consumes the cancel, so a later request for the same url downloads normally.
			if (cancelled.remove(url)) {
				broadcasts.sendBroadcast(broadcast("CANCELLED", request));
				return;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			try {
				int code = connection.getResponseCode();
				// String.valueOf turns a missing content type into "null", so the split below
				// can't fail on null.
				String type = String.valueOf(connection.getContentType());
				ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + ": HTTP " + code);
				}
				// For example, "audio/mpeg; charset=x" is compared as "audio/mpeg".
				if (unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException(url + ": " + type);
				}
				broadcasts.sendBroadcast(broadcast("DOWNLOADING", request));
				// total is -1 when the server sends no length, and it is broadcast as it is.
				long total = connection.getContentLengthLong(), done = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[65536];
					for (int n; (n = in.read(buffer)) > 0; ) {
						if (cancelled.remove(url)) {
							// The stream is closed before the partial file is deleted.
							out.close();
							file.delete();
							broadcasts.sendBroadcast(broadcast("CANCELLED", request));
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						// A PROGRESS broadcast follows every chunk, each up to 64 KiB, with the
						// running byte count.
						broadcasts.sendBroadcast(broadcast("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			} finally {
				// Runs on every exit from the try, including the cancel return and thrown errors.
				connection.disconnect();
			}
			broadcasts.sendBroadcast(broadcast("DOWNLOADED", request)
					.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
					.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
		} catch (IOException e) {
			// A non-200 status, a rejected type, or a network or write error deletes the file. For
			// a 404, the message is "url: HTTP 404".
			file.delete();
			broadcasts.sendBroadcast(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}
}
