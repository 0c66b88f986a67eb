/*
 * Runs a soundboard screen that lists sounds in a RecyclerView and drives playback, caching and
 * ringtone setting through separate services. When Playlist.isExpandable is false, onCreate builds
 * the list directly from four track string arrays. Otherwise the list comes from
 * Audio156030_PlaylistManager through LOAD, EXPAND and SAVE service intents, whose results return
 * as local broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes both; the service connections fill the shared
 * audioService and cacheService fields, which the handlers null-check before use. Ringtone,
 * notification and alarm choices pass a write-settings check and a storage permission request
 * before setAsSound hands the item to SetRingtoneService, and track info is fetched by tasks
 * started from one managed dialog and shown in another.
 */
package com.evretec.cartoon.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Basic arrays-based static playlist.
public class Audio156030 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one navigator; isParentReachable asks it whether a parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Position of this class's name in R.array.activity_000_classes, found once in onCreate; it
     * stays -1 when the name is not listed. ActivityTitles.getTitle uses it to build the fallback
     * share text.
     */
    int activityIndex = -1;

    /**
     * Ringtone type code waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same code is the runtime permission request code, which is how
     * onRequestPermissionsResult maps the answer back. Every outcome resets it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the item the pending permission is for, -1 when nothing is waiting. It is
     * set and cleared together with pendingPermissionType.
     */
    private int pendingItemIndex = -1;
    /**
     * Last message put in the track title view; onSaveInstanceState saves it and onCreate shows it
     * again.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the text
     * of the visible toast rather than queueing new ones.
     */
    private Toast toast = null;

    private int cachedPosition = -536870913;
    private int cachedDuration = -536870913;

    /**
     * True once audioServiceConnection has connected, false after a disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind to the audio service is requested, before any connection. onStop
     * unbinds when either this or serviceBound is set, so a bind still in progress is also
     * released.
     */
    private boolean serviceStarted = false;

    /**
     * These flags decide which context menu entries exist and which groups onContextItemSelected
     * acts on; sharing a single item is off by default.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Flipped on every run of the blinker runnable so the current time text alternates between
     * shown and hidden.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Filled in onServiceConnected and cleared in onDestroy; handlers check it for null because
     * user input and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * The cache service reached through cacheServiceConnection; cacheServiceBound records that the
     * connection has been made, so onStop knows whether to unbind.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private CacheManager pendingLoader;

    /**
     * Each receiver is created and registered in onStart only while the field is null, then
     * unregistered and nulled in onStop, so each start and stop pair registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looked up lazily by showCurrentTime and cached for later calls.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText. playTrack and onStop null it so the next lookup finds the
     * view again.
     */
    private TextView trackTitleView;

    /**
     * Reconciliation task started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Moved by progressUpdater and by POSITION_CHANGED broadcasts; both check it for null first.
     * onStop sets it to null.
     */
    private SeekBar seekBar;

    /**
     * Inflated when dialog 2 is first created and filled again by onPrepareDialog before each
     * showing; onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info description. It is saved across recreation,
     * restored after layout and reset to 0 when new info arrives.
     */
    int trackInfoScrollY;

    /**
     * The text fields of the track info dialog. applyTrackMetadata writes them, onPrepareDialog(2)
     * shows them, and they are saved in and restored from the instance state bundle; an empty or
     * null field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog 3 shows. It is parcelled into the
     * saved state, so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Url of the last live stream whose status page could not be read. Declared volatile, so a
     * write from any thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist goes through the playlist manager rather than being built from
     * resources; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the audio service exist. onCreate resets
     * it, and the service connection or refreshAdapter consumes it once.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls only when
     * recreating for a configuration change, and cleared in onPause. onDestroy and onUserLeaveHint
     * leave playback running while it is true.
     */
    private boolean retainingInstance;

    // Playlist state
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to keep the first fully visible row
     * across visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, kept only when needRefreshAction is true;
     * startProgress and stopProgress expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the refresh item existed, so onCreateOptionsMenu
     * starts it once the item is created.
     */
    private boolean progressActive;
    /**
     * Decides whether the refresh action stays in the options menu; onCreate sets it for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The playlist on screen. It can be swapped for the audio service's matching instance or for
     * one from the playlist manager, and it is the list passed to the adapter.
     */
    private Playlist playlist;

    /**
     * True while dialog 2 should be showing. Its OK and cancel handlers clear it, and onCreate
     * reads the saved value to pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Created with the activity, so it posts to the main thread's looper; onTrackInfoReady and the
     * failure callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the toolbar swatch colour from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is consumed
     * once, by the service connection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    // String for describing an item.
    private String describeItem(AudioItem item)
    {
        // Stays empty when the item is null or has neither a title nor a url; the result is then
        // the listening_to format with an empty argument.
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // present, joined by ", " in that order. Example: title "Boing", artist "", album
                // "Set", year "1999" gives "Boing (Set, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                // Items that ask for their url to be shown get it appended after a space, e.g.
                // "Boing (Set, 1999) " followed by the url.
                if (item.showUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }

                text = title;
            }
            else
            {
                // Without a title the url alone is used, and no artist, album or year is added.
                String url = item.url;

                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }

        // Every result goes through the listening_to format string, so callers receive the
        // formatted sentence rather than the bare description.
        return getString(R.string.listening_to, text);
    }

    private void requestRingtonePermission(int ringtoneType, int index)
    {
        // Stored before any dialog opens, because the dialog listener and
        // onRequestPermissionsResult run later and read these fields rather than the arguments.
        this.pendingPermissionType = ringtoneType;
        this.pendingItemIndex = index;

            // Check if the permission has already been granted
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When storage writing is not yet granted, the system prompt is requested; if Android says
        // a rationale is due, a confirm dialog explains first.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK requests the permission with pendingPermissionType as the request
                            // code. Cancel, or dismissing the dialog through the cancel listener,
                            // drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the ringtone type.
                            ActivityCompat.requestPermissions(Audio156030.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionType);
                                break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can just request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }
        }
        else
        {
            // Already granted: the code 1, 2 or 3 is mapped to the matching RingtoneManager type
            // and the sound is set at once; any other code does nothing.
            switch (ringtoneType)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared here because no permission result will arrive on this path.
            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Loads the saved playlist, if it is not too old.
     */
    private void startPlaylistLoad(long ageThreshold)
    {
        // The age limit is in milliseconds. The result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.action.LOAD",
                null, this, Audio156030_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the load intent built for
        // auto-play downloads; changing it in one place splits the saved data.
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.FILENAME", "Audio156030_playlist.json");
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog(2) displays. Artist, album and year are always cleared
     * to "", so those sections are hidden for every lookup made here; the description always comes
     * from the item.
     */
    private static void applyTrackMetadata(Audio156030 This, AudioItem item, TrackMetadata metadata)
    {
        String shoutcast = "";

        // With no metadata, or the object returned by TrackMetadata.empty() (compared by
        // reference), only the item title is used and the status block stays empty.
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            This.trackInfoTitle = item.title;
        }
        else
        {
            // The metadata title is placed under the item title after a blank line. Example: item
            // "Radio", metadata title "Song" gives "Radio", newline, newline, "Song".
            String newline = System.getProperty("line.separator");
            String metaTitle = metadata.getTitle();
            if (metaTitle.length() > 0)
                This.trackInfoTitle = item.title + newline + newline + metaTitle;
            else
                This.trackInfoTitle = item.title;

            // A nonzero status is shown as online and zero as offline.
            int status = metadata.status;
            String statusStr = This.getString(status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            // The trackInfoShoutcast text has five lines joined by the platform line separator:
            // status, current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = statusStr + newline +
                This.getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + newline +
                This.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                This.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                This.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        This.trackInfoShoutcast = shoutcast;
        This.trackInfoArtist = "";
        This.trackInfoAlbum = "";
        This.trackInfoYear = "";
        This.trackInfoDescription = item.description;
    }

    private void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared before posting, so a cancel of the progress dialog in the meantime finds no task
        // to cancel and the finished result is not saved as still pending.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the main-thread handler, since task callbacks may run
            // elsewhere.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog 3 is removed, not just dismissed, so the next request
                    // creates a fresh one; the info dialog 2 then opens scrolled to the top.
                    removeDialog(3);
                    applyTrackMetadata(Audio156030.this, item, metadata);
                    Audio156030.this.trackInfoScrollY = 0;
                    Audio156030.this.showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String report)
    {
        // The mode is applied to the running service and the on-screen list, then stored under
        // "REPEAT_MODE", the key loadRepeatMode reads, so later screens start with it.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.evretec.cartoon.sounds.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name so loadRepeatMode can turn it back with valueOf; commit
                // writes synchronously on the calling thread.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty report skips the toast; the options menu passes null, while the repeat
        // indicator passes a message.
        if (report != null && report.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(report);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        // OK and Cancel share one click listener, which tells them apart by the button id; back or
        // an outside touch goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private static boolean isCacheFileReady(Audio156030 This, String fileName)
    {
        // True only when the cache service is connected, the name is non-empty and a file exists
        // at the path the service gives for it; CacheSyncTask calls it on its background thread.
        boolean isReady = false;

        if (This.cacheService != null && fileName != null && fileName.length() > 0)
        {
            File file = new File(This.cacheService.getFilePath(fileName));
            isReady = file.exists();
        }

        return isReady;
    }

    private boolean isNewBadHtml(String url)
    {
        // A null url gives false. Any other url counts as new unless it equals the last unreadable
        // one.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        // Kept for onActivityResult, which continues the chain once the settings screen returns.
        this.pendingPermissionType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        // From Android 6.0 the system settings write permission is granted on a settings screen,
        // not through the runtime prompt, so the user is asked first and then sent there.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens this package's write-settings page; request code 50 is the
                                // value onActivityResult looks for.
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evretec.cartoon.sounds"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Reconciles the cache service's per-track states with the playlist, the storage state and the
     * audio service, off the main thread. It returns a Boolean telling whether anything changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audio156030 activity;

                // This can be a little slow, so do it in the background.
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean statusChanged = false;

            // With no playlist or no cache service nothing is checked, and false is returned.
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because here files are only checked for
                // existence.
                boolean storageMounted =
                        Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                // Queued downloads are started only while wifi is connected.
                boolean hasWifi = ConnectivityHelper.isWifiConnected();

                // With the audio service present, the loop also starts queued downloads and
                // records play states; without it, the loop further down only checks merge and
                // download states.
                if (this.activity.audioService != null)
                {
                    // When the service plays a different list, the empty item stands in for the
                    // current track, so no row of this list is treated as current.
                    boolean isActiveList = this.activity.playlist.matches(
                            this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isActiveList ?
                            this.activity.audioService.getCurrentItem() :
                        AudioItem.emptyItem();

                    int size = this.activity.playlist.size();

                    for (int i = 0; i < size; ++i)
                    {
                        // Checked once per item so onStop's cancel ends a long list early.
                        if (isCancelled())
                            break;

                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null)
                        {
                            boolean isCurrentItem = false;

                            // The url doubles as the key the cache service uses for the item.
                            String itemFileName = item.url;

                            if (item != null && item.url != null && currentItem != null &&
                                    currentItem.url != null)
                            {
                                // Both urls are normalized and compared ignoring case, so small
                                // spelling differences of the same url still match the current
                                // track.
                                String itemUrl = AudioItem.normalizeUrl(item.url);
                                String currentUrl = AudioItem.normalizeUrl(currentItem.url);
                                isCurrentItem =
                                        itemUrl.equalsIgnoreCase(currentUrl);
                            }

                                // Does the cacheService have an item for this track?
                            if (this.activity.cacheService.hasItem(itemFileName))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getItem(itemFileName);

                                // A merged item whose file is gone, or whose storage is unmounted,
                                // is marked unmerged again.
                                if (cacheItem.merged)
                                {
                                    boolean cacheReady = storageMounted &&
                                            isCacheFileReady(this.activity, cacheItem.fileName);
                                    // Was this item merged?
                                    if (!cacheReady)
                                    {
                                        this.activity.cacheService.setItemMerged(
                                                itemFileName, false);
                                        statusChanged = true;
                                    }
                                }
                                // If an item was already downloaded, then it may have a new status.
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    // A downloaded item becomes merged if its file exists;
                                    // otherwise its state is reset to NONE. Either way the list
                                    // needs a redraw.
                                    boolean cacheReady = storageMounted &&
                                            isCacheFileReady(this.activity, cacheItem.fileName);
                                    if (cacheReady)
                                        this.activity.cacheService.setItemMerged(itemFileName, true);
                                    else
                                        this.activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheItemState.NONE);
                                    statusChanged = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;

                                                        // Was this item previously queued?
                                if (hasWifi && state == CacheItem.CacheItemState.QUEUED)
                                {
                                    // Live streams and items that cannot be downloaded stay queued
                                    // without a download starting.
                                    if (item.isDownloadable() &&
                                            !item.source.isLiveStream())
                                    {
                                        this.activity.cacheService.downloadItem(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING ||
                                        state == CacheItem.CacheItemState.STREAMING) &&
                                        !(isActiveList && isCurrentItem))
                                {
                                    // A PLAYING or STREAMING state left on any track that is not
                                    // the one now playing from this list is turned into STOPPED.
                                    this.activity.cacheService.setItemStatus(itemFileName,
                                            CacheItem.CacheItemState.STOPPED);
                                    statusChanged = true;
                                }
                            }

                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when stopped.
                            if (isActiveList && isCurrentItem)
                            {
                                CacheItem.CacheItemState newState = CacheItem.CacheItemState.NONE;
                                boolean needStateChange = true;

                                if (this.activity.audioService.isPlaying())
                                    newState = this.activity.audioService.isStreaming() ?
                                            CacheItem.CacheItemState.STREAMING :
                                            CacheItem.CacheItemState.PLAYING;
                                else if (this.activity.audioService.isPaused())
                                    newState = CacheItem.CacheItemState.PAUSED;
                                else
                                    needStateChange = false;

                                if (needStateChange)
                                {
                                    this.activity.cacheService.setItemStatus(itemFileName, newState);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the merge and download checks run; queue and
                    // play states are left as they are.
                    int size = this.activity.playlist.size();

                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String itemFileName = item.url;

                                // Does the cacheService have an item for this track?
                            if (this.activity.cacheService.hasItem(itemFileName))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getItem(itemFileName);

                                if (cacheItem.merged)
                                {
                                    boolean cacheReady = storageMounted &&
                                            isCacheFileReady(this.activity, cacheItem.fileName);
                                    // Was this item merged?
                                    if (!cacheReady)
                                    {
                                        this.activity.cacheService.setItemMerged(
                                                itemFileName, false);
                                        statusChanged = true;
                                    }
                                }
                                                // If an item was already downloaded, then it may have a new status.
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    boolean cacheReady = storageMounted &&
                                            isCacheFileReady(this.activity, cacheItem.fileName);
                                    if (cacheReady)
                                        this.activity.cacheService.setItemMerged(itemFileName, true);
                                    else
                                        this.activity.cacheService.setItemStatus(itemFileName, CacheItem.CacheItemState.NONE);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }

            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return statusChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean statusChanged = (Boolean) result;

            // Skipped after cancellation, and when no state changed, to avoid a needless full
            // redraw.
            if (!isCancelled() && statusChanged && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Links the activity to the audio service. It adopts the service's playlist when it matches
     * the one on screen, otherwise hands over the screen's list, and then runs any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service object; the result is null-checked
            // just below before any playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set together with audioService. onStop unbinds when this or serviceStarted is true.
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                        // Get the 'active' playlist to compare to the newly initialized one.
                Playlist activePlaylist = audioService.getPlaylist();
                // A service already holding a non-empty list keeps it: the screen switches to that
                // same instance when it matches, so rows show the live state, and leaves the
                // service alone when it does not match.
                if (activePlaylist != null && activePlaylist.size() != 0)
                {
                    if (playlist.matches(activePlaylist))
                    {
                                    // Found the active playlist as loaded by the AudioService.
                        playlist = activePlaylist;
                        // These settings are applied on each path that attaches this list to the
                        // service, matching the same calls in playTrack and onClick.
                        audioService.activePlayerType = 1;
                        audioService.setResetPosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                }
                else
                {
                            // There is no saved active playlist in the AudioService.
                    audioService.setPlaylist(playlist);
                    // An empty or missing service playlist is replaced by the screen's playlist
                    // without starting playback.
                    audioService.activePlayerType = 1;
                    audioService.setResetPosition(false);
                }

                // An explicit track from the launching intent wins over the generic request for
                // track 0, and each request is consumed so a reconnect does not replay it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Prepares the cache service when it connects: switches it to the shared cache file, merges
     * this screen's own cache file into it, and starts CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // cacheServiceBound is what onStop checks before unbinding.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switch the service to the shared cache file, saving the one it had open.
            AudioCacheService service = cacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0)
            {
                // With no map loaded yet, the shared file is opened directly.
                if (service.cacheMap != null)
                {
                    // Nothing is switched when the shared file is already open. With no current
                    // name the switch is made with true; otherwise the open cache is saved and
                    // unloaded first, then switched with false.
                    if (!cacheFilename.equals(service.currentCacheName))
                    {
                        if (service.currentCacheName == null || service.currentCacheName.length() <= 0)
                            service.switchCache(cacheFilename, true);
                        else
                        {
                            service.saveCache(service.currentCacheName);
                            service.unloadCache(service.currentCacheName);
                            service.switchCache(cacheFilename, false);
                        }
                    }
                }
                else
                    service.switchCache(cacheFilename, false);
            }

            // Merge this activity's own cache file into the shared one.
            String mergeFilename = "Audio156030_cache.dat";
            // The merge runs only when this screen's file exists for the service and is not the
            // cache already open. AudioCacheLoader receives it with the MERGE_AND_DELETE extra
            // set.
            if (mergeFilename.length() > 0 && !AudioCacheService.isNotFound(service, mergeFilename)
                    && !mergeFilename.equals(service.currentCacheName))
            {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.evretec.cartoon.sounds.extra.FILENAME", mergeFilename);
                intent.putExtra("com.evretec.cartoon.sounds.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // A new task is created on each connection, since an AsyncTask can run only once; it
            // starts only after the cache switch above.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio156030.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // pendingLoader is cleared together with the bound flag when the service drops.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each run flips the time text between visible and invisible; BlinkTimer decides when it runs.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // No view yet means nothing blinks, and the flag is not flipped.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void playTrack(int index)
    {
        // The selection is stored even when the service or item is missing, so the list still
        // marks the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // Assumes recyclerView was found in onCreate and carries a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.activePlayerType = 1;
            audioService.setResetPosition(false);

            // Sent with startService, not only through the binding, so the service is started and
            // keeps playing apart from the bind; TRACK_INDEX names the row to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evretec.cartoon.sounds.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so setStatusText looks the view up again on its next call.
            trackTitleView = null;

            // Reached when audioService is set but the connection flag was dropped, e.g. after
            // onServiceDisconnected; rebinding with the same intent restores it and marks it for
            // onStop.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsSound(int index, int ringtoneType)
    {
        // There must be external storage, and its state must be "mounted".
        if (!isExternalStorageMounted())
        {
            // ringtoneType must be one of the three RingtoneManager types; soundTypeName throws
            // for any other value.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // The index is checked first because the list may have changed since the menu was
            // opened.
            AudioItem item = null;
            // Only look up the item if the index is still valid.
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null)
            {
                // Live streams cannot be set as sounds.
                if (item.source.isLiveStream())
                {
                    // A live stream has no fixed file, so it is refused before any service is
                    // started.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // A ringtone can only be set on a device with telephone service.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A ringtone is refused when hasPhoneService reports no telephone, while a
                        // notification or alarm sound is still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, its asset folder and the
                    // RingtoneManager type; its result is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evretec.cartoon.sounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evretec.cartoon.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps a RingtoneManager type to a display name, e.g. TYPE_ALARM to the alarm_sound string.
     * Any other value, such as 0, throws IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        int resId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Updates the seek bar and time text once, then reschedules itself every 1000 ms while the
     * service is playing. Pausing or stopping ends the chain until it is posted again, and a null
     * service or seek bar ends it at once.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                // A position of -1 means none is known; it is passed to setProgress, which clamps
                // it into range, and "0:00" is shown.
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);

                    // If the time is available, then display it.
                    String time = TimeFormatter.format(pos);
                    showCurrentTime(Audio156030.this, time);
                }
                else
                {
                    seekBar.setProgress(pos);

                    showCurrentTime(Audio156030.this, "0:00");
                }

                // Posted on the seek bar, so the next tick runs on the main thread.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * Handles the five audio service broadcasts registered in onStart. Every action is ignored
     * unless the service is playing the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            String action = i.getAction();

            // Only update the display of the playlist if we are playing the contents of the playlist.
            if (isPlayingPlaylist())
            {
                // A state change redraws the whole list so play and pause marks move to the right
                // row.
                if ("com.evretec.cartoon.sounds.broadcast.STATE_CHANGED".equals(action))
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.evretec.cartoon.sounds.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra defaults to 0, which shows "0:00".
                        int seekPosition = i.getIntExtra("com.evretec.cartoon.sounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        String time = TimeFormatter.format(seekPosition);

                        showCurrentTime(Audio156030.this, time);
                    }
                }
                else if ("com.evretec.cartoon.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("com.evretec.cartoon.sounds.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.evretec.cartoon.sounds.broadcast.ERROR".equals(action))
                {
                    // A missing message leaves the status line unchanged.
                    String errorMessage = i.getStringExtra("com.evretec.cartoon.sounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evretec.cartoon.sounds.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the one on
     * screen, a failed load triggers an expansion, and expansion errors stop the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced: true when the service exists and has no
                // playlist, or holds one matching the current screen list.
                boolean isPlaying =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The list from the manager takes the repeat and shuffle modes in effect now, not
                // any stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static current playlist, not through the
                // intent.
                Playlist managerList = Audio156030_PlaylistManager.getCurrentPlaylist();
                if (managerList != null)
                {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries over the service's current track and hands the list to
                    // the service before the adapter is refreshed.
                    syncPlaylist(Audio156030.this, playlist);
                    refreshAdapter();
                    // A list that has just been loaded is written back at once; the EXPANDED
                    // branch does not save, since the expand request already asks the manager to
                    // save.
                    savePlaylist();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 1;
                    }
                }
            }
            else if ("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerList = Audio156030_PlaylistManager.getCurrentPlaylist();
                if (managerList != null)
                {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio156030.this, playlist);
                    refreshAdapter();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.activePlayerType = 1;
                    }
                }
                // Ends the progress started by expandPlaylist, whether or not a list came back.
                stopProgress();
            }
            else if ("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException when the extra is not a LoadStatus
                    // constant name. Only ERROR_EXPANDING has an effect, which stops the progress
                    // indicator.
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }// END class PlaylistManagerReceiver

    /**
     * Plays the tapped item of the list.
     * @param position: The position of the item in the list.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist; without a service nothing happens.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                        // Pass the current playlist.
                audioService.setPlaylist(playlist);
                audioService.activePlayerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evretec.cartoon.sounds.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evretec.cartoon.sounds.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing this list, the service moves to the previous track;
            // otherwise only the selection moves and the list is redrawn.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Moves the selection without starting playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Advances as a manual step; the list is redrawn so the new row is marked.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            String report;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                report = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                report = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and the
            // toast names the new mode.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index leaves the menu empty. Each entry's group id is the action (1 ringtone,
        // 2 notification, 3 alarm, 4 share) and its item id is the playlist index, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices that report a phone.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the write-settings screen. The result code is not
        // consulted; canWriteSettings is checked directly.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Continues to the storage permission step for the ringtone request that was
                // waiting.
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                    requestRingtonePermission(pendingPermissionType, pendingItemIndex);
            }
            else
            {
                // Still not allowed, so the waiting request is dropped.
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index stored when the menu was built; the group id selects
        // the action.
        int menuId = item.getItemId();

        // -1 cannot be a playlist index here, so such items go to the base class.
        if (menuId == -1)
            return super.onContextItemSelected(item);
        int menuGroupId = item.getGroupId();

        switch (menuGroupId)
        {
            case 1:
            {
                if (ringtoneAllowed)
                {
                    // Two steps: the system settings write access comes first, then the storage
                    // permission in requestRingtonePermission. The same pattern repeats for groups
                    // 2 and 3.
                    if (canWriteSettings())
                        requestRingtonePermission(1, menuId);
                    else
                        requestWriteSettingsPermission(1, menuId);
                }
                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, menuId);
                    else
                        requestWriteSettingsPermission(2, menuId);
                }
                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, menuId);
                    else
                        requestWriteSettingsPermission(3, menuId);
                }
                break;
            }

            case 4:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        // The text comes from describeItem; if it were empty, the activity's title
                        // would be used in the listening_to format.
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null)
                        {
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                            {
                                String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                                text = getString(R.string.listening_to, activityTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }

            case 6:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        // Stored for onPrepareDialog(3), which starts the info lookup when the
                        // progress dialog opens.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the chosen row.
                playTrack(menuId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause, stop and reset act only when the row is the current track of the list
                    // the service is playing.
                    if (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(menuId))
                    {
                        audioService.activePlayerType = 1;
                        audioService.setResetPosition(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuId))
                    {
                        audioService.activePlayerType = 1;
                        audioService.setResetPosition(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(menuId))
                    {
                        audioService.activePlayerType = 1;
                        audioService.setResetPosition(false);
                        // Resets the playing track's position as well as its stored progress, then
                        // redraws the list.
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUrl(menuId), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else if (cacheService != null)
                    {
                        // For a row that is not playing, only the cache's stored progress is set
                        // back to 0.
                        cacheService.setItemProgress(playlist.getItemUrl(menuId), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        // Without a bound cache service the delete request goes through an intent;
                        // otherwise the item is removed directly.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.evretec.cartoon.sounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        else
                            cacheService.removeItem(audioItem.url);
                    }
                }
                break;
            }

            case 11:
            {
                Intent intent;

                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    // Only downloadable items that are not live streams are queued; other rows are
                    // ignored.
                    if (audioItem != null && audioItem.isDownloadable() &&
                                    !audioItem.source.isLiveStream())
                    {
                        boolean isAutoPlayItem = true;
                        // Each PendingIntent gets its own request code from NotificationIds. With
                        // flags 0, an equal intent under the same code would return the existing
                        // PendingIntent rather than a new one.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                                        // Create an intent for playing the queued track, once it has
                                        // been received by the cacheService.
                        Intent playTrackIntent = new Intent("com.evretec.cartoon.sounds.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries what the audio service needs once the download
                        // arrives: track index, player type, playlist id, manager prefix and, if
                        // present, the title.
                        playTrackIntent.putExtra("com.evretec.cartoon.sounds.extra.TRACK_INDEX", menuId);
                        playTrackIntent.putExtra("com.evretec.cartoon.sounds.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                            playTrackIntent.putExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        playTrackIntent.putExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio156030_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playTrackIntent.putExtra("com.evretec.cartoon.sounds.extra.TITLE", title);
                        // A PendingIntent that reloads the saved playlist file is attached too,
                        // using the same file name as savePlaylist.
                        Intent loadIntent = Audio156030_PlaylistManager.createLoadIntent(this,
                                "Audio156030_playlist.json");
                        playTrackIntent.putExtra("com.evretec.cartoon.sounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                    PendingIntent autoPlayIntent =
                                            PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // The download is started with auto-play on and the play intent to
                                // fire; without a bound service the same request is sent as a
                                // DOWNLOAD intent.
                                cacheService.startDownload(audioItem.url, false, isAutoPlayItem,
                                        autoPlayIntent);
                            }
                            else
                            {
                                intent = new Intent("com.evretec.cartoon.sounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY", isAutoPlayItem);
                                intent.putExtra(
                                        "com.evretec.cartoon.sounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
            {
                Intent intent;

                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() &&
                                        !audioItem.source.isLiveStream())
                        {
                            // Plain download without auto-play; live streams and items that cannot
                            // be downloaded are skipped.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.url);
                            }
                            else
                            {
                                intent = new Intent("com.evretec.cartoon.sounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.evretec.cartoon.sounds.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancelling needs a bound cache service, because the state is read from its
                // cacheMap.
                if (this.playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        // Cancel the download if it is queued or in progress.
                        AudioCacheService service = cacheService;
                        String url = audioItem.url;
                        if (service.cacheMap != null && url != null && url.length() > 0)
                        {
                            // Only queued or running downloads are cancelled; other states are
                            // left alone.
                            CacheItem.CacheItemState state = service.cacheMap.getState(url);
                            if (state == CacheItem.CacheItemState.QUEUED ||
                                    state == CacheItem.CacheItemState.DOWNLOADING)
                            {
                                // The cancel goes to FileDownloader with the url, a timestamp and
                                // the cache file name.
                                Intent cancelIntent = new Intent(
                                        "com.evretec.cartoon.sounds.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.evretec.cartoon.sounds.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.evretec.cartoon.sounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.evretec.cartoon.sounds.extra.AUDIO_CACHE_FILENAME",
                                        service.currentCacheName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Groups not handled here go to the base class.
            default:
                return super.onContextItemSelected(item);
        } // END switch (menuGroupId)

        // Each handled group reports the item as consumed, even when its feature flag turned the
        // action off.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Called when the activity is first created
        super.onCreate(savedInstanceState);

        // Used in onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio156030_activity_title);

        // The layout must contain R.id.recycler; the adapter is attached later by refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position in the activity list.
        if (activityIndex == -1)
        {
            // Example: package "com.evretec.cartoon.sounds" and entry "Audio156030" form the full
            // class name to match. With no match activityIndex stays -1.
            String classList[] = getResources().getStringArray(R.array.activity_000_classes);
            String activityName = getClass().getName();
            String basePath = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classList.length; i++)
            {
                if (activityName.equals(basePath + classList[i]))
                {
                    index = i;
                    break;
                }
            }

            // Stays -1 when the class name is not in the array.
            activityIndex = index;
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means a lookup was under way when the state was saved,
            // which counts as restoring track info.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored message is shown again at once.
            if (statusText != null)
                setStatusText(statusText);
            // These three flags are restored so the refresh action and its progress come back as
            // they were.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra gives -1, i.e. no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, that load's broadcasts will deliver the list, so no
        // new request is made here.
        if (!Audio156030_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                // Expandable lists are refreshed by the user, so the refresh action is kept.
                needRefreshAction = true;

                // Reload the saved playlist if it is older than a day.
                if (!showingTrackInfo && !restoringTrackInfo)
                            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                else
                    startPlaylistLoad(0L);
            }
            else
            {
                // Otherwise the list is built from resources straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as in expandPlaylist, so both builds name the same playlist.
                builder.id = "Audio156030/playlist_0";
                builder.loadMode = Playlist.PlaylistBuilder.LoadMode.RESOURCES;
                Resources res = getResources();
                    // The track files, titles, descriptions and types come from four string
                    // arrays.
                    builder.addTracks(
                            res.getStringArray(R.array.Audio156030_track_files),
                            res.getStringArray(R.array.Audio156030_track_titles),
                            res.getStringArray(R.array.Audio156030_track_descriptions),
                            res.getStringArray(R.array.Audio156030_track_types));
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                        // Pass a class name to make this playlist unique per Activity
                builder.ownerClass = getClass().getName();

                // The adapter is created or updated from the finished list, which also runs any
                // pending auto-play.
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            // With a saved state the restored flags are kept; a fresh start reads them now.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows its progress; PLAYLIST_EXPANDED or an expansion error will
            // stop it.
            if (Audio156030_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is the reference onPause compares against.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)

        {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown during a
        // lookup.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3:
            {
                // An indeterminate spinner shown while the info task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops a running task with interruption and removes the
                        // dialog, so the next showDialog(3) builds a new one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When visible, share is forced onto the toolbar with its icon; otherwise it is removed.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only with needRefreshAction, and a progress request made before
        // the menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                startProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again into contentAdLayout after the base class's delayed load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Don't stop the audio if the activity stops temporarily for a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            // Playback stops only when the activity ends for good while playing; a configuration
            // change leaves it running.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // Cancelling with interruption keeps the task from reporting to a finished activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // Later callbacks then find no service through their null checks.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                // Each repeat choice needs a playlist; without one the item is not consumed and
                // goes to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                consumed = false;
                break;
            }

            // The share text is built from the first source that gives one: the service's
            // now-playing text, then the selected playlist item, then the activity title.
            case R.id.share:
            {
                String text = "";
                // Example: now-playing text "Boing" gives the listening_to sentence for "Boing".
                // The no_track placeholder is skipped, and the current item's url is appended when
                // it should be shown.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    String noTrack = getString(R.string.no_track);

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(noTrack))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                }
                // Without an active audio service, describe the selected item of the playlist.
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeItem(playlist.getCurrentItem());

                // An empty text falls back to the activity title in the listening_to format.
                if (text.length() == 0)
                {
                    String activityTitle = ActivityTitles.getTitle(this, activityIndex);
                    text = getString(R.string.listening_to, activityTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                consumed = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }

            // Shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        // Items not consumed above go to the base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stop the audio unless the activity is pausing because of a rotation.
        if (audioService != null && audioService.isPlaying())
        {
            // A stop is sent only when the rotation has not changed since onCreate. Example:
            // created at ROTATION_0 and paused at ROTATION_90 means a rotation, so playback
            // continues.
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (lastRotation == rotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // Stored each pause so the next refreshAdapter returns to the same row.
        saveScrollPosition();

        // Cleared here, so only a retain call made after this pause counts for onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Dialog 2 is filled only while it should be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    String title;
                    // A missing or empty title is replaced by the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                // Artist, album, year, status and description share one pattern: a non-empty value
                // shows heading, divider and text, and an empty one hides all three.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Only the description section restores the saved scroll offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 is about to show, so the lookup for pendingItem starts here.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are asked for their status page, unless that url already failed; an
                // already failed url goes straight to the info dialog with empty metadata.
                if (item.source.isLiveStream())
                {
                        // If this is a new 'bad HTML', then we start an AsyncTask to get the metadata.
                        boolean newBad7Html = isNewBadHtml(item.url);
                    if (newBad7Html)
                    {
                        pendingItem = item;
                        // The remote callback records an unreadable page in lastBadHtml before
                        // showing the info.
                        RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                    else
                    {
                        onTrackInfoReady(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    // Bundled and local sounds share the asset callback.
                    pendingItem = item;
                    AssetTrackInfoCallback callback = new AssetTrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try
                        {
                            String filename = item.url;
                            // Assets are opened from the playlist's folder when it has one.
                            // Example: folder "sounds" and url "boing.mp3" open
                            // "sounds/boing.mp3".
                            String folder = playlist.folder;
                            AssetFileDescriptor afd;
                            // The 'folder' is the name of the "asset" folder where the file is looked for.
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // On a failed open the pending state is cleared and the progress
                            // dialog is closed through the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new AssetFailureCallback(this, item));
                        }
                    }
                    else
                    {
                        // Other local sounds are read by LocalTrackInfoTask from their url.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        pendingTask = localTask;
                        localTask.execute(item.url);
                    }
                }
            }
            else
            {
                // Posted rather than run directly, so the removal happens after this
                // onPrepareDialog call returns.
                if (handler != null)
                    handler.post(new NoItemCallback(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the entry of the repeat submenu that matches the mode in effect, defaulting to
        // off.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone types sent by requestRingtonePermission. An empty
        // grantResults array, as after an interrupted request, counts as a denial.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Other codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only lists handled by the playlist manager need to catch up after the screen returns.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // An expanded list is expanded again, and a saved one is reloaded if older than a day;
            // other statuses change nothing.
            LoadStatus status = Audio156030_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED)
            {
                // Reload the saved playlist if it is older than a day.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Tells onDestroy and onUserLeaveHint that the activity is being recreated, so playback is
        // left running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a lookup is pending; onCreate treats its presence as a lookup to
        // resume.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // These keys must match the ones onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Stored under "StartProgressWhenActionReady", the key onCreate reads back into
        // progressActive.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on each start, since the preference may have changed while the screen was
        // away.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds SoundboardService only when no bind is active or pending; serviceStarted is set
        // first so onStop releases it even before the connection arrives.
        if (!(serviceBound || this.serviceStarted))
        {
            serviceStarted = true;
            Intent intent = new Intent("com.evretec.cartoon.sounds.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.evretec.cartoon.sounds.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection starts a new CacheSyncTask
        // each time.
        bindService(new Intent("com.evretec.cartoon.sounds.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered with LocalBroadcastManager, so it only hears broadcasts sent
        // inside this app process.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.evretec.cartoon.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.evretec.cartoon.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evretec.cartoon.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.evretec.cartoon.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.evretec.cartoon.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.evretec.cartoon.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evretec.cartoon.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on each stop, unless the manager is still loading one.
        if (playlistExpandable)
        {
            if (!Audio156030_PlaylistManager.isLoading(this))
                savePlaylist();
        }

        // The sync task reads both services, so it is cancelled before they are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Covers both a completed bind and a pending one.
        if (serviceBound || this.serviceStarted)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            this.serviceStarted = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregistering and nulling each receiver lets the next onStart register it again.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so later lookups find the current ones.
        trackTitleView = null;
        seekBar = null;

        // Any running progress is stopped and the deferred start flag is cleared.
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving the app while playing stops the audio unless the activity is being recreated.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private boolean canWriteSettings()
    {
        // Below Android 6.0 the permission is granted at install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
                true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio156030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same list onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean hasPhoneService()
    {
        // Assumed true when no TelephonyManager is available; only a phone type of NONE, as on a
        // wifi-only tablet, gives false.
        boolean hasPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = false;
        return hasPhone;
    }

    /**
     * Tells if this is a "detail" activity, true if this is not a top-level activity.
     * @return: True if this is not a top-level activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only a writable mount counts here, unlike CacheSyncTask, which also accepts read-only
        // storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor)
    {
        // -1 keeps the previous toolbar colour.
        if (vibrantColor != /* DEFAULT */ -1)
            this.toolbarColor = vibrantColor;
    }

    private void refreshAdapter()
    {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its context and both listeners;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved row is restored after each adapter change.
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is idle: stopped, or paused on a
                // different list. Example: paused on this same list means no auto-play, yet the
                // request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference wins; loadRepeatMode returns OFF when nothing is stored, so the
        // fallbacks apply only when it returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Returns the current shuffleMode in effect. Shuffle is fixed to sequential, so the
     * fallbacks to the Playlist and the AudioService are not reached.
     * @return The current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * This loads the saved value of the repeat mode, OFF if none is saved.
     * @return The RepeatMode, or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.evretec.cartoon.sounds.SoundBoardActivity", MODE_PRIVATE);
        // Reads the name written by setRepeatMode; valueOf throws IllegalArgumentException for a
        // string that is not a RepeatMode constant.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Sets the 'currentTime' text portion of the scrubber container according to the time specified.
     * @param This: The activity.
     * @param timeText: The time text computed to display the current track position.
     */
    private static void showCurrentTime(Audio156030 This, String timeText)
    {
        // The view is looked up once and cached in currentTimeView.
        if (This.currentTimeView == null)
            This.currentTimeView = (TextView) This.findViewById(R.id.time_current);
        if (This.currentTimeView != null)
        {
            This.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns the event name for analytics, derived from the activity type.
     * @return: The event name.
     */
    private static String getEventName()
    {
        String schemeName = "Soundboard";
        // "Soundboard" lowercased gives "soundboard", so the result is "soundboard_event".
        return schemeName.toLowerCase() + "_event";
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the list from the four track arrays and save it to
        // the playlist file afterwards.
        Intent intent = new Intent("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio156030_PlaylistManager.class);
        // Same id, source, modes and owner class as in onCreate, but without tracks; it is
        // published as the manager's current playlist before the service is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio156030/playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio156030_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids are passed instead of the arrays themselves.
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio156030_track_files);
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio156030_track_titles);
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio156030_track_descriptions);
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio156030_track_types);
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.FILENAME", "Audio156030_playlist.json");
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The PLAYLIST_EXPANDED or ERROR broadcast stops this progress.
        startProgress();
    }

    private void restoreScrollPosition()
    {
        // getPreferences is private to this activity, and "listIndex" is the key
        // saveScrollPosition writes; 0 when none is saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.evretec.cartoon.sounds.Audio156030.PlaylistManager.action.SAVE",
                null, this, Audio156030_PlaylistManager.class);
        intent.putExtra("com.evretec.cartoon.sounds.PlaylistManager.extra.FILENAME", "Audio156030_playlist.json");
        // The list to save is published through setCurrentPlaylist, and the SAVE intent names only
        // the file.
        Audio156030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the status text with a message that may include information about the current
     * selected track or another relevant bit of information, such as an error message.
     * @param message: The status message to include in the UI.
     */
    private void setStatusText(String message)
    {
        // Kept so onSaveInstanceState can store it even while no view exists.
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list. It is stored
            // as 0 so the restore scrolls to the top.
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Written with commit, synchronously, under the key restoreScrollPosition
                    // reads.
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when both service and playlist exist and the service holds a list matching the
        // screen's list.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void startProgress()
    {
        // Without a refresh item yet, remember to start once it exists.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        // Example: with no refresh item yet, progressActive becomes true and onCreateOptionsMenu
        // starts the progress later; with an item, the action view expands now and the flag is
        // false.
        progressActive = refreshMenuItem == null;
    }

    private void stopProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared so a later onCreateOptionsMenu does not restart the progress.
        progressActive = false;
    }

    private static void syncPlaylist(Audio156030 This, Playlist loadedPlaylist)
    {
        // Hands a freshly loaded list to the audio service, keeping the service's current track
        // and playback state when the service was playing the same list.
        if (This.audioService != null && loadedPlaylist != null)
        {

            Playlist activePlaylist = This.audioService.getPlaylist();
            if (activePlaylist != null)
            {
                Playlist.prepareComparison();
                Playlist current = This.playlist;
                // The screen's list counts as the service's when it is the same object, or when
                // the ten listed fields are all equal; a null current list fails the instanceof
                // test.
                boolean isSamePlaylist = current == activePlaylist;
                if (!isSamePlaylist)
                {
                        isSamePlaylist = current instanceof Playlist &&
                        PlaylistComparator.equal(activePlaylist.title, current.title) &&
                        PlaylistComparator.equal(activePlaylist.playlistId, current.playlistId) &&
                        PlaylistComparator.equal(activePlaylist.description, current.description) &&
                        PlaylistComparator.equal(activePlaylist.folder, current.folder) &&
                        PlaylistComparator.equal(activePlaylist.shuffleMode, current.shuffleMode) &&
                        PlaylistComparator.equal(activePlaylist.sourceType, current.sourceType) &&
                        PlaylistComparator.equal(activePlaylist.repeatMode, current.repeatMode) &&
                        PlaylistComparator.equal(activePlaylist.loadMode, current.loadMode) &&
                        PlaylistComparator.equal(activePlaylist.items, current.items) &&
                        PlaylistComparator.equal(activePlaylist.ownerClass, current.ownerClass);
                }
                // A list that differs from the service's and does not match the loaded one returns
                // early, so the service keeps its own list.
                if (!isSamePlaylist)
                {
                    if (!activePlaylist.matches(loadedPlaylist))
                        return;
                    else
                    {
                        // Find the active track in the loaded playlist, first by item, then by url.
                        int index = activePlaylist.getCurrentIndex();
                        // The active index is kept when its item equals the service's current
                        // item; otherwise the loaded list is searched by equals, then by url
                        // ignoring case. Example: active index 3 with a matching item keeps 3.
                        if (index == -1 ||
                                !AudioItem.areEqual(activePlaylist.getItem(index), This.audioService.getCurrentItem()))
                        {
                            index = -1;
                            AudioItem item = This.audioService.getCurrentItem();
                            if (item != null)
                            {
                                if (loadedPlaylist.items != null)
                                {
                                    int size = loadedPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (item.equals(loadedPlaylist.items.get(i)))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                                if (index == -1)
                                {
                                    String url = item.url;
                                    if (loadedPlaylist.items != null && url != null)
                                    {
                                        int size = loadedPlaylist.items.size();
                                        for (int i = 0; i < size; i++)
                                        {
                                            if (url.equalsIgnoreCase(loadedPlaylist.items.get(i).url))
                                            {
                                                index = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A search that found nothing leaves the loaded list's own index
                        // unchanged.
                        if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's playback state.
                loadedPlaylist.playbackState = This.audioService.getPlaybackState();
            }

            // Reached both after the index carry-over and when the service had no list.
            This.audioService.setPlaylist(loadedPlaylist);
            This.audioService.activePlayerType = 1;
        }
    }

    @Override
    protected void setContentView()
    {
        // audio_main supplies the recycler, track title, time and banner views this activity looks
        // up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the metadata of a bundled or local sound to the screen.
     */
    static class AssetTrackInfoCallback implements TrackInfoTask.Callback
    {
        /**
         * Holds the activity directly, so the callback keeps it reachable until the task finishes.
         */
        final Audio156030 This;
        final AudioItem item;

        AssetTrackInfoCallback(Audio156030 This, AudioItem item)
        {
            this.This = This;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata)
        {
            // onTrackInfoReady clears the pending state and posts the dialog switch to the main
            // thread.
            This.onTrackInfoReady(item, metadata);
        }
    }

    /**
     * Hands a live stream's status to the screen. A status page that can't be read is recorded in
     * lastBadHtml, so it is not asked for again, and the info shows without it.
     */
    static class RemoteTrackInfoCallback extends AssetTrackInfoCallback
    {
        RemoteTrackInfoCallback(Audio156030 This, AudioItem item)
        {
            super(This, item);
        }

        @Override
        public void onTrackInfo(TrackMetadata metadata)
        {
            if (metadata == null)
            {
                // Recording the url makes isNewBadHtml false for it, so the next lookup shows the
                // info without asking again.
                This.lastBadHtml = item.url;
                metadata = TrackMetadata.empty();
            }
            super.onTrackInfo(metadata);
        }
    }

    /**
     * Closes the progress dialog when there is no track to look up.
     */
    static class NoItemCallback implements Runnable
    {
        final Audio156030 This;

        NoItemCallback(Audio156030 This)
        {
            this.This = This;
        }

        @Override
        public void run()
        {
            // removeDialog dismisses and discards dialog 3, so the next showDialog(3) builds a new
            // one.
            This.removeDialog(3);
        }
    }

    /**
     * Closes the progress dialog when a bundled sound can't be opened.
     */
    static class AssetFailureCallback extends NoItemCallback
    {
        /**
         * The item is accepted but not stored; the action is the same removal of dialog 3.
         */
        AssetFailureCallback(Audio156030 This, AudioItem item)
        {
            super(This);
        }
    }

}
