package com.evretec.cartoon.sounds;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The string "<class>_activity_title"; empty for an index out of range or a missing string. */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
