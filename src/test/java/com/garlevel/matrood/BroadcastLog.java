package com.garlevel.matrood;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, in the order they arrive. */
final class BroadcastLog extends BroadcastReceiver {

    private final List<Intent> received = new ArrayList<>();

    BroadcastLog(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast matches only if all its categories are in the filter; with DEFAULT here,
        // broadcasts carrying it match too, and those with none match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The next broadcast, waiting up to ten seconds for work on a service's worker thread. */
    Intent next() throws InterruptedException {
        // 2,000 rounds of 5 ms make the ten seconds; each round idles the main looper, where local
        // broadcasts are delivered.
        for (int i = 0; i < 2000 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (received.isEmpty()) {
                Thread.sleep(5);
            }
        }
        assertFalse("no broadcast arrived", received.isEmpty());
        // Removed, so successive calls return the broadcasts in arrival order.
        return received.remove(0);
    }

    /** The broadcasts of the action received so far; they stay in the log. */
    List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    void clear() {
        received.clear();
    }

    /** The broadcasts sent so far, each as its action's last word and its extras but the player type. */
    List<String> drain() {
        // Idled first so local broadcasts still pending are delivered before reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            // e.g. an action ending in ".STATE_CHANGED" gives "STATE_CHANGED"; without extras the
            // line is that word alone.
            StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
            Bundle extras = intent.getExtras();
            for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                if (!key.endsWith("PLAYER_TYPE")) {
                    line.append(' ').append(extras.get(key));
                }
            }
            lines.add(line.toString());
        }
        received.clear();
        return lines;
    }
}
