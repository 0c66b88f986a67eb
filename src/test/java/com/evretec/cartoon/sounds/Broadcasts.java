/*
 * Collects local broadcasts for the tests. The constructor registers for the given actions with
 * the application's LocalBroadcastManager, onReceive appends each intent, and actions() and last()
 * read the list under the same lock.
 */
package com.evretec.cartoon.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, in order.
 */
class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Needed to match intents that carry CATEGORY_DEFAULT, such as the DOWNLOADED intent in
        // AudioCacheServiceTest.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    synchronized List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot, so "...broadcast.DOWNLOADED" gives "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    synchronized Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            // The dot before the suffix keeps "LOADED" from matching "DOWNLOADED"; the newest
            // match wins, and null means there is none.
            if (received.get(i).getAction().endsWith("." + action)) {
                return received.get(i);
            }
        }
        return null;
    }
}
