package com.evretec.cartoon.sounds;

/**
 * Null-safe equality for the playlist fields the screen compares.
 */
final class PlaylistComparator {

    private PlaylistComparator() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
