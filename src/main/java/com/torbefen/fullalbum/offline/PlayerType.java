package com.torbefen.fullalbum.offline;

/**
 * How the player gets a track's audio.
 */
public enum PlayerType {
	STREAM
}
