package com.torbefen.fullalbum.offline;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache of one cache file: each track's url with its CacheItem. Safe to use from
 * several threads; tells its statusListener of each change.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleteResult(String url, String filePath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Where downloaded tracks go; AudioCacheService sets it when it starts. */
	static volatile String directory = "";

	StatusListener statusListener;
	DeleteCallback deleteCallback;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public boolean contains(String url) {
		return url != null && items.containsKey(url);
	}

	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			CacheItem earlier = items.putIfAbsent(url, item);
			item = earlier == null ? item : earlier;
		}
		return item;
	}

	private void changed(String url, CacheItem item) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, item.state);
		}
	}

	/** Sets the state, adding the url when it is new. */
	public void setState(String url, CacheItem.CacheItemState state) {
		CacheItem item = item(url);
		item.state = state;
		changed(url, item);
	}

	public CacheItem.CacheItemState getState(String url) {
		return getItem(url).state;
	}

	public void setCached(String url, boolean cached) {
		CacheItem item = item(url);
		item.downloaded = cached;
		changed(url, item);
	}

	public void setProgress(String url, int progress) {
		CacheItem item = item(url);
		item.progress = progress;
		changed(url, item);
	}

	public void setPath(String url, String path) {
		CacheItem item = item(url);
		item.fileName = path;
		changed(url, item);
	}

	public boolean isCached(String url) {
		return getItem(url).downloaded;
	}

	/** The downloaded file's path, "" for an unknown url. */
	public String getPath(String url) {
		return getItem(url).fileName;
	}

	public CacheItem getItem(String url) {
		CacheItem item = url == null ? null : items.get(url);
		return item == null ? CacheItem.empty() : item;
	}

	public String getDirectory() {
		return directory;
	}

	/** A file in the cache directory for url, keeping the url's file extension. */
	public String makePath(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return directory + "/" + Integer.toHexString(url.hashCode()) + (dot > 0 ? name.substring(dot) : "");
	}

	/**
	 * Takes in the other map's entries. Where both know a url, the downloaded one wins; when both
	 * hold a file of it, the other's copy is deleted and deleteCallback told.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String url = entry.getKey();
			CacheItem theirs = entry.getValue(), ours = items.get(url);
			if (ours == null || (!ours.downloaded && theirs.downloaded)) {
				items.put(url, theirs);
				changed(url, theirs);
			} else if (theirs.downloaded && !theirs.fileName.equals(ours.fileName)) {
				boolean deleted = new File(theirs.fileName).delete();
				if (deleteCallback != null) {
					deleteCallback.onDeleteResult(url, theirs.fileName, deleted);
				}
			}
		}
	}

	/** Writes the map as JSON: each url with its state, downloaded flag, file and progress. */
	void write(OutputStream out) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded)
						.put("fileName", item.fileName).put("progress", item.progress));
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Reads what write wrote into a new map. */
	static AudioCacheMap read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
				String url = urls.next();
				JSONObject o = json.getJSONObject(url);
				CacheItem item = map.item(url);
				item.state = CacheItem.CacheItemState.valueOf(o.getString("state"));
				item.downloaded = o.getBoolean("downloaded");
				item.fileName = o.getString("fileName");
				item.progress = o.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
