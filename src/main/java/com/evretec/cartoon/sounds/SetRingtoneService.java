/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, the asset
 * folder and the type from the extras, opens the sound from the APK assets or from a file path,
 * and copies it into a MediaStore audio entry flagged for its type. It then sets that entry as the
 * default. Whether these steps succeed or throw, it ends with a local broadcast whose action is
 * RINGTONE_SET on success and ERROR otherwise.
 */
package com.evretec.cartoon.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a sound the default ringtone, notification sound or alarm: copies it into the public
 * folder of that kind, registers it with MediaStore and sets it as the default of its type. From
 * API 29 on the entry is made first and the sound is copied in through its uri.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.evretec.cartoon.sounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evretec.cartoon.sounds.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra the sound becomes the ringtone.
        int type = intent.getIntExtra("com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless a uri was obtained and set as the default, so an exception at any
        // step reports ERROR.
        String result = "com.evretec.cartoon.sounds.SetRingtoneService.ERROR";
        try {
            // Any type other than alarm or notification, an unknown value included, puts the sound
            // under Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The last segment of the item's url, for example bark.mp3 from sounds/bark.mp3; its
            // extension also drives the MIME guess below.
            String name = new File(item.url).getName();
            // Asset urls are relative to the optional folder inside the APK assets; other items
            // are read as file system paths.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new FileInputStream(item.url);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an unknown extension, and the entry is
            // then written without a MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one of these flags is true; an unknown type sets
            // none.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store of API 29 and later makes the file itself and refuses DATA
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // From API 29 the entry is inserted first, so the store creates the file and the
                // copy goes in through the returned uri.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder can't be made, FileOutputStream
                // throws and ERROR is reported.
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when a read or write fails, and the exception still
                // reaches the outer catch.
                out.close();
                in.close();
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before API 29 the entry is registered only after the copy, so DATA points at a
                // finished file.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                // This writes a system setting; a SecurityException here is a RuntimeException, so
                // it is caught and ERROR is reported.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // With this category on the intent, a receiver's IntentFilter must also list
        // CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
