/*
 * Runs SetRingtoneService on one intent at a time and checks, through RingtoneManager and the
 * media store, that the chosen bundled sound became the default of its type. set builds an intent
 * holding an AudioItem, an empty folder extra and a ringtone type, then handles it synchronously.
 * The RINGTONE_SET and ERROR broadcasts are recorded to tell the outcome. assertDefaultIs also
 * compares the stored bytes, type flags and folder, and ScreenTest calls it too.
 */
package com.evretec.cartoon.sounds;

import android.app.Application;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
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

    /**
     * Copies the stream to its end in 8 KB chunks, then closes it; read returns -1 only at the end
     * of the stream.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** Checks that the default of type is a media store entry of that type holding the sound's bytes. */
    static void assertDefaultIs(String asset, int type, String folder) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The default must be set and must point at an entry whose bytes match the asset exactly.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        assertArrayEquals(read(app.getAssets().open(asset)), read(app.getContentResolver().openInputStream(uri)));
        // Only the flag for the given type may be 1, and the entry's relative path must equal
        // folder.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH};
        try (Cursor entry = app.getContentResolver().query(uri, flags, null, null, null)) {
            entry.moveToFirst();
            assertEquals(type == RingtoneManager.TYPE_RINGTONE, entry.getInt(0) == 1);
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, entry.getInt(1) == 1);
            assertEquals(type == RingtoneManager.TYPE_ALARM, entry.getInt(2) == 1);
            assertEquals(folder, entry.getString(3));
        }
    }

    @Test
    public void eachTypeBecomesTheDefault() throws IOException {
        // The three arrays are parallel: each type is set from a different sound and checked
        // against its own folder.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] sounds = {"honk.wav", "zap.wav", "boing.wav"};
        for (int i = 0; i < types.length; i++) {
            set(sounds[i], types[i]);

            assertDefaultIs(sounds[i], types[i], folders[i]);
            // Each set adds one broadcast, so after index i there are i + 1 of them; for example,
            // after the alarm at i = 2 there are 3, the newest being RINGTONE_SET.
            assertEquals(i + 1, broadcasts.actions().size());
            assertEquals("RINGTONE_SET", broadcasts.actions().get(i));
        }
    }

    @Test
    public void aMissingSoundChangesNoDefault() {
        set("missing.wav", RingtoneManager.TYPE_ALARM);

        // A missing asset sends ERROR and leaves the alarm default unset, still null.
        assertNotNull(broadcasts.last("ERROR"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
