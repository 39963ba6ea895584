/*
 * Checks Playlist's navigation under each repeat mode, its shuffle order, and how it compares
 * playlists and finds tracks. Tracks are built from plain strings, each used as url, title and
 * description at once.
 */
package com.torbefen.fullalbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbefen.fullalbum.offline.Playlist.PlaylistTrigger;
import com.torbefen.fullalbum.offline.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	static Playlist playlist(String id, String... urls) {
		String[] types = new String[urls.length];
		// Every track gets the type "asset".
		java.util.Arrays.fill(types, "asset");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Name");
		return builder.addTracks(urls, urls, urls, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist("k", "a", "b", "c");
		// A new playlist has no current track (-1), and the first manual advance goes to index 0.
		assertEquals(-1, p.getCurrentIndex());
		p.advance(PlaylistTrigger.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals("OFF stays at the first", 0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// Under OFF, a completion at index 2 of 3 returns false and leaves the index at 2.
		assertFalse("OFF ends after the last", p.advance(PlaylistTrigger.COMPLETION));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(p.advance(PlaylistTrigger.COMPLETION));
		assertEquals("ONE_TRACK repeats at a track's end", 2, p.getCurrentIndex());
		// ONE_TRACK holds a track only at completion; a MANUAL advance from 0 still gives 1.
		p.setCurrentIndex(0);
		p.advance(PlaylistTrigger.MANUAL);
		assertEquals("the user still moves on", 1, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		// Under ALL_TRACKS, a completion at 2 wraps to 0, and previous from 0 wraps back to 2.
		assertTrue(p.advance(PlaylistTrigger.COMPLETION));
		assertEquals("ALL_TRACKS wraps to the first", 0, p.getCurrentIndex());
		p.previous();
		assertEquals("and back to the last", 2, p.getCurrentIndex());
	}

	@Test
	public void shuffleOrderPlaysEveryTrackOnceAndBack() {
		Playlist p = playlist("k", "a", "b", "c", "d", "e", "f");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		Set<Integer> played = new HashSet<>();
		int[] visited = new int[6];
		for (int i = 0; i < 6; i++) {
			// Six manual advances go through six tracks, and the set's size of 6 shows that none
			// repeats.
			assertTrue(p.advance(PlaylistTrigger.MANUAL));
			visited[i] = p.getCurrentIndex();
			played.add(visited[i]);
		}
		assertEquals(6, played.size());
		// After the whole shuffle order, a completion ends playback under the default repeat mode.
		// Previous then steps back to the fifth track visited, visited[4].
		assertFalse(p.advance(PlaylistTrigger.COMPLETION));
		p.previous();
		assertEquals(visited[4], p.getCurrentIndex());
		assertEquals("the list keeps its order", "a", p.getItem(0).url);
	}

	@Test
	public void identityContentAndLookups() {
		Playlist a = playlist("k", "a", "b");
		Playlist sameId = playlist("k", "x");
		Playlist sameTracks = playlist("other", "a", "b");
		// isSameAs compares ids only, isEqualTo also needs the same tracks, and hasSameTracks
		// ignores ids.
		assertTrue(a.isSameAs(sameId));
		assertFalse(a.isSameAs(sameTracks));
		assertFalse(a.isSameAs(null));
		assertTrue(a.isEqualTo(a));
		assertFalse(a.isEqualTo(sameId));
		assertTrue(a.hasSameTracks(sameTracks));
		assertFalse(a.hasSameTracks(sameId));
		// indexOf matches a track from another playlist by its content, and also accepts a url.
		assertEquals(1, a.indexOf(sameTracks.getItem(1)));
		assertEquals(-1, a.indexOf(sameId.getItem(0)));
		assertEquals(1, a.indexOf("b"));
		assertNull(a.getItem(2));
		assertFalse(a.isValidIndex(-1));
		assertFalse(AudioItem.tracksMatch(null, a.getItem(0)));
		assertFalse(a.getItem(0).matches(AudioItem.empty()));
	}
}
