package com.torbefen.fullalbum.offline;

/**
 * What a live stream's server reports on its status page (/7.html): listeners, whether the
 * stream is online, its bitrate and the song's title.
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** Non-zero when the stream is online. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String title = "";

	/** No information; callers compare with it by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses the page's one line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE (the title may hold commas); the tags around it are dropped.
	 * Throws NumberFormatException or IllegalArgumentException for another page.
	 */
	static ShoutcastInfo parse(String page) {
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			throw new IllegalArgumentException("not a status page");
		}
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(values[0].trim());
		info.status = Integer.parseInt(values[1].trim());
		info.peakListeners = Integer.parseInt(values[2].trim());
		info.maxListeners = Integer.parseInt(values[3].trim());
		info.uniqueListeners = Integer.parseInt(values[4].trim());
		info.bitrate = Integer.parseInt(values[5].trim());
		info.title = values[6].trim();
		return info;
	}

	/** The song or stream title, "" when none. */
	public String getTitle() {
		return title;
	}
}
