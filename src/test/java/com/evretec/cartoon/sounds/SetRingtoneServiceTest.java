package com.evretec.cartoon.sounds;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's media store: keeps what is inserted and tells its type. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return inserted.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        MediaStoreProvider.inserted.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        broadcasts = new Broadcasts("com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_SET",
                "com.evretec.cartoon.sounds.SetRingtoneService.ERROR");
    }

    private void set(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.evretec.cartoon.sounds.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(file, "Honk", "A low horn.", AudioItem.Source.ASSET))
                .putExtra("com.evretec.cartoon.sounds.SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra("com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void eachTypeBecomesTheDefault() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            set("honk.wav", types[i]);

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "honk.wav");
            assertTrue(copy.length() > 0);
            ContentValues values = MediaStoreProvider.inserted.get(i);
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            for (int j = 0; j < flags.length; j++) {
                assertEquals(i == j, values.getAsBoolean(flags[j]));
            }
            Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(i + 1, broadcasts.actions().size());
            assertEquals("RINGTONE_SET", broadcasts.actions().get(i));
        }
    }

    @Test
    public void aMissingSoundChangesNoDefault() {
        set("missing.wav", RingtoneManager.TYPE_ALARM);

        assertNotNull(broadcasts.last("ERROR"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(MediaStoreProvider.inserted.isEmpty());
    }
}
