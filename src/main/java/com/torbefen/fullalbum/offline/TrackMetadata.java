package com.torbefen.fullalbum.offline;

/**
 * The tags read from a track's file.
 */
public class TrackMetadata {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
