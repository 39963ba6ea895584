package com.torbefen.fullalbum.offline;

/**
 * One track of the offline cache: its state, whether its file is downloaded, and where.
 */
public class CacheItem {

	public enum CacheItemState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public volatile CacheItemState state = CacheItemState.NONE;
	public volatile boolean downloaded;
	public volatile String fileName = "";
	/** Where playback of the track stopped, as the screens give it. */
	public volatile int progress;

	/** The item of a url the cache does not know. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
