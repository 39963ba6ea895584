package com.torbefen.fullalbum.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, /7.html at the stream's scheme, host and port,
 * and parses it into a ShoutcastInfo.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, Object> {

	private final RemoteMetadataListener listener;
	private String url;

	public RemoteMetadataTask(RemoteMetadataListener listener) {
		this.listener = listener;
	}

	/** The page's ShoutcastInfo, null for an empty page, or the Integer error code. */
	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -3;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
			}
			String text = page.toString("ISO-8859-1");
			return text.replaceAll("<[^>]*>", "").trim().isEmpty() ? null : ShoutcastInfo.parse(text);
		} catch (IllegalArgumentException e) {
			return -1;
		} catch (IOException e) {
			return -2;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof ShoutcastInfo) {
			listener.onMetadataAvailable((ShoutcastInfo) result);
		} else if (result == null) {
			listener.onNullMetadata();
		} else {
			listener.onError(url, (Integer) result);
		}
	}
}
