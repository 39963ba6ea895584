/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService as start-service intents,
 * while staying bound to that service to read its live state. onStart binds AudioService and
 * AudioCacheService and registers local receivers for playback, playlist-manager and ringtone
 * broadcasts; onStop undoes each of these, so references taken from the services are usable only
 * between the two calls. Loading and expanding happen in Audio500601_PlaylistManager, which
 * returns its result through a static loaded-playlist slot plus PLAYLIST_* broadcasts; this
 * activity adopts that list and pushes it into the service. Shuffle and repeat modes persist in a
 * named preferences store, the list position in the activity's own preferences, and track-info
 * dialog state in the instance bundle.
 */
package com.torbefen.fullalbum.offline;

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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbefen.fullalbum.offline.Playlist.RepeatMode;
import com.torbefen.fullalbum.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click, track-click and track-long-click listener, so onCreate
 * registers `this` on every control button and PlaylistAdapter receives `this` for its row
 * callbacks.
 */
public class Audio500601
        extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.OnTrackLongClickListener
{
    private static boolean sFirstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it with the fixed "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The keys of the modes in the getPrefs() store.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Both keys hold an enum constant's name(). getRepeatMode and getShuffleMode read that name
     * back with valueOf, so a stored name must still match a constant after any rename of the
     * enums.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Mirrors the text last passed to setTrackTitle, and is updated even when the title view is
     * missing. refreshPlayerUi and the state receiver compare it with the no_track string to
     * decide whether a service title may replace it. It survives recreation under the "StatusText"
     * bundle key.
     */
    private String statusText;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them and onPrepareDialog copies them
     * into dialog 2's views. They are saved in onSaveInstanceState, so a recreated screen can
     * redraw the open dialog without fetching metadata again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the track-info ScrollView. It is captured on save while the dialog is
     * showing, reapplied when the dialog is prepared, and reset to 0 for each new item in
     * showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata progress dialog 3 is fetching; non-null means a fetch is outstanding.
     * onCreate treats a restored non-null value as tracksFetched, which makes its playlist load
     * use a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. Cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * volatile makes a write from any thread visible to the UI thread that reads it in
     * onPrepareDialog. A live-stream url equal to this value skips the remote metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * The refresh action item, kept only while needRefresh leaves it in the options menu.
     * Expanding its action view is how loading progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the options menu existed. onCreateOptionsMenu replays
     * updateRefreshMenu once the refresh item has been found.
     */
    private boolean progressWhenReady;
    /**
     * playlistExpandable comes from Playlist.isExpandable on the track resources and selects the
     * manager load/expand path over building the list directly. needRefresh decides whether the
     * refresh item stays in the menu. Both survive recreation in the bundle.
     */
    private boolean needRefresh, playlistExpandable;

    /**
     * The list the adapter shows. It can be replaced by a loaded or expanded list. It is also
     * replaced by the service's own instance when both describe the same list, and the activity
     * and service then share one object.
     */
    private Playlist playlist;
    /**
     * Looked up again by refreshPlayerUi and cleared in onStop, so it refers to a live view only
     * between onStart and onStop.
     */
    private SeekBar seekBar;
    private View trackInfoView;

    /**
     * Together with pendingTrackIndex, records which ringtone action (1 ringtone, 2 notification,
     * 3 alarm) and which track are waiting on a permission answer. -1 means nothing is pending.
     * The result, dialog-cancel and settings-return paths each reset both fields.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request to play track 0 once both the list and the service exist. onCreate sets it false;
     * onServiceConnected and setupPlaylistAdapter clear it after they act on it.
     */
    private boolean pendingAutoPlay;
    private AudioCacheControl cacheControl;

    /**
     * String resource naming the audio source, used as the share-text fallback. It stays -1 until
     * onCreate fills it with the default title id.
     */
    int sourceResId = -1;
    /**
     * Lazily looked-up views. titleView is set back to null in playTrack and onStop.
     * refreshPlayerUi treats a null titleView as permission to overwrite the title with the
     * service's title, so clearing it lets the new track's title replace the old one.
     */
    private TextView currentTimeView, titleView, totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused Toast, so rapid mode changes replace the text instead of queueing separate
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text until applyThemeColors replaces it with a theme or palette
     * color. secondaryTint is the matching tint for the inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    /**
     * True from a bindService call until onStop. Together with serviceBound, it stops onStart from
     * binding twice. It also tells onStop that unbindService is needed even before
     * onServiceConnected has arrived.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context and options menus, all true here. Each gates both the menu
     * entry and the matching handler branch.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink toggle. The runnable shows currentTimeView when this is true and hides it
     * when false, then flips it.
     */
    private boolean titleVisible = false;
    private int toolbarColor;

    /**
     * The no-argument constructor binds to the Looper of the thread that creates the activity,
     * which is the main thread. Runnables posted here therefore run where dialogs may be touched,
     * which is what showTrackInfo and onPrepareDialog rely on.
     */
    private final Handler handler = new Handler();
    /**
     * Filled once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * The runnable given to BlinkController toggles the current-time view between visible and
     * invisible on each call. startTitleBlink starts it; the Paused handling and
     * onServiceConnected stop it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Skipped until setCurrentTimeText or a state update has looked up the time view.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or setupPlaylistAdapter consumes it, whichever first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. The binder is a ServiceBinder, and its serviceRef yields the
     * service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service is unwrapped through serviceRef.get(). Later code checks audioService
            // for null before use, so a null result does no harm.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls from the service's state before the two playlists are
            // reconciled.
            refreshPlayerUi();
            // ensure the blink is stopped when paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }
            // Reconciles the two lists. A service with no list or an empty list adopts ours. A
            // service already holding the same list hands us its instance, so position and state
            // are shared. A service playing a different list keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicesPlaylist = audioService.getPlaylist();
                if (servicesPlaylist == null || servicesPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Handing over a list always comes with startIndex 0 and auto-play off, the
                    // same pair that playTrack and the playlist receivers set.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicesPlaylist)) {
                    playlist = servicesPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicesPlaylist);
                    }
                }
                // Here auto-play runs without checking the service's state. setupPlaylistAdapter,
                // by contrast, fires only when the service is stopped or is paused on another
                // list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators read the persisted modes, not the service, so they always show the
            // stored preference.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    /**
     * On connect, the cache files are selected and merged, then a new CacheSyncTask starts. Each
     * connection starts its own task, and onStop cancels the latest one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Selects the shared "audio_cache.dat" store, then merges this screen's
            // "Audio500601_cache.dat" file. Both happen before the sync task reads any cache
            // state.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromFile("Audio500601_cache.dat");
            cacheTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads every field
            // through it.
            cacheTask.activity = Audio500601.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache control belongs to the cache service connection, so it is dropped with it.
            cacheControl = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * A self-rescheduling tick. Each run copies the service position into the seek bar and time
     * text, then posts itself one second later only while the service is playing, so ticking stops
     * on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // update again in one second
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's tags. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)"; a stream then adds a space and its url. Without a title
     * the url alone is used, and with neither the text is empty. The result is always wrapped in
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parenthesised details keep the order artist, album, year, joined by ", ", using
            // whichever of them are present. With artist absent and only album "B", the text is
            // "Song (B)".
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            // The url is appended only for streams, and only on the branch where a title was
            // found.
            if (item.isStream()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            text = item.url;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * permissionCode serves as both the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
     * the runtime-permission request code, so onRequestPermissionsResult can map the answer back
     * to a RingtoneManager type. The pending pair is stored first, because the dialog and result
     * callbacks read it later.
     */
    private void ensureStoragePermissionThenSet(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Already granted: the sound is applied immediately and the pending pair is cleared.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (permissionCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Rationale case, after an earlier denial: a confirm dialog explains first. OK
            // requests the permission using the pending code as the request code. Cancel, or
            // dismissing the dialog, clears the pending pair.
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog
                    (
                            message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio500601.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingPermissionCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                    );

        } else {
            // Otherwise the permission is requested directly. The answer arrives in
            // onRequestPermissionsResult under permissionCode, and the pending pair set above is
            // still in place for it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionCode);
        }
    }

    /**
     * Asks Audio500601_PlaylistManager to load the saved "Audio500601_playlist.json". age travels
     * as the MAX_AGE_MILLISECS extra: onCreate passes 0 after a restored track-info state and one
     * day otherwise, and onRestart passes one day. PlaylistManagerReceiver listens for the LOADED
     * and NOT_LOADED broadcasts.
     */
    private void requestPlaylistLoad(long age) {
        Intent intent = new Intent("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.action.LOAD",
                null, Audio500601.this, Audio500601_PlaylistManager.class);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME",
                "Audio500601_playlist.json");
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Clears the outstanding-fetch state at once, because the metadata listeners call it from task
     * callbacks. All dialog work is posted to the handler: progress dialog 3 is removed, the
     * trackInfo fields are filled and dialog 2 is shown, and onPrepareDialog then copies the
     * fields into views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // The empty marker is compared by reference with ==, so only that exact object
                    // counts as having no stream data.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after a blank
                        // line, using the platform line separator; otherwise the item title is
                        // used alone.
                        trackInfoTitle = shoutcastInfo.getTitle().length() > 0 ?
                                item.title + separator + separator + shoutcastInfo.getTitle() :
                                item.title;
                        // A nonzero status reads as online and zero as offline. The current and
                        // unique listener counts, the peak, the maximum and the bitrate then
                        // follow, each on its own line.
                        shoutcastText = getString(shoutcastInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(shoutcastInfo.currentListeners),
                                        Integer.valueOf(shoutcastInfo.uniqueListeners))
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(shoutcastInfo.peakListeners))
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(shoutcastInfo.maxListeners))
                                + separator
                                + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // The item's own tags, if it carries any; fields from an earlier item are
                    // cleared.
                    trackInfoArtist = item.artist != null ? item.artist : "";
                    trackInfoAlbum = item.album != null ? item.album : "";
                    trackInfoYear = item.year != null ? item.year : "";
                    trackInfoDescription = item.description;
                    // A new item always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track-info dialog built in onCreateDialog; its views are
                    // filled in onPrepareDialog.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Shuffle keeps the current icon and uses the accent tint. Sequential, and any other mode, set
     * the shuffle icon with the inactive tint. A missing indicator view makes this a no-op.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default: {
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // Shared tint step for the two cases that break out of the switch.
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a mode to both our list and the service's list, persists it and toasts. Turning
     * shuffle on reshuffles our list, but reshuffles the service list only when its tracks differ
     * from ours. A list shared with, or equal to, ours is therefore not shuffled a second time.
     * With no list of our own, the service list is always reshuffled.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !sp.hasSameTracks(playlist) : true) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so the new name is stored before getShuffleMode
                // next reads it.
                ed.commit();
            }
        }
        // A null or empty toastText suppresses the toast; the options-menu paths pass null.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Off shows the repeat icon in the inactive tint. One-track shows the repeat-one icon and
     * all-tracks the repeat icon, both ending in the accent tint. An unknown mode falls back to
     * the off appearance.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {

                case OFF:
                    repeatIndicator.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;

                case ONE_TRACK:
                    repeatIndicator.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter
                            (
                                    ThemeUtils.
                                            resolveColor(this, R.attr.colorPrimary)
                            );
                    color = accentColor;
                    break;

                default: {
                    repeatIndicator.
                            setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and our list, redraws the indicator and persists the choice
     * under REPEAT_MODE_KEY. Unlike shuffle, the service receives the mode through a setter rather
     * than through its list.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which, BUTTON_POSITIVE against
     * BUTTON_NEGATIVE. Back or an outside touch reaches cancelListener instead, and callers clear
     * their pending state there too.
     */
    private void showConfirmDialog
            (
                    String message,
                    DialogInterface.OnClickListener listener,
                    DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when forPlay is true and the
     * service is on our list, so a service playing another list still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean forPlay) {
        boolean showPause = forPlay && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the url is empty.
     */
    private boolean cachedFileExists(String url) {
        // Otherwise asks the service for the url's cache path and checks that the file exists on
        // disk.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachePath(url)).exists();
    }

    /**
     * A null url counts as not different, as does a url equal to lastBadHtml; in both cases
     * onPrepareDialog shows empty stream info instead of starting a fetch.
     */
    private boolean isDifferentFromLastHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes with the storage check once
     * the grant is there. dialogId carries the same 1, 2 or 3 ringtone kind.
     */
    private void requestWriteSettingsPermission(final int dialogId, final int trackIndex) {
        pendingPermissionCode = dialogId;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog
                (
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                        intent.setData(Uri.parse("package:com.torbefen.fullalbum.offline"));
                                        startActivityForResult(intent, 50);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. When the service list
     * equals our current list, only the playback state is copied. Otherwise the service list must
     * be the same as newPlaylist, or the method returns without touching the service. The
     * service's index is then carried over, checked against the service's current item, and
     * searched for by item and then by url when that check fails.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list sits at index 2 and its item there matches the
                    // service's current item, so index 2 is applied to the new list if valid
                    // there. If it does not match, the current item's position in the new list is
                    // used instead.
                    int ci = currentPlaylist.getCurrentIndex();
                    if (ci == -1 || !AudioItem.tracksMatch(currentPlaylist.getItem(ci),
                            audioService.getCurrentItem())) {
                        AudioItem ciItem = audioService.getCurrentItem();
                        if (ciItem != null) {
                            ci = newPlaylist.indexOf(ciItem);
                            if (ci == -1) {
                                ci = newPlaylist.indexOf(ciItem.url);
                            }
                        } else {
                            ci = -1;
                        }
                    }
                    // An index that is not valid for the new list, including -1 from a failed
                    // search, leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(ci)) {
                        newPlaylist.setCurrentIndex(ci);
                    }
                }
                // The new list takes over the service's playback state, so savePlaybackState and
                // the UI see what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list, so an idle service simply adopts the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * primaryColor -1 means no palette color. The accent then comes from the toolbar theme's text
     * color, and stays as it was when the theme defines no toolbar_theme. secondaryTint starts
     * equal to the accent and is replaced by the theme's inactive variant when a toolbar theme
     * exists. The tints then go to the transport controls, the time and title text, and the two
     * indicators.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeResId =
                    ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context styleResId = ThemeUtils.createThemedContext(this, toolbarThemeResId);
                accentColor = ThemeUtils.getTextColor(styleResId);
                primaryColor = accentColor;
            }
        } else {
            this.accentColor = primaryColor;
        }
        secondaryTint = accentColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themeStyle = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
            secondaryTint = ThemeUtils.getInactiveColor(themeStyle, accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index names an item,
     * the item is not a live stream, and for the ringtone type the device reports a phone radio.
     * Each failure ends in a long toast naming the problem. On success SetRingtoneService receives
     * the item, the playlist folder and the type. type must be one of the three RingtoneManager
     * types, or getRingtoneTypeName throws.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        CharSequence typeName = getRingtoneTypeName(type);
                        String message = getString
                                (
                                        R.string.unable_to_set_live_stream,
                                        typeName
                                );
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A device with no phone type cannot take a ringtone; notification and
                        // alarm sounds remain allowed.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra
                                    (
                                            "com.torbefen.fullalbum.offline.SetRingtoneService.AUDIO_ITEM",
                                            audioItem
                                    );
                            intent.putExtra
                                    (
                                            "com.torbefen.fullalbum.offline.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder
                                    );
                            intent.putExtra
                                    (
                                            "com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_TYPE",
                                            type
                                    );
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            CharSequence typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves our list to index, hands the list to the service and sends its play action with a
     * TRACK_INDEX extra through startService, so playback runs beyond the binding. The adapter
     * lookup only confirms that the index names a row. With no item, or no service, nothing is
     * sent and only our list's index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView lets refreshPlayerUi, here or after binding, replace the title
            // with the service's track title.
            titleView = null;
            // When not yet bound, binds using the play intent and lets onServiceConnected refresh
            // the UI; otherwise refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with no_track
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion in the playlist manager. A playlist built without track resources,
     * carrying the stored modes and this class's name, goes into the manager's static slot. The
     * intent names the four track resource arrays, the JSON file and SAVE_AFTER_EXPANDING. The
     * receiver hides the progress started here on PLAYLIST_EXPANDED and on an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio500601_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // Same id as the resource-built list in onCreate.
        builder.id = "Audio500601" +
                "/playlist_938385_647135_500601";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        final Playlist loadedPlaylist = builder.build();

        // The list goes through the static slot rather than the intent, and is placed there before
        // the service starts.
        Audio500601_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
        intent.putExtra
            (
                "com.torbefen.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio500601_track_files
            );
        intent.putExtra
            (
                "com.torbefen.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio500601_track_titles
            );
        intent.putExtra
            (
                "com.torbefen.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio500601_track_descriptions
            );
        intent.putExtra
            (
                "com.torbefen.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio500601_track_types
            );
        intent.putExtra
            (
                "com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME",
                "Audio500601_playlist.json"
            );
        intent.putExtra
            (
                "com.torbefen.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
            );
        startService(intent);
        // Shows the refresh progress now, or defers it until the refresh item exists.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the
     * RecyclerView keeps a single adapter. It then restores the saved scroll row and, once both a
     * list and a service exist, consumes any pending auto-play. Without a RecyclerView it does
     * nothing.
     */
    void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio500601));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row saved by savePlaybackState, or 0 when nothing
        // was saved.
        SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
        if (preference != null) {
            int listIndex = preference.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play fires only while the service is stopped, or is paused on a different
            // list, so it never interrupts playback that is already running. autoPlayTrack is
            // consumed even when it does not fire.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns early and leaves pendingAutoPlay as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named store rather than getPreferences, so the shuffle and repeat choices are shared with
     * any code that opens the same name. The list position, by contrast, stays in this activity's
     * own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.torbefen.fullalbum.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when nothing was saved. The list, service and
     * OFF fallbacks apply only when no preferences object comes back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(
                preferences.
                    getString(REPEAT_MODE_KEY,
                        RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default stored name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = ShuffleMode.valueOf
                (
                    preferences.getString
                        (
                            PLAYLIST_MODE_KEY,
                            ShuffleMode.SEQUENTIAL.name()
                        )
                );
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the first fully visible row to the activity's private preferences, or 0 when
     * findFirstCompletelyVisibleItemPosition reports -1 for no such row. It also writes our list's
     * playback state name and current index. Runs from onPause and before a manual refresh.
     * Without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preference = getPreferences(Context.MODE_PRIVATE);
            if (preference != null) {
                SharedPreferences.Editor edit = preference.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's list is the same as ours by Playlist.isSameAs, whether or not it is
     * playing. Most UI updates are gated on it, so another screen's playback does not drive this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so the result there
        // is always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // rules it out.
        return telephonyManager != null ?
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE :
                true;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before onCreateOptionsMenu has
     * found the item, the request is kept in progressWhenReady and replayed there.
     */
    void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always clears the deferred request, so a later menu build does not show stale progress.
        progressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. On our list: the seek bar is enabled with its
     * max set to the duration, the title comes from the service when ours is missing or is the
     * no-track text, position and total are written (-1 shows 0:00), the one-second updater starts
     * while playing, and play/pause follow isPlaying. Otherwise everything resets to 0:00 and
     * no_track, the time blinks and all rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration is the seek bar's range, so positions from getPosition and from
                    // POSITION_CHANGED broadcasts map onto it directly.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);

                    int duration = audioService.getDuration();
                    String durText = "0:00";
                    if (duration != -1) {
                        durText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durText);

                    // update again in one second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each refresh. Only user drags seek, and only while
                // the service is still on our list at drag time; the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The blink draws attention to the idle 0:00 display.
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list travels through the manager's static slot, not the intent, and is placed there
     * before the service starts. The result comes back as a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent
            (
                "com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.action.SAVE",
                null,
                Audio500601.this,
                Audio500601_PlaylistManager.class
            );
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME",
                "Audio500601_playlist.json");
        Audio500601_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    void startTitleBlink() {
        // Needs currentTimeView to be looked up already. The view is shown at start, so the blink
        // begins from a visible state.
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reconciles the cache state of every playlist item with the cache's usability, connectivity and
     * playback state. It returns whether anything changed, so rows are redrawn only when needed.
     * activity must be assigned before execute. Cancellation is checked before each item, so
     * cancelling in onStop stops the loop at the next item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio500601 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The first result decides whether cached files are honoured; the second decides
                // whether queued items may start downloading.
                boolean wifi = ConnectivityUtils.canUseCache();
                boolean online = ConnectivityUtils.isAvailable();
                if (activity.audioService != null) {
                    // sameList decides whether any row can be the playing track. On another list
                    // the comparison is made against AudioItem.empty().
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = sameList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean itemIsCurrentTrack = item.matches(currentTrack);
                            // Untracked urls skip the cache checks, but can still receive the
                            // current-track label below.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                // A downloaded item stays marked only while the cache can be used
                                // and its cached file exists.
                                if (cacheItem.downloaded) {
                                    if (!(wifi && activity.cachedFileExists(url))) {
                                        activity.audioCacheService.setInProgress(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state not yet flagged as downloaded goes to
                                    // setInProgress(url, true) when its file is usable, or is
                                    // reset to NONE otherwise. Both outcomes count as a change.
                                    if (wifi && activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setInProgress(url, true);
                                    } else {
                                        activity.audioCacheService.setItem(
                                                url, CacheItem.CacheItemState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // A queued item starts downloading only when the device is online,
                                // the item can be cached and it is not a live stream. A PLAYING or
                                // STREAMING label left on a row that is no longer the service's
                                // current track is set to STOPPED.
                                if (online && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.canCache() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING ||
                                        state == CacheItem.CacheItemState.STREAMING) &&
                                        (!sameList || !itemIsCurrentTrack))
                                {
                                    activity.audioCacheService.setItem(
                                            url, CacheItem.CacheItemState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current row's label follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // unchanged.
                            if (sameList && itemIsCurrentTrack) {
                                CacheItem.CacheItemState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // continue moves to the next item without marking a
                                        // change.
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.audioCacheService.setItem(url, newState);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // With no service bound, only the cache and file checks run. Playback labels
                    // are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (wifi && activity.cachedFileExists(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInProgress(url, false);
                                } else {
                                    if (cacheItem.state !=
                                            CacheItem.CacheItemState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setInProgress(url, true);
                                    } else {
                                        activity.audioCacheService.setItem(
                                                url, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for the untyped AsyncTask; true means at least one cache label changed.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean dirty = (Boolean) obj;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the service's local broadcasts only while the service plays our list, so events
     * from another list leave this screen unchanged.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.torbefen.fullalbum.offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.STATE");
                // The STATE extra holds a PlaybackState name; valueOf throws for a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause and the blinking time at 0:00 under the service's
                    // title before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes everything, which also starts the one-second position
                    // updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused stops the blink to freeze the display. The updater stops by itself
                    // because isPlaying is now false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                        break;

                    // Stopped resets the position to 0:00 and blanks a real title; the no_track
                    // text is kept as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the per-row playing markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torbefen.fullalbum.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.
                            getIntExtra("com.torbefen.fullalbum.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torbefen.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.torbefen.fullalbum.offline.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. While stopped, a real title already shown is blanked
                // rather than replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped  &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.torbefen.fullalbum.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.torbefen.fullalbum.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Adopts the lists the manager produces. LOADED and EXPANDED replace our list, reapply the
     * stored modes, and sync the service and the adapter. NOT_LOADED triggers an expansion. An
     * ERROR carrying ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Measured before the swap: the service counts as on our list when it has no list
                // or the same one. Only then is the new list handed to it afterwards.
                boolean playingCurrentListBefore = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio500601_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list's own modes are replaced by the persisted ones.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved straight back, whereas the expansion request carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playingCurrentListBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // ensure the blink is stopped when paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingCurrentListBefore = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio500601_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingCurrentListBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the progress never stays up after an
                // expansion result.
                hideRefreshProgress();
            } else if ("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra(
                        "com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // The STATUS extra holds a PlaylistStatus name; valueOf throws for an unknown
                    // one.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored; any other index starts playback there.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                contextMenu.
                    setHeaderTitle(title);
                contextMenu.
                    add(6,
                            index,
                            0,
                            R.string.audio_context_menu_track_info);
            } else {
                // Without an item only the generic title is shown, but the sound and share entries
                // are still added.
                contextMenu.
                    setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.
                    add(1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.
                    add(2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.
                    add(3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.
                    add(4,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500601_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If the grant is there, the storage check resumes for the
        // pending action; if not, the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermissionThenSet(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands our list to the service and sends its play action
     * at our current index, or 0 without a list. Prev and next go to the service when it is on our
     * list; otherwise they only move our list's selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, starting from the stored preference.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            Intent intent;
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.source.isLiveStream();
                            pendingTrackInfoItem = item;
                            // Showing progress dialog 3 runs onPrepareDialog, which starts the
                            // metadata fetch for pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings grant, the settings screen is requested
                        // first, and the storage permission follows on return.
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        String message;
                        int errorMessageId;
                        intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                // The item's now-playing text is sent as plain text through an
                                // ACTION_SEND activity, with the source name as the fallback text.
                                message = buildNowPlayingText(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AudioSourceUtil.getName(this, sourceResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 14:
                // Plays the chosen track, exactly as a row click does.
                case 15:
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pauses only when the row is the service's current track on our list; any
                    // other row falls through.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (same && playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    // Stops only when the row is the service's current track on our list, the same
                    // test as the pause entry.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (same && playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 18:
                    // Restart from zero. The service's current track on our list seeks to 0 and
                    // has its stored cache progress reset. Any other row only has its cache
                    // progress reset, which needs the bound cache service. The rows are redrawn
                    // after either.
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist = false;
                        boolean same = playlist.isSameAs(audioService.getPlaylist());
                        if (same && playlist.isCurrentTrack(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            updatePlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            updatePlaylist = true;
                        }
                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes the cached file through the bound cache service, or with a DELETE
                    // intent to AudioCacheService when not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.url);
                            } else {
                                intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it the entry
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                            return true;
                        }
                    }
                    break;

                case 12:
                    // Download without playing, allowed only for cacheable items that are not live
                    // streams. The unbound path sends AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.canCache()) {
                            if (!item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.url);
                                } else {
                                    intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", item.url);
                                    intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                case 11:
                    // Download, then play. A PendingIntent is built for AudioService's play action
                    // on this track and playlist id, carrying a second PendingIntent that loads
                    // the saved playlist. It is passed along with the download request, through
                    // the bound service or as AUTOPLAY_INTENT on an unbound DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.canCache()) {
                            if (!item.source.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.nextCode.
                                int requestCode = RequestCodes.nextCode();
                                Playlist playlist = this.playlist;
                                String title = item.title;
                                Intent i = new Intent("com.torbefen.fullalbum.offline.audio.action.PLAY", null,
                                        this, AudioService.class);
                                i.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", itemId);
                                i.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    i.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                i.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio500601_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    i.putExtra("com.torbefen.fullalbum.offline.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio500601_PlaylistManager.createLoadIntent
                                    (
                                        this,
                                        "Audio500601_playlist.json"
                                    );
                                PendingIntent loadPendingIntent = PendingIntent.getService
                                    (
                                        this,
                                        RequestCodes.nextCode(),
                                        loadIntent,
                                        0
                                    );
                                i.putExtra
                                    (
                                        "com.torbefen.fullalbum.offline.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent
                                    );
                                PendingIntent pintent =
                                    PendingIntent.getService(
                                        this, requestCode, i, 0);
                                // A null PendingIntent aborts with a long toast.
                                if (pintent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.url, false, true, pintent);
                                    } else {
                                        intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", item.url);
                                        intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", true);
                                        intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY_INTENT",
                                                pintent);
                                        startService(intent);
                                    }
                                } else {
                                    String cantStartText = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, cantStartText, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio500601_activity_title);

        final ViewStub musicControlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorView =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setOnClickListener(this);
        }

        ImageButton repeatIndicatorView =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceResId == -1) {
            sourceResId = AudioSourceUtil.getDefaultTitleId(this);
        }

        boolean tracksFetched = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch makes the playlist load below use a maximum age of 0.
            tracksFetched = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read on the first creation only, so a recreated screen does not play the track again.
        if (intent != null && savedInstanceState == null) {
            // Read on first creation only. The existing comment covers why.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Auto-play of track 0 is not requested at creation.
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list.
        boolean somethingInProgress =
                Audio500601_PlaylistManager.isLoadingOrExpanding(this);

        if (!somethingInProgress) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio500601_track_types,
                    R.array.Audio500601_track_files
                );

            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 when a track-info fetch or dialog was restored, and
                // otherwise 86,400,000 ms, one day.
                long age = tracksFetched || showingTrackInfo ? 0L : 86400000L;
                requestPlaylistLoad(age);
            } else {
                // A list that is not expandable is built at once from the four resource arrays,
                // carries the stored modes, and is shown immediately.
                Playlist.PlaylistBuilder builder
                                = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio500601/playlist_938385_647135_500601";

                Playlist.PlaylistBuilder resourceBuilder = builder
                    .withResources
                    (
                        this,
                        R.array.Audio500601_track_files,
                        R.array.Audio500601_track_titles,
                        R.array.Audio500601_track_descriptions,
                        R.array.Audio500601_track_types
                    );
                resourceBuilder.source              = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode         = getShuffleMode();
                resourceBuilder.repeatMode          = getRepeatMode();
                resourceBuilder.playlistId     = getClass().getName();
                playlist                            = resourceBuilder.build();

                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio500601_track_types,
                        R.array.Audio500601_track_files
                    );
                // Recomputed only on first creation; a recreated screen keeps the restored value.
                needRefresh = playlistExpandable;
            }

            // An expansion in flight shows the refresh progress again.
            if (Audio500601_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies a palette color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater =
                        LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                        }).
                        create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only when a task exists; otherwise cancelling just dismisses the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Stops a running metadata fetch so it cannot post results to a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id != R.id.goto_current_track) {
            if (id != R.id.refresh) {
                if (id != R.id.share) {
                    if (id != R.id.stop) {
                        if (id == R.id.shuffle_mode_off) {
                            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                        } else if (id == R.id.shuffle_mode_on) {
                            setShuffleMode(ShuffleMode.SHUFFLE, null);
                        } else {
                        if (id == R.id.repeat_mode_off) {
                            if (playlist != null) {
                                setRepeatMode(RepeatMode.OFF, null);
                                handled = true;
                            }
                        } else if (id == R.id.repeat_mode_single) {
                            if (playlist != null) {
                                setRepeatMode(RepeatMode.ONE_TRACK, null);
                                handled = true;
                            }
                        } else if (id != R.id.repeat_mode_all) {
                        } else {
                            if (playlist != null) {
                                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                                handled = true;
                            }
                        }
                        }
                    } else {
                        // Stop counts as handled even without a service.
                        handled = true;
                        Intent intent;
                        if (audioService != null) {
                            intent =
                                new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } else {
                    // The share text comes from the service's track when it has one, with a stream
                    // url added. Failing that it comes from our list's current item, and finally
                    // from the source name.
                    handled = true;
                    Intent sharingIntent;
                    String message;
                    boolean prepared = false;
                    String listeningText = "";

                    if (audioService != null && audioService.hasTrack()) {
                        message = audioService.getTrackTitle();
                        prepared = message != null && message.length() > 0;
                        if (prepared) {
                            if (!message.equals(getString(R.string.no_track))) {
                                listeningText =
                                        getString(R.string.listening_to, message);
                            }
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isStream()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (listeningText.length() == 0) {
                        listeningText = getString(R.string.listening_to,
                                AudioSourceUtil.getName(this, sourceResId));
                    }

                    sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    startActivity(sharingIntent);
                }
            } else {
                // Refresh saves the scroll position first, then re-expands the list.
                handled = true;
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and playback state even when the screen does not
        // return.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream uses RemoteMetadataTask through Audio500601TrackListener,
                    // unless isDifferentFromLastHtml rules the url out; then empty stream info is
                    // shown at once.
                    if (item.source.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.url)) {
                            RemoteMetadataListener listener = new Audio500601TrackListener(this, item);
                            RemoteMetadataTask remoteMetadataTask =
                                    new RemoteMetadataTask(listener);
                            metadataTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    MetadataListener listener =
                            new MetadataListener() {
                        @Override
                        public final void onMetadata(TrackMetadata result) {
                            // The tags travel on a copy of the item, which showTrackInfo shows.
                            AudioItem shown = item;
                            if (result != null) {
                                shown = new AudioItem(item.url, item.title, item.description, item.source);
                                shown.artist = result.artist;
                                shown.album = result.album;
                                shown.year = result.year;
                            }
                            showTrackInfo(shown, ShoutcastInfo.empty());
                        }
                    };

                    // A local item opens its asset, under the playlist folder when one is set. For
                    // example, folder "tracks" and url "a.mp3" open "tracks/a.mp3", while an empty
                    // folder opens "a.mp3".
                    if (item.isLocal()) {
                        LocalMetadataTask localMetadataTask =
                                new LocalMetadataTask(listener);
                        metadataTask = localMetadataTask;
                        try {
                            String uri = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + item.url;
                            }
                            localMetadataTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(uri)
                            });
                            return;
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // An item that is neither local nor live has its tags fetched from its url.
                    StreamMetadataTask streamMetadataTask =
                            new StreamMetadataTask(listener);
                    metadataTask = streamMetadataTask;
                    streamMetadataTask.execute(new String[]{item.url});
                    return;
                }
                // No pending item means there is nothing to fetch, so the progress dialog is
                // removed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty title is shown as the track_has_no_title text.
                String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title);
                titleTextView.setText(titleText);
            }

            TextView yearText;

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            // yearText is reused for each section's text view in turn: artist, album, year, stream
            // stats, then description.
            yearText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoArtist);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoAlbum);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoShoutcast);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoDescription);
                    yearText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById
                            (R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied after layout by posting to the ScrollView.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleInSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleInSubMenu != null) {
            SubMenu shuffleSubMenu = shuffleInSubMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatInSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatInSubMenu != null) {
            SubMenu repeatSubMenu = repeatInSubMenu.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone kinds passed by
        // ensureStoragePermissionThenSet. A grant applies the pending track; an empty or denied
        // result does nothing. The pending pair is cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable lists. When the screen returns, an EXPANDED status triggers a fresh
        // expansion and a SAVED status a load that accepts data up to one day old.
        boolean expandOrSave = playlistExpandable;
        if (expandOrSave) {
            AdManager.refresh();
            PlaylistStatus status = Audio500601_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change for the retainingConfig flag, which onPause clears.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.
                putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the track-info dialog is showing; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int y = scrollView.getScrollY();
                    trackInfoScrollY = y;
                    savedInstanceState.putInt("TrackInfoScrollY", y);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent
                (
                        "com.torbefen.fullalbum.offline.audio.action.START",
                        null,
                        Audio500601.this,
                        AudioService.class
                );
            intent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // A new connection on each start starts a new CacheSyncTask through cacheConnection.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbefen.fullalbum.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.torbefen.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torbefen.fullalbum.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.torbefen.fullalbum.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.torbefen.fullalbum.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torbefen.fullalbum.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state before any broadcast arrives.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio500601_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is needed even while a bind is only in progress, because bindService has
        // already been called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again after restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int dominantSwatchRgb, int vibrantSwatchRgb) {
        if (dominantSwatchRgb != -1) {
            this.toolbarColor = dominantSwatchRgb;

            LinearLayout musicControlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor
                        (
                                this.toolbarColor
                        );
            }
        }
        applyThemeColors(vibrantSwatchRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must supply the recycler, controls stub and ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
