package com.evretec.cartoon.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id on every call, for notifications and PendingIntent request codes.
 */
final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
