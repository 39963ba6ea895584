package com.torbefen.fullalbum.offline;

/**
 * Told of each change of a cached track.
 */
public interface StatusListener {
	void onStatusChanged(String url, CacheItem.CacheItemState status);
}
