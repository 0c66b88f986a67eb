package com.evretec.cartoon.sounds;

/**
 * Holds the Runnable that makes one blink of the time display.
 */
final class BlinkTimer {

    private final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
