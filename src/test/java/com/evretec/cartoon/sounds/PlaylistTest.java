/*
 * Tests the Playlist model on the plain JVM without Robolectric: moving past either end, null for
 * indices out of range, and matching by id and owner.
 */
package com.evretec.cartoon.sounds;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlaylistTest {

    /**
     * Builds a playlist of the given size whose file, title and description arrays all hold the
     * same names, sound0.wav, sound1.wav and so on, each of type asset; with 0 tracks all four
     * arrays are empty.
     */
    private static Playlist playlist(String id, String owner, int tracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Sounds");
        builder.ownerClass = owner;
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "sound" + i + ".wav";
            types[i] = "asset";
        }
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist list = playlist("p", "Owner", 3);
        assertEquals(0, list.getCurrentIndex());
        // previous from index 0 wraps to the last track, 2.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        // An AUTOMATIC advance past the last track returns false and stays on 2, while a MANUAL
        // one wraps to 0.
        assertFalse(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        Playlist empty = playlist("p", "Owner", 0);
        // An empty list reports -1 as its current index and refuses both moves.
        assertEquals(-1, empty.getCurrentIndex());
        assertFalse(empty.next(Playlist.AdvanceType.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void itemsOutOfRangeAreNull() {
        Playlist list = playlist("p", "Owner", 2);
        // With two tracks only 0 and 1 are valid; 2 and -1 give null.
        assertNull(list.getItem(2));
        assertNull(list.getItem(-1));
        assertNull(list.getItemUrl(5));
        // The URL of an asset track is the file name it was built with.
        assertEquals("sound1.wav", list.getItemUrl(1));
    }

    @Test
    public void matchesTheSameIdAndOwner() {
        Playlist list = playlist("p", "Owner", 1);
        // A different track count still matches, but a different id or owner does not, and null
        // gives false.
        assertTrue(list.matches(playlist("p", "Owner", 3)));
        assertFalse(list.matches(playlist("q", "Owner", 1)));
        assertFalse(list.matches(playlist("p", "Other", 1)));
        assertFalse(list.matches(null));
    }
}
