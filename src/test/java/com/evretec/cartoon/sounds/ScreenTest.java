/*
 * Robolectric tests of the sound board screen, Audio156030, with its player and cache reached
 * through the Host helper. open starts the screen, and Host.deliverStarted follows every open,
 * click and tap before the tests read Host.player. Rows of the RecyclerView are compared by their
 * text1 labels. Track context actions are chosen by passing onContextItemSelected an item whose
 * group is the action and whose id is the track index. The tests cover listing, playback buttons,
 * repeat mode storage, sharing, rotation, setting default sounds through permission steps, track
 * info fed by a local HTTP server, cache actions and refreshing.
 */
package com.evretec.cartoon.sounds;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio156030> controller;
    private Audio156030 screen;

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer shadow needs media info for each source; each one gets a 1000
        // ms duration and no preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // External storage reports as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // destroy is called unconditionally, so every test must set controller, either through
        // open or by hand.
        controller.destroy();
        // Registers null under the cache file name, so a cache registered by a test does not carry
        // into the next one.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void open() {
        controller = Host.startScreen();
        screen = controller.get();
        Host.deliverStarted();
    }

    private Menu optionsMenu() {
        // The options menu is read from the Toolbar under the appcompat action_bar id, which the
        // screen uses as its action bar.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, so this gives what is on screen, not the
        // adapter's full count.
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.deliverStarted();
    }

    private void tapRow(int row) {
        list().getChildAt(row).performClick();
        Host.deliverStarted();
    }

    /** Chooses an entry of a track's context menu: the group is the action, the id the track. */
    private void chooseContext(int group, int track) {
        // The RoboMenu only creates an item that carries group and id; it is never shown.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, track, 0, ""));
    }

    @Test
    public void opensWithEverySound() {
        open();
        assertEquals(app.getString(R.string.Audio156030_activity_title), screen.getSupportActionBar().getTitle());
        // Rows appear in the same order as the titles resource array, and the player holds the
        // screen's playlist_0.
        assertArrayEquals(app.getResources().getStringArray(R.array.Audio156030_track_titles), rows().toArray());
        assertEquals("Audio156030/playlist_0", Host.player.getPlaylist().playlistId);
    }

    @Test
    public void aTapPlaysTheSoundAndTheRowShowsIt() {
        open();
        // Row 3 is zap.wav.
        tapRow(3);

        assertTrue(Host.player.isPlaying());
        assertEquals("zap.wav", Host.player.getCurrentItem().url);
        View row = list().getChildAt(3);
        // The tapped row is activated and its label gets a leading drawable; row 0, not playing,
        // has none.
        assertTrue(row.isActivated());
        assertNotNull(((TextView) row.findViewById(android.R.id.text1)).getCompoundDrawables()[0]);
        assertNull(((TextView) list().getChildAt(0).findViewById(android.R.id.text1)).getCompoundDrawables()[0]);
    }

    @Test
    public void aSoundThatCantBePlayedShowsTheError() {
        open();
        // Item 1 is replaced by an asset that does not exist, so playback fails and the error
        // text, naming Gone, appears in the track title view.
        Host.player.getPlaylist().items.set(1, new AudioItem("gone.wav", "Gone", "", AudioItem.Source.ASSET));
        tapRow(1);

        assertEquals(app.getString(R.string.error_unable_to_play, "Gone"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void theButtonsControlThePlayer() {
        open();
        click(R.id.play);
        assertTrue(Host.player.isPlaying());
        click(R.id.pause);
        assertTrue(Host.player.isPaused());
        click(R.id.next);
        assertEquals(1, Host.player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, Host.player.getPlaylist().getCurrentIndex());
        // The player was paused before next and prev, yet it is playing again after them.
        assertTrue(Host.player.isPlaying());
        click(R.id.stop);
        assertTrue(Host.player.isStopped());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theButtonsShowWholeWordsAtTheDefaultWidth() {
        open();
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            assertEquals(1, ((TextView) screen.findViewById(id)).getLineCount());
        }
    }

    @Test
    public void theRepeatIndicatorCyclesAndIsKept() {
        open();
        click(R.id.indicator_repeat);
        // The first click turns on ONE_TRACK and the third turns repeat off.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.player.getRepeatMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        SharedPreferences prefs = app.getSharedPreferences("com.evretec.cartoon.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
        // After five clicks the mode is ALL_TRACKS, stored by name under REPEAT_MODE in the
        // SoundBoardActivity preferences.
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        Menu menu = optionsMenu();
        // Preparing the menu checks the radio item for the current mode and leaves the others
        // unchecked.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        // Choosing a mode from the menu updates both the player and the stored preference.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.player.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void theOptionsMenuSharesStopsAndGoesToTheTrack() {
        open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing played yet, the share text names the first sound, Boing; after row 2 is
        // tapped, it names Honk.
        assertEquals(app.getString(R.string.listening_to, "Boing"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, "Honk"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.deliverStarted();
        assertTrue(Host.player.isStopped());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Once stopped there is no current track, so goto_current_track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingStopsButARotationKeepsPlaying() {
        open();
        tapRow(0);
        shadowOf(((WindowManager) screen.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        // recreate destroys and rebuilds the activity after the rotation, so screen must be
        // fetched again; the sound keeps playing across it.
        controller.recreate();
        screen = controller.get();
        Host.deliverStarted();
        assertTrue(Host.player.isPlaying());

        // Leaving the screen as a user, unlike rotating, stops playback.
        controller.userLeaving();
        Host.deliverStarted();
        assertTrue(Host.player.isStopped());
    }

    @Test
    public void aLongPressOffersTheSoundTypes() {
        open();
        list().getChildAt(2).performLongClick();
        // A long press on a row opens a dialog of three sound types, the last of them alarm.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            offered.add(entries.getAdapter().getItem(i).toString());
        }
        assertEquals(3, offered.size());
        assertEquals(app.getString(R.string.audio_context_menu_alarm_sound), offered.get(2));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        list().getChildAt(2).performLongClick();
        assertEquals(2, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package, which decides whether the
        // screen first sends the user to the system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void choosingATypeSetsTheSoundThroughThePermissionSteps() throws Exception {
        open();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Group 2 on track 2 first requests storage permission and starts no service until it is
        // granted.
        chooseContext(2, 2);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 2 is answered as granted; only then does SetRingtoneService start, with the
        // notification type and track 2, honk.wav.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("honk.wav", ((AudioItem) set.getParcelableExtra("com.evretec.cartoon.sounds.SetRingtoneService.AUDIO_ITEM")).url);
        // Running that intent through the service makes honk.wav the default notification sound,
        // stored in the Notifications folder.
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        SetRingtoneServiceTest.assertDefaultIs("honk.wav", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);

        // Group 3 sets an alarm sound; since permission is already held, its service starts at
        // once.
        chooseContext(3, 0);
        assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(app).getNextStartedService()
                .getIntExtra("com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_TYPE", 0));

        // A streaming source cannot become a default sound: a toast explains this and no service
        // is started.
        Host.player.getPlaylist().items.set(1, new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.Source.STREAM));
        chooseContext(3, 1);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedFirst() {
        open();
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // With the op set to errored, choosing a type shows a dialog first, and its positive
        // button opens the system write settings screen.
        chooseContext(3, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    private String trackInfo(int track, int view) throws Exception {
        // Group 6 opens track info; waiting on pendingTask and then idling the main looper makes
        // sure the dialog built when it ends is showing before its view is read.
        chooseContext(6, track);
        screen.pendingTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    @Test
    public void trackInfoOfABundledSound() throws Exception {
        open();
        assertEquals("Zap", trackInfo(3, R.id.title_text));
        assertEquals("A falling zap.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText());
        // A bundled sound shows its title and description, and the server status line stays
        // hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        // The screen reads the comma-separated values in the page body: the assertions take the
        // first and fifth, 3 and 2, for the listener text and the sixth, 128, for the bitrate.
        HttpServer server = Host.serve("text/html", "<html><body>3,1,10,100,2,128,Song</body></html>".getBytes());
        try {
            open();
            Host.player.getPlaylist().items.set(0, new AudioItem(Host.url(server, "/stream"), "Radio", "Live", AudioItem.Source.STREAM));
            String shoutcast = trackInfo(0, R.id.shoutcast_text);
            assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
            assertTrue(shoutcast.contains(app.getString(R.string.metadata_bitrate, 128)));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anUnreadableStatusPageIsRecordedAndNotAskedForAgain() throws Exception {
        HttpServer server = Host.serve("text/html", "<html>no status here</html>".getBytes());
        try {
            open();
            String stream = Host.url(server, "/stream");
            Host.player.getPlaylist().items.set(0, new AudioItem(stream, "Radio", "Live", AudioItem.Source.STREAM));
            assertEquals("Radio", trackInfo(0, R.id.title_text));
            // A page without those values is not parsed; the screen records the stream URL in
            // lastBadHtml and hides the status line.
            assertEquals(stream, screen.lastBadHtml);
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

            chooseContext(6, 0);
            // A second request for the same stream starts no background task, so pendingTask stays
            // null.
            assertNull(screen.pendingTask);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theCacheHandlersReachTheCacheService() throws Exception {
        open();
        String zap = "http://127.0.0.1/sounds/zap.wav";
        String pop = "http://127.0.0.1/sounds/pop.wav";
        // Tracks 3 and 4 get remote URLs so the cache actions have something to download.
        Host.player.getPlaylist().items.set(3, new AudioItem(zap, "Zap", "", AudioItem.Source.REMOTE));
        Host.player.getPlaylist().items.set(4, new AudioItem(pop, "Pop", "", AudioItem.Source.REMOTE));

        chooseContext(11, 3);
        // Group 11 downloads with autoplay and carries a pending intent for playing afterwards,
        // group 12 only downloads, and group 13 sends the CANCEL action for the URL.
        Intent autoplay = Host.nextStarted(FileDownloader.class);
        assertEquals(zap, autoplay.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI"));
        assertTrue(autoplay.getBooleanExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY", false));
        assertNotNull(autoplay.getParcelableExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY_INTENT"));

        chooseContext(12, 4);
        Intent download = Host.nextStarted(FileDownloader.class);
        assertEquals(pop, download.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI"));
        assertFalse(download.getBooleanExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY", true));

        chooseContext(13, 3);
        Intent cancel = Host.nextStarted(FileDownloader.class);
        assertEquals("com.evretec.cartoon.sounds.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(zap, cancel.getStringExtra("com.evretec.cartoon.sounds.extra.FROM_URI"));

        File file = new File(Host.cache.getFilePath(pop));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // A file at pop's cache path, with the entry marked merged, gives group 19 something to
        // delete.
        Host.cache.setItemMerged(pop, true);
        chooseContext(19, 4);
        // Deletion finishes off the test thread, so the loop polls up to 500 times at 10 ms, about
        // five seconds.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    @Test
    public void cacheSyncResetsADownloadWhoseFileIsGone() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        shared.setStatus("pop.wav", CacheItem.CacheItemState.DOWNLOADED);
        // A shared cache that records pop.wav as downloaded, with no file behind it, is registered
        // before open, so the screen's sync starts from it.
        AudioCacheService.registerCache("audio_cache.dat", shared);
        open();
        // The sync should reset the entry to NONE; polling waits up to about five seconds for
        // that.
        for (int i = 0; i < 500 && Host.cache.getItem("pop.wav").state != CacheItem.CacheItemState.NONE; i++) {
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheItemState.NONE, Host.cache.getItem("pop.wav").state);
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // With the manager's status preset to LOADING and the saved state asking for a refresh,
        // the screen opens with no rows.
        app.getSharedPreferences("com.evretec.cartoon.sounds.Audio156030.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        saved.putBoolean("PlaylistIsExpandable", true);
        // open is not used here, so services are bound by hand, and controller is still set so
        // tearDown can destroy it.
        Host.bindServices();
        controller = Robolectric.buildActivity(Audio156030.class).create(saved).start().resume().visible();
        screen = controller.get();
        assertEquals(0, list().getAdapter() == null ? 0 : list().getAdapter().getItemCount());

        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // While the refresh runs, its menu item shows an expanded action view; running the started
        // manager intent fills the five rows and collapses it again.
        assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        Host.runStarted(Audio156030_PlaylistManager.class);

        assertEquals(5, list().getAdapter().getItemCount());
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
    }
}
