package com.torbefen.fullalbum.offline;

/**
 * Told on the main thread of what RemoteMetadataTask got from a live stream's status page.
 */
public interface RemoteMetadataListener {

	void onMetadataAvailable(ShoutcastInfo info);

	/** The server answered with an empty page. */
	void onNullMetadata();

	/**
	 * The page could not be had: code -1 for a page that is no status page, -3 for no page at that
	 * address, -2 when the server could not be reached. url is the stream's url.
	 */
	void onError(String url, int code);
}
