/*
 * Checks Playlist navigation, lookups and item kinds on a three-item list built by
 * PlaylistExpander: a stream, an asset and a file. The playlist helper fixes the tracks and varies
 * only folder, repeat mode and playlist mode, so each test drives next, previous and
 * setCurrentIndex in a set order and asserts the index after each step. The lookup test also
 * writes an item to a Parcel and reads it back, which is why the tests run under Robolectric.
 */
package com.mivorio.dev410805.app377024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist rules the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds the same three items each time: b.wav is typed asset, and the two http uris are typed
	 * stream and file. Only the folder and the two modes change, so isSamePlaylist can be compared
	 * across a different folder or different modes.
	 */
	private static Playlist playlist(String folder, RepeatMode repeat, PlaylistMode mode) {
		return new PlaylistExpander(folder, null).setRepeatMode(repeat).setPlaylistMode(mode)
				.setTracks(null, new String[] { "http://a/1", "b.wav", "http://c/3" },
						new String[] { "A", "B", "C" }, new String[] { "a", "b", "c" },
						new String[] { "stream", "asset", "file" })
				.build();
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		Playlist p = playlist("f", RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
		assertTrue(p.next(AdvanceReason.MANUAL)); // no current track: the first
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous()); // start of the list, repeat off
		assertEquals(0, p.getCurrentIndex());
		// Jumps to the last of the three items so that the end-of-list rule can be checked.
		p.setCurrentIndex(2);
		assertFalse(p.next(AdvanceReason.COMPLETED)); // end of the list, repeat off
		assertEquals(2, p.getCurrentIndex());

		// With ALL_TRACKS both directions wrap around: next from 2 goes to 0, and previous from 0
		// goes back to 2.
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(p.next(AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK keeps a COMPLETED track in place, but a MANUAL advance still moves on, here
		// from 1 to 2, item C.
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		p.setCurrentIndex(1);
		assertTrue(p.next(AdvanceReason.COMPLETED)); // the same track again
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.next(AdvanceReason.MANUAL)); // the user skips it
		assertEquals(2, p.getCurrentIndex());
		assertEquals("C", p.getCurrentItem().getTitle());
	}

	@Test
	public void shuffleAlwaysMovesToAnotherTrack() {
		Playlist p = playlist("f", RepeatMode.OFF, PlaylistMode.SHUFFLE);
		p.setCurrentIndex(1);
		boolean[] seen = new boolean[3];
		// Alternates next and previous sixty times. Each step must land on a valid index other
		// than the one before, so with three items each move picks one of the other two, and all
		// three indexes must appear by the end.
		for (int i = 0; i < 60; i++) {
			int before = p.getCurrentIndex();
			assertTrue(i % 2 == 0 ? p.next(AdvanceReason.COMPLETED) : p.previous());
			assertTrue(p.isValidIndex(p.getCurrentIndex()));
			assertTrue(p.getCurrentIndex() != before);
			seen[p.getCurrentIndex()] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void lookupsAndKinds() {
		Playlist p = playlist("f", RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
		// Writes item 2 into a Parcel, rewinds and reads it back, so indexOf must find an equal
		// new object, not just the same reference.
		Parcel parcel = Parcel.obtain();
		p.getItem(2).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(2, p.indexOf(copy));
		assertEquals(1, p.indexOfUri("b.wav"));
		assertEquals(-1, p.indexOfUri("nowhere"));
		assertEquals("http://c/3", p.getItemUri(2));
		// Index 3 is one past the end of three items, so getItem returns null here instead of
		// throwing.
		assertNull(p.getItem(3));
		assertFalse(p.isValidIndex(-1));
		// Two playlists in the same folder count as the same even with other modes; a different
		// folder does not.
		assertTrue(p.isSamePlaylist(playlist("f", RepeatMode.ALL_TRACKS, PlaylistMode.SHUFFLE)));
		assertFalse(p.isSamePlaylist(playlist("g", RepeatMode.OFF, PlaylistMode.SEQUENTIAL)));
		// Of the three items, the stream is not cacheable, the asset has no shareable uri, and the
		// file is both cacheable and shareable.
		assertTrue(p.getItem(0).getType().isStream() && !p.getItem(0).isCacheable());
		assertTrue(p.getItem(1).isAsset() && !p.getItem(1).hasShareableUri());
		assertTrue(p.getItem(2).isCacheable() && p.getItem(2).hasShareableUri());
	}
}
