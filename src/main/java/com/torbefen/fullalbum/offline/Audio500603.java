/*
 * Shows a list of audio tracks, controls playback through a bound AudioService, and keeps each
 * track's download state in line with a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers. onStop saves an expandable playlist unless a save is
 * already running, cancels the cache sync task, unbinds the services and unregisters the
 * receivers. The shared playlist field is either built straight from resource arrays or loaded and
 * expanded by Audio500603_PlaylistManager, whose broadcasts replace it and push it into the
 * service. Player broadcasts and a one-second progress runnable keep the seek bar, times, title
 * and play/pause buttons current, while shuffle and repeat modes are stored in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and the PlaylistAdapter calls
 * back into it for row taps and for building row context menus. Most handlers check audioService,
 * cacheService and playlist for null first, because any of them can be unset until its service
 * connects or its playlist broadcast arrives.
 */
public class Audio500603 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

    private static boolean firstStart = true;

    /**
     * Used as builder.id both for the playlist built from resources in onCreate and for the
     * placeholder handed to the manager in expandPlaylist, so both lists carry the same id.
     */
    private static final String PLAYLIST_KEY = "Audio500603/playlist_938385_647135_500603";

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AudioSourceUtil, and the share actions use
     * it as fallback text when no track text is available.
     */
    int defaultTitleId = -1;
    private int toolbarColor;
    /**
     * This field and permissionItemIndex remember the pending sound request (group 1, 2 or 3) and
     * its playlist position while the permission dialogs or the system settings screen are open.
     * -1 in both means nothing is pending, and every outcome path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Mirrors whatever setTrackTitle last showed. It survives recreation through the saved state,
     * and it is compared with the no_track string to decide whether the title may be overwritten
     * or cleared.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Defaults apply until applyToolbarTheme runs at the end of onCreate. iconColor tints the
     * active controls, and indicatorColor tints shuffle and repeat when they are off.
     */
    private int iconColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService so that a second onStart does not bind again while
     * a connection is still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both adding its entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected; shareActionShown decides whether the share item is pinned to the
     * toolbar or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Visibility phase for the blinking current-time view; the blinker runnable flips it on each
     * run.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created when the activity is constructed; used to post dialog work for later instead of
     * running it inside the current callback.
     */
    private final Handler handler = new Handler();

    private boolean retainingConfig;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation once the item is inflated.
     */
    private boolean progressWhenReady;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Both values are consumed once, either when the player service connects or when refreshList
     * runs with a service available, and are then cleared.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Whether the track resources need the PlaylistManager to expand them. It decides between
     * loading and building in onCreate, and between saving and reloading in onStop and onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Adopts the bound player, reconciles its playlist with the one shown here, runs any pending
     * auto-play, and brings the controls and indicators up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackControls();
            // If the service is paused on this same playlist, the blinking time display is
            // restarted so the paused state shows after a recreation.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // An empty service gets this playlist. A service already holding the same list keeps
            // its own instance, and the adapter is switched to that instance so the row highlights
            // follow the service's current index. Any other service playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the intent wins over a general pending start at track 0,
                // and both flags are cleared so auto-play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are read from preferences after connecting, because before that the
            // activity may have drawn them without a service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it selects its file, merges this activity's cache file into
     * it, and starts a CacheSyncTask that reconciles the playlist's cache states in the
     * background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The file is selected before the merge, and the sync task is created after both steps
            // so that it reads the merged state.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromFile("Audio500603_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio500603.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost cache connection also drops the cache control.
            cacheServiceBound = false;
            cacheControl = null;
        }
    };

    /**
     * Turns player broadcasts into UI updates. All of them are ignored unless the service
     * currently holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.torbefen.fullalbum.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.STATE");
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for an unknown name and for a missing (null) one.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // Preparing shows the service's title, shows the pause button, stops the blink
                    // and rewinds the progress display to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlaybackButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title, unless the title already reads no_track, which is
                    // left showing.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlaybackButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackControls();
                        updatePlaybackButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so the per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.torbefen.fullalbum.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as audioService.getPosition and is
                    // formatted with TimeFormatter for the current-time label.
                    int position = intent.getIntExtra("com.torbefen.fullalbum.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torbefen.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is replaced by "" while
                // the service is stopped and the title is not already no_track, which keeps a
                // stopped player's title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.torbefen.fullalbum.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title area; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.torbefen.fullalbum.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from Audio500603_PlaylistManager: a loaded or expanded list replaces the
     * shared playlist, a missing saved list triggers an expansion, and expansion errors stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the list shown until now. It is true when the service has no list or
                // is already on that same list.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The current modes are read first and copied onto the loaded list, so the list
                // that was read in keeps the user's stored shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio500603_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded list is saved back here. An expanded list is saved by the
                    // manager itself, because the EXPAND request carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the tracks are expanded from the resource
                // arrays instead, and that answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio500603_PlaylistManager.getLastPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when getLastPlaylist returned null, so a failed hand-off
                // does not leave it running.
                stopRefreshAnimation();
            } else if ("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs UI work, because only expansion starts the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drives the paused-state blink of the current-time view; the instance initializer below
     * creates it before any constructor body runs.
     */
    private BlinkController titleBlinker = null;

    {
        titleBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // titleBlinkOn starts false, so the first run hides the view and sets the
                    // flag, and the second shows it again. stopTitleBlink forces the view visible
                    // without resetting the flag.
                    currentTimeView.setVisibility(titleBlinkOn ?
                            View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
    }

    /**
     * While the service is playing, this runnable reschedules itself every 1000 ms on the seek
     * bar. The chain ends once the service stops playing, or when seekBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position, and the label then reads 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * State for the track-info flow. pendingTrackItem is the item whose metadata is being fetched
     * (dialog 3), and the trackInfo* strings fill dialog 2. All of them are written to and read
     * back from the saved instance state.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds a URL whose stream lookup returned bad HTML; hasNewHtml skips a new lookup for it.
     * Declared volatile so that a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Asks the PlaylistManager to load the saved playlist file. maxAge is passed in milliseconds,
     * and the result arrives as the LOADED or NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.action.LOAD",
                null, this, Audio500603_PlaylistManager.class);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", "Audio500603_playlist.json");
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds share text. With a title, the present parts are added in brackets in the order album,
     * artist, year: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * Streams also get their URL. Without a title, the URL alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Background pass over the playlist that brings each tracked URL's cache entry in line with
     * the files on disk, the network state and the player's current track. It returns Boolean true
     * when it changed anything.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio500603 activity;

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Playlist listToSync = activity.playlist;
            AudioCacheService service = activity.cacheService;
            boolean hadChange = false;
            if (listToSync != null && activity.cacheService != null) {
                // allowDownload decides whether downloaded files may count as present, and
                // allowStreaming decides whether queued downloads may be started.
                boolean allowDownload = ConnectivityUtils.canUseCache();
                boolean allowStreaming = ConnectivityUtils.isAvailable();
                if (activity.audioService != null) {
                    // displayItem is the service's current item only when the service holds this
                    // playlist. Otherwise an empty item is used, which keeps isCurrent false for
                    // every row.
                    boolean isSameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem displayItem = isSameAs ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size && !isCancelled(); ++pos) {
                        AudioItem current = activity.playlist.getItem(pos);
                        if (current != null) {
                            String url = current.url;
                            boolean isCurrent = current.matches(displayItem);
                            // Untracked URLs skip the cache fixes, though the current-track block
                            // below still runs for them.
                            if (service.isTracked(url)) {
                                CacheItem item = service.getCacheItem(url);
                                CacheItem.CacheItemState state;
                                // A downloaded entry whose file is gone, or whose cache can no
                                // longer be used, is marked as not downloaded.
                                if (item.downloaded) {
                                    if (!(allowDownload && activity.cachedFileExists(url))) {
                                        activity.cacheService.setInProgress(url, false);
                                        hadChange = true;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (allowDownload && activity.cachedFileExists(url)) {
                                        activity.cacheService.setInProgress(url, true);
                                    } else {
                                        service.setItem(url, CacheItem.CacheItemState.NONE);
                                    }
                                    hadChange = true;
                                }
                                state = item.state;
                                // A queued entry starts downloading only when streaming is
                                // allowed, the item can be cached and it is not a live stream.
                                if (allowStreaming && state == CacheItem.CacheItemState.QUEUED) {
                                    AudioItem currItem = current;
                                    if (currItem.canCache() && !currItem.source.isLiveStream()) {
                                        activity.cacheService.startDownload(current.url);
                                    }
                                } else if (state == CacheItem.CacheItemState.PLAYING ||
                                        state == CacheItem.CacheItemState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!isSameAs || !isCurrent) {
                                        service.setItem(url, CacheItem.CacheItemState.STOPPED);
                                        hadChange = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused; a stopped player leaves the mark
                            // unchanged.
                            if (isSameAs && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItem(url,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItem(url,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    hadChange = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItem(url,
                                            CacheItem.CacheItemState.PAUSED);
                                    hadChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded-file checks run; here isCached
                    // just records that an entry was changed.
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size && !isCancelled(); ++pos) {
                        AudioItem current = activity.playlist.getItem(pos);
                        if (current != null) {
                            String url = current.url;
                            if (service.isTracked(url)) {
                                boolean isCached = false;
                                CacheItem item = service.getCacheItem(url);
                                if (item.downloaded) {
                                    if (!(allowDownload && activity.cachedFileExists(url))) {
                                        activity.cacheService.setInProgress(url, false);
                                        isCached = true;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (allowDownload && activity.cachedFileExists(url)) {
                                        activity.cacheService.setInProgress(url, true);
                                    } else {
                                        service.setItem(url, CacheItem.CacheItemState.NONE);
                                    }
                                    isCached = true;
                                }
                                if (isCached) {
                                    hadChange = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so that the raw AsyncTask can pass it to onPostExecute as an Object.
            return new Boolean(hadChange);
        }

        @Override
        protected final void onPostExecute(Object objectArg) {
            Boolean hasChanged = (Boolean) objectArg;
            // A cancelled task, such as one cancelled by onStop, leaves the list alone; otherwise
            // every row is redrawn only when at least one entry changed.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static String getEventName() {
        // Returns "audio_event"; the call sites ignore the result.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500603_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one used by requestSettingsPermission for the system
        // write-settings screen. If the permission is now granted, the stored request continues;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    handleSoundPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist; PLAYER_TYPE is sent as 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
               if (audioService != null) {
                   Intent intent = new Intent(audioService.getStopAction(),
                           null, this, audioService.getClass());
                   startService(intent);
               }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track. Otherwise
                // only the local playlist index moves and the rows redraw, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The advance is marked MANUAL, so it counts as a user step rather than an
                    // automatic end-of-track move.
                    playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Each track entry is added with the playlist position as its item id and the action as
        // its group id. Cases that only break still reach the final return true, so the event
        // counts as handled.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1, 2 and 3 set the track as ringtone, notification sound or alarm sound.
                // Without WRITE_SETTINGS, the user is first sent to the system screen, and the
                // request resumes in onActivityResult.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                }
                // Share sends formatTrackText of the chosen row as plain text and falls back to
                // the default title name when the text comes out empty.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = formatTrackText(item);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            AudioSourceUtil.getName(this, defaultTitleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 6: {
                    // Stores the item and opens the progress dialog; onPrepareDialog for id 3
                    // starts the actual metadata fetch.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.source.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Group 11 downloads the track and also hands over a PLAY intent for that
                        // position, so the cache service can start playback. Live streams and
                        // items that cannot be cached are ignored.
                        if (item != null && item.canCache() && !item.source.isLiveStream()) {
                            Intent intent;
                            int requestCode = RequestCodes.nextCode();
                            Playlist list = playlist;
                            String trackTitle = item.title;

                            // The play intent names this playlist's id and the manager's
                            // preferences name, and it carries its own PendingIntent to reload the
                            // playlist file.
                            Intent playIntent = new Intent(
                                    "com.torbefen.fullalbum.offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                playIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_ID",
                                        list.id);
                            }
                            playIntent.putExtra(
                                    "com.torbefen.fullalbum.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio500603_PlaylistManager.getPrefsName());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.torbefen.fullalbum.offline.extra.TITLE",
                                        trackTitle);
                            }
                            intent = Audio500603_PlaylistManager.createLoadIntent(this,
                                    "Audio500603_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.nextCode(). Android matches PendingIntents by intent and
                            // request code while ignoring extras, so with flags 0 a shared code
                            // would hand back an earlier intent with its old extras.
                            playIntent.putExtra(
                                    "com.torbefen.fullalbum.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextCode(),
                                            intent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the request goes straight to it.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent to the service.
                                if (cacheService != null) {
                                    cacheService.download(item.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI",
                                            item.url);
                                    intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Group 12 downloads without any auto-play, and only for cacheable tracks that are
                // not live streams.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.canCache() && !item.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.url);
                                } else {
                                    Intent intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", item.url);
                                    intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Group 13 cancels a download and needs the bound cache service, since no
                    // intent fallback exists for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                            return true;
                        }
                    }
                    break;
                }
                case 14: {
                    // fall through
                }
                // Groups 14 and 15 both play the track at the chosen position.
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Group 16 pauses only when the chosen row is the current track of the service's
                // playlist; for any other row it does nothing.
                case 16: {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(position)) {
                            Intent intent;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(position)) {
                            Intent intent;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Group 18 rewinds to 0. For the service's current track it seeks the player and
                // clears the saved cache progress; for any other track only the cache progress is
                // reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, through the bound service or otherwise through
                // a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item.url);
                            } else {
                                Intent intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio500603_activity_title);

        // The controls stub is inflated before the buttons are looked up, because play, pause and
        // the other controls live in the inflated layout. An inflated id of -1 (View.NO_ID) keeps
        // the layout's own id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            final View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, because a value other than -1 is kept.
        if (defaultTitleId == -1) {
            defaultTitleId = AudioSourceUtil.getDefaultTitleId(this);
        }
        // wasInfo is true when a track info dialog was showing or being fetched before recreation;
        // it forces the playlist load below to use a max age of 0.
        boolean wasInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" as spelled there.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) wasInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read on the first creation only, so a recreated screen does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is loaded asynchronously
        // and any other one is built here at once from the four resource arrays. If a load is
        // running, the result will come as a broadcast, and only the refresh flags and animation
        // are restored.
        if (!Audio500603_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio500603_track_types,
                    R.array.Audio500603_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 86400000 ms is 24 hours; 0 is passed when a track info dialog was
                // involved.
                long maxAge = showingTrackInfo || wasInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY;
                builder = builder.withResources(this, R.array.Audio500603_track_files,
                            R.array.Audio500603_track_titles,
                            R.array.Audio500603_track_descriptions, R.array.Audio500603_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio500603_track_types,
                        R.array.Audio500603_track_files);
                // Set only on the first creation; a recreated activity keeps the restored
                // needRefreshAction.
                needRefreshAction = playlistExpandable;
            }
            if (Audio500603_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take colours from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real text colour later.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 is the progress dialog for fetching
     * it. Both are filled or started in onPrepareDialog. Closing dialog 2 by OK or by cancel
     * clears showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, drops the pending item
                        // and removes dialog 3 so it is created afresh next time; if no task is
                        // set, nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A start that was deferred
        // while the item did not yet exist is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running is cancelled so it does not report back to this destroyed
        // activity; the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // When result is false, the item is passed to the superclass, and the superclass's true
        // becomes the answer. The shuffle items and repeat items without a playlist go down this
        // path after being handled.
        boolean result = true;
        switch (itemId) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // Scroll position and playback state are saved before the expansion replaces the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                // Share text comes from the service's title (unless it is no_track) plus the URL
                // for streams. Without a service track, it comes from the playlist's current item,
                // and the default title name is the last fallback.
                String extraText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = formatTrackText(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to,
                            AudioSourceUtil.getName(this, defaultTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(sendIntent);
                break;
            }
            case R.id.goto_current_track: {
                // Only reports that there is no current track; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                result = false;
            }
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves on every pause, so the scroll position and current index survive even if the
        // process is then killed.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills the title, which falls back to track_has_no_title. Artist, album, year,
        // stream info and description each have a heading, line and text that are shown only when
        // that value is non-empty and hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                View line;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restored scroll offset is posted so it is applied after the
                            // dialog has laid out its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the metadata fetch for pendingTrackItem. A live stream uses
            // RemoteMetadataTask, a local asset uses LocalMetadataTask on its file descriptor, and
            // any other URL uses StreamMetadataTask. Each fetch ends in dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Skip the stream lookup for a URL that already returned bad HTML
                    if (hasNewHtml(item.url)) {
                        RemoteMetadataListener shoutcastListener = new Audio500603TrackListener(this, item);
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(shoutcastListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                        return;
                    }
                    // For a stream URL that already returned bad HTML, no lookup runs and the
                    // dialog opens with empty stream info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                final Runnable runOnError = new Runnable() {
                    @Override
                    public void run() {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };
                // A null result falls back to showTrackInfo with empty info. Otherwise the
                // metadata fills the fields, with the item's own title used when the metadata has
                // none and the item's description always used.
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadata(TrackMetadata trackInfoItem) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (trackInfoItem == null) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }
                        removeDialog(3);
                        trackInfoTitle = trackInfoItem.title != null && trackInfoItem.title.length() > 0 ?
                                trackInfoItem.title : item.title;
                        trackInfoAlbum = trackInfoItem.album;
                        trackInfoArtist = trackInfoItem.artist;
                        trackInfoYear = trackInfoItem.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isLocal()) {
                    LocalMetadataTask localTask = new LocalMetadataTask(listener);
                    trackInfoTask = localTask;
                    try {
                        String assetName = item.url;
                        String folder = playlist.folder;
                        // Assets inside a playlist folder are opened as "folder/url"; an empty or
                        // null folder leaves the URL as it is.
                        if (folder != null && !"".equals(folder)) {
                            assetName = folder + "/" + assetName;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                        localTask.execute(new AssetFileDescriptor[]{assetFd});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task state is cleared and the error
                        // path is posted, which still shows dialog 2 with the item's basic
                        // details.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(runOnError);
                        }
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.url});
            } else {
                // With no pending item, for example after recreation once the fetch had finished,
                // the progress dialog is removed in a posted step rather than inside this
                // callback.
                Runnable runOnEmpty = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                };
                if (handler != null) {
                    handler.post(runOnEmpty);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes match the context menu groups, and the second argument of setAsSound is
        // the sound type: code 3 (alarm) maps to type 4, while 2 and 1 map to themselves. The
        // stored request is cleared afterwards whatever the code.
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, 4);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, 2);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, 1);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // and a SAVED one reloads the file with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio500603_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is keeping state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved as a Parcelable so a fetch still running can be restarted
        // through dialog 3 after recreation.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog's view only while dialog 2 is showing;
        // otherwise nothing is written under that key, and onCreate reads it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound with a START action and PLAYER_TYPE 0, and only when not already
        // bound or binding. The cache service is bound on every start, matching the unconditional
        // unbind in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.torbefen.fullalbum.offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // onStop unregisters each receiver and sets it to null, so each start registers fresh ones
        // for the current filters.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbefen.fullalbum.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torbefen.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torbefen.fullalbum.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torbefen.fullalbum.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torbefen.fullalbum.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torbefen.fullalbum.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the service has connected on a fresh start, so the controls first show the
        // no-track state and are updated again in onServiceConnected.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless a save is already in progress.
        if (playlistExpandable && !Audio500603_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled between tracks and its result is then ignored.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // -1 means no swatch colour; the controls bar keeps its background, and only the text
        // colour is applied.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index. The ringtone entry also needs a phone radio,
        // and each entry uses its group as the action and the position as its item id.
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,  R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the request goes
     * out either directly or after a rationale dialog and continues in onRequestPermissionsResult.
     * If it is granted, the sound is set now using the same code-to-type mapping.
     */
    private void handleSoundPermission(final int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionItemIndex = position;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio500603.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new
                                String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 3: {
                    setAsSound(permissionItemIndex, 4);
                    break;
                }
                case 2: {
                    setAsSound(permissionItemIndex, 2);
                    break;
                }
                case 1: {
                    setAsSound(permissionItemIndex, 1);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    void startRefreshAnimation() {
        // With no refresh menu item yet, the start is deferred through progressWhenReady; with
        // one, its action view is expanded at once.
        boolean postponed = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            postponed = false;
        }
        progressWhenReady = postponed;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts a PlaylistManager expansion of the four track resource arrays, saved to the playlist
     * file afterwards. The placeholder built here has only the id, source, modes and playlistId
     * and is handed over through setLastPlaylist before the service starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio500603_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio500603_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500603_track_files);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500603_track_titles);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500603_track_descriptions);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500603_track_types);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", "Audio500603_playlist.json");
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll row and runs any pending auto-play once a service is available.
     */
    void refreshList() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio500603);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaybackState with the first fully visible row; 0 is
            // used when nothing was saved.
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean matches = false;
            if (autoPlayTrack >= 0) {
                matches = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !matches). A paused service already on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            } else {
                // Without anything to auto-play, this returns before clearing autoPlayPending,
                // which is already false here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Pushes newPlaylist into the service. If the service holds a list that is not equal to the
     * playlist field (which both callers have already set to newPlaylist) but is the same list,
     * the service's current track is carried over. If the lists are not the same, the method
     * returns without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in newPlaylist, by item and
                    // then by URL. For example, if the current track was at 3 in the old list and
                    // sits at 5 in the new one, index 5 is set.
                    if (serviceIndex == -1 ||
                            !AudioItem.tracksMatch(
                                    serviceList.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the service's playback state so that row indicators
                // match what the player is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument;
        // dismissing the dialog calls the cancel listener.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request and offers to open the system write-settings screen for this package with
     * request code 50; onActivityResult picks it up from there. Declining clears the stored
     * request.
     */
    private void requestSettingsPermission(final int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torbefen.fullalbum.offline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets a playlist track as a system sound through SetRingtoneService. type is 1 for ringtone,
     * 2 for notification and 4 for alarm. External storage must be mounted, the index valid and
     * the track not a live stream. A ringtone also needs a phone radio, and each failure shows a
     * toast instead.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasPhoneService() ||
                            type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the fetch state and posts the display of dialog 2 with basic item details. Stream
     * info is used only when it is present and is not the shared empty instance, which is compared
     * by reference.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        final Runnable runShowDialog = new Runnable() {
            @Override
            public void run() {
                ShoutcastInfo info = shoutcastInfo;
                removeDialog(3);
                if (info != null && info != ShoutcastInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (info.getTitle().length() > 0) {
                        // When the stream reports a title, the item title and that title are
                        // separated by a blank line, giving two line separators.
                        trackInfoTitle = item.title + newline + newline + info.getTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 reads as offline and any other value as online. The lines that
                    // follow list listeners, peak, maximum and bitrate, one per line.
                    int statusId = info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                    trackInfoShoutcast = getString(statusId) + newline +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners,
                                    info.maxListeners) +
                            newline + getString(R.string.metadata_bitrate,
                                    info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        };
        if (handler != null) {
            handler.post(runShowDialog);
        }
    }

    private boolean hasNewHtml(String url) {
        // False for a null URL and for the last URL that returned bad HTML, so both skip a new
        // stream lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String url) {
        // False when the cache service is unbound or the url is null or empty, so callers treat
        // the file as absent.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getCachePath(url)).exists();
    }

    /**
     * Maps the setAsSound type to its name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(nameId);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state still holds
        // the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    void stopTitleBlink() {
        // Does nothing until currentTimeView has been looked up by setCurrentTime. Otherwise it
        // stops the blinker and leaves the view visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.action.SAVE",
                null, this, Audio500603_PlaylistManager.class);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", "Audio500603_playlist.json");
        // The playlist reaches the manager through the static setLastPlaylist slot rather than
        // through the intent, so it has to be set before the service runs.
        Audio500603_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible; the player
            // state and current index are stored too when there is a playlist. commit writes the
            // values synchronously.
            int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisiblePosition == RecyclerView.NO_POSITION) {
                completelyVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            // The stored name must be a ShuffleMode constant, and a missing key reads as
            // SEQUENTIAL. Enum.valueOf never returns null, so the fallbacks below run only when
            // getPrefs returns null.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    defaultShuffleMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            // Same scheme as getShuffleMode: the stored REPEAT_MODE name, or OFF when the key is
            // absent.
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    defaultRepeatMode);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, apart from the activity's
        // getPreferences file that holds listIndex and the player state.
        return getSharedPreferences("com.torbefen.fullalbum.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, then updates the indicator,
     * stores the mode and shows the optional toast. Switching to SHUFFLE reshuffles this list, and
     * reshuffles the service's list only when its tracks differ from this list's or this activity
     * has no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            boolean differentTracks = playlist != null ?
                    !currentPlaylist.hasSameTracks(playlist) : true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && differentTracks) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL uses the plain shuffle icon tinted with the dimmer indicatorColor, while SHUFFLE
     * keeps the current drawable and tints it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case SHUFFLE: {
                    color = iconColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The new mode goes to the service first, then to this playlist, the indicator and
     * preferences, so a playing service follows the change at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        // OFF ends with indicatorColor. ONE_TRACK and ALL_TRACKS both end with iconColor from the
        // filter applied after the switch, and that last filter replaces the colorPrimary filter
        // set for ALL_TRACKS.
        int color = iconColor;
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rewinds the seek bar and the current-time label to zero, looking the seek bar up first if it
     * has not been found yet.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar on each call. When the service holds this playlist, it enables the bar
     * and sets its max, progress, times and title, starts the one-second updater while playing,
     * and lets drags seek the player. Otherwise it disables everything and shows no_track.
     */
    private void updatePlaybackControls() {
        int duration;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is shown only when no title is displayed yet or it reads
                    // no_track, so an error or status message already shown stays in place.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    String totalTimeText;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromTouch) {
                        // Only user drags seek; progress set by the updater or by broadcasts
                        // arrives with fromTouch false and is ignored here.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlaybackButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlaybackButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlaybackButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when the caller reports
        // playing and the service holds this playlist.
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSame = audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return isSame;
    }

    private void applyToolbarTheme(int textColor) {
        // -1 means the text colour comes from the toolbar theme; if the theme resource is 0,
        // iconColor keeps its previous value. indicatorColor is then the theme's inactive variant
        // of iconColor.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = textColor;
        }
        indicatorColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    iconColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(iconColor,
                PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(iconColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(iconColor);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // Sets the index first so the service starts from the right entry. Playback starts
            // only when the adapter has an item at that position and a service is bound.
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is cleared so the next update looks it up again. When the service
                // is not yet bound, the play intent is also used to bind it, and
                // onServiceConnected then updates the controls.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as no phone.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is created lazily and reused, and each call replaces its text before
            // showing it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

}
