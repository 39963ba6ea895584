/*
 * Groups the offline-cache calls, mostly keyed by track url: starting, queuing or cancelling a
 * download, setting an entry's state, in-progress flag or percent, asking whether a url is cached
 * or tracked, and merging, selecting or reading cache files by name.
 */
package com.torbefen.fullalbum.offline;

import android.app.PendingIntent;

/**
 * What the screens ask of the offline cache.
 */
public interface AudioCacheControl {
	void mergeFromFile(String filename);

	boolean download(String url, boolean noLimit, boolean autoplay, PendingIntent autoplayIntent);

	boolean startDownload(String url);

	void cancelDownload(String url);

	void setItem(String url, CacheItem.CacheItemState status);

	void setInProgress(String url, boolean state);

	void setProgress(String url, int percent);

	void selectFile(String filename);

	boolean isCached(String url);

	String getCachePath(String src);

	boolean deleteCached(String url);

	boolean isTracked(String url);

	CacheItem getCacheItem(String filename);
}
