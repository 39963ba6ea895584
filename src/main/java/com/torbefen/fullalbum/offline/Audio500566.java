/*
 * Runs the screen for one fixed audio playlist: a track list, a transport bar with a seek bar and
 * shuffle and repeat toggles, and per-track context actions for playing, caching, sharing, showing
 * tags and setting a track as ringtone, notification or alarm sound. The activity binds
 * AudioService for playback and AudioCacheService for downloads in onStart and unbinds both in
 * onStop. Between those calls it listens for local broadcasts from the player, the ringtone
 * service and the playlist manager to keep the UI current. The playlist is either built at once
 * from resource arrays or, when expandable, loaded from or expanded into a JSON file by the
 * playlist manager service, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap it in.
 * Local and service playlists are matched by identity through isSameAs, and shuffle and repeat
 * modes persist in a named preferences file and are reapplied to each new playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the list listeners so the PlaylistAdapter can call back into onTrackClick and
 * onCreateTrackContextMenu, and the button listener so every transport control goes through
 * onClick. Most state sits in instance fields that the service connections, receivers and
 * lifecycle methods read and write, while CacheSyncTask reads some of them from its background
 * thread.
 */
@SuppressWarnings("deprecation")
public class Audio500566 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

    /**
     * Shared by every instance; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility phase for the blink runnable: each tick shows the current-time text when true,
     * hides it when false, then flips the flag.
     */
    private boolean titleBlinking = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the metadata callbacks use it for dialog and toast work.
     */
    private final Handler handler = new Handler();
    /**
     * Holds -1 until onCreate stores the default display's rotation.
     */
    private int displayRotation = -1;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when none;
     * refreshPlaylistAdapter or onServiceConnected resets it to -1 once it has been acted on, so
     * the request is honored at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once both a playlist and a service are present; onCreate sets
     * it false and the same two places clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the resource track list can be expanded by the playlist manager; it decides
     * whether the playlist is loaded from file, saved in onStop and reloaded in onRestart, and it
     * is carried across recreation in the saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes the entry while
     * this is false.
     */
    private boolean needRefreshAction;

    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and the matching
     * handlers in onContextItemSelected, so a disabled option is neither shown nor run.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Controls the toolbar share action in onCreateOptionsMenu, separately from the per-track
     * share entry.
     */
    private boolean shareActionEnabled = true;

    /**
     * True while the track info dialog (id 2) should be visible; the dialog's OK and cancel
     * handlers clear it, onPrepareDialog fills the views only while it is set, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; every use checks
     * for null because it is absent until the first connection arrives.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called but before onServiceConnected runs, so onStart does not
     * bind a second time and onStop still unbinds a connection that has not completed.
     */
    private boolean serviceBinding = false;
    /**
     * Playback service connection; onStart binds it, playTrack binds it only when not yet bound,
     * and onStop unbinds it when either flag is set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and get() can yield null,
            // which is why later uses check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws the seek bar, times, title and buttons from the service as soon as it can be
            // reached.
            refreshPlaybackUi();
            // When the service is already paused on this playlist, the current-time blink starts
            // here in the same way the Paused state broadcast starts it.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // Reconciles the two playlists: a service with no tracks receives this screen's
            // playlist, while a service holding the same playlist identity keeps its own, whose
            // instance then replaces the local one so both share one current index and state. A
            // service holding a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serPlaylist = audioService.getPlaylist();
                if (serPlaylist == null || serPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serPlaylist)) {
                    // From here on setCurrentIndex, shuffle and mode changes act on the very
                    // object the service plays from.
                    playlist = serPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serPlaylist);
                    }
                }
                // Consumes a pending auto-play: an explicit track index wins over autoPlayPending,
                // which plays track 0, and both are cleared so a later connection does not play
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the persisted modes, so after each connection they match the
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2) and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied after layout in
     * onPrepareDialog; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; they are set before showDialog(2), and a null or empty value
     * hides that row with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it; cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; onPrepareDialog(3) reads it to start the fetch, and
     * onSaveInstanceState stores it when set.
     */
    AudioItem gettingTrackItem;
    /**
     * Compared with a live stream's url in isDifferentFromLastHtml and carried across recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastHtml;

    /**
     * Resource id resolved once in onCreate through AudioSourceUtil and later given to
     * AudioSourceUtil.getName for fallback share text.
     */
    int defaultTitleId = -1;

    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1; the same
     * value serves as the runtime permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting on that permission, or -1; onActivityResult resumes only
     * when both this and the type are set.
     */
    private int permissionTrackIndex = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the chosen track as a sound once storage write permission is held. The pending type and
     * index are stored first because the answer can arrive later in onRequestPermissionsResult,
     * which is why the runtime request uses the type as its request code. When the system asks for
     * a rationale, a confirm dialog comes first, and its negative and cancel paths reset the
     * pending values.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int itemNdx) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = itemNdx;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio500566.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio500566.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio500566.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button reset the pending request,
                            // so onActivityResult cannot resume it.
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed: ask at once, again with the sound type as request code.
                ActivityCompat.requestPermissions(Audio500566.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission already held: maps the menu code to a RingtoneManager type, for example
            // code 2 to TYPE_NOTIFICATION; codes outside 1 to 3 set nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemNdx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemNdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemNdx, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set so a later onActivityResult(50) finds nothing left to
            // resume.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or a touch outside goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index, which is how onContextItemSelected decodes the choice;
     * an invalid index adds no entries and no header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int itemNdx) {
        if (playlist != null && playlist.isValidIndex(itemNdx)) {
            final AudioItem selItem = playlist.getItem(itemNdx);
            if (selItem != null) {
                menu.setHeaderTitle(selItem.title);
                // Track info is offered only when an item exists at the index, since the fetch
                // needs its AudioItem.
                menu.add(6, itemNdx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is hidden on devices without telephony, the same test setRingtone applies
            // again before acting.
            if (ringtoneOptionEnabled && hasPhoneService()) {
                menu.add(1, itemNdx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, itemNdx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, itemNdx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, itemNdx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the chosen entry: getItemId is the track index and getGroupId selects the action,
     * including groups 11 to 19 that onCreateTrackContextMenu itself does not add. Every group
     * handled here returns true, even when a guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 carries no track index, so the superclass handles the entry.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item, then shows the progress dialog; onPrepareDialog(3) starts the fetch
            // for gettingTrackItem, so the item must be set before showDialog.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Setting a sound takes two grants: on API 23 and later the write-settings right,
            // asked through the system screen, and then storage write permission. Both paths carry
            // the type and the index so the second step can pick up where the first ended.
            case 1: {
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares text for the chosen track built by describeTrack; if that text is empty, the
            // listening_to string formatted with the default source name is used.
            case 4: {
                if (shareOptionEnabled) {
                    String trackText = "";
                    if (playlist != null) {
                        AudioItem iItem = playlist.getItem(index);
                        if (iItem != null) {
                            trackText = describeTrack(iItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        AudioSourceUtil.getName(Audio500566.this, defaultTitleId));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }
                    // The error paths leave the text empty, so after such a toast no share sheet
                    // opens.
                    if (trackText.length() > 0) {
                        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download and then play: a PLAY intent for AudioService naming the track, player type
            // 0, the playlist id and the playlist manager prefix is wrapped in a PendingIntent and
            // handed to the cache service for auto-play. Live streams and items that cannot be
            // cached are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.nextCode, since
                        // the system treats PendingIntents with equal intents (extras not
                        // compared) and equal request codes as the same one.
                        int startPlayingIntentRequestCode = RequestCodes.nextCode();
                        final Playlist currPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        final Intent startPlayingIntent = new Intent("com.torbefen.fullalbum.offline.audio.action.PLAY", null,
                                this, AudioService.class);
                        startPlayingIntent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", index);
                        startPlayingIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
                        if (currPlaylist != null) {
                            startPlayingIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_ID", currPlaylist.id);
                        }
                        startPlayingIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio500566_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            startPlayingIntent.putExtra("com.torbefen.fullalbum.offline.extra.TITLE", audioTitle);
                        }

                        // Create intent to load a playlist
                        String filename = "Audio500566_playlist.json";
                        // Attaches a service PendingIntent built by the playlist manager for this
                        // screen's playlist file, passed to the player in the PLAYLIST_LOAD_INTENT
                        // extra.
                        Intent loadIntent = Audio500566_PlaylistManager.loadIntent(Audio500566.this, filename);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                RequestCodes.nextCode(), loadIntent, 0);
                        startPlayingIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                startPlayingIntentRequestCode, startPlayingIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is started with the url, the auto-play flag and the same
                            // PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD", null,
                                        Audio500566.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", true);
                                intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same guards as group 11, with auto-play off and no PendingIntent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD", null,
                                    Audio500566.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Both groups play the chosen track through playTrack.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the service holds this playlist and the index is its current
            // track; startIndex and auto-play are reset before the PAUSE intent is sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(index)) {
                            isPlaying = true;
                        }
                    }
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio500566.this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            // Same guard as pause, sending the service's stop action.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(index)) {
                            isPlaying = true;
                        }
                    }
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio500566.this,
                                audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            }
            // Restarts a track's progress: for the playing track the player seeks to 0 and the
            // stored progress is zeroed; for any other track only the stored progress is zeroed,
            // and only with the cache service bound. The list is redrawn when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentTrack(index)) {
                            isPlaying = true;
                        }
                    }
                    boolean progressUpdated = false;
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        progressUpdated = true;
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            progressUpdated = true;
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                    }
                    if (progressUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // the DELETE action on AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DELETE", null,
                                    Audio500566.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * True when the service's playlist has this screen's playlist identity, whether or not audio
     * is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Plays a track by index. The local current index is set first; then the adapter must return
     * an item at that index and the service must be present, or nothing is sent. The service
     * receives this playlist with startIndex 0 and auto-play off, followed by a PLAY intent
     * carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio500566.this, audioService.getClass());
                intent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackUi treat the title as unset
                // and take it from the service.
                trackTitleView = null;
                // Binding with the PLAY intent covers a connection not yet made, and
                // onServiceConnected then refreshes the UI; an existing connection is refreshed
                // here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Handles every transport control; commands for the player go out as intents with the
     * service's own action strings and need audioService to be present.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Plays from the playlist's current index, or 0 without a playlist, with player type 0;
        // the playlist is handed to the service first so the index refers to it.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio500566.this, audioService.getClass());
                intent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
                Audio500566.this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio500566.this, audioService.getClass());
                Audio500566.this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio500566.this, audioService.getClass());
                Audio500566.this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the player holds this playlist it moves to the previous track itself; otherwise
            // only the local cursor moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio500566.this, audioService.getClass());
                Audio500566.this.startService(intent);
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
            // Mirror of prev: the player advances, or the local cursor advances with a MANUAL
            // trigger.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio500566.this, audioService.getClass());
                Audio500566.this.startService(intent);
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
            // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL, each with its toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            final String message;
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                }
            }
        }
    }

    /**
     * Builds the string "audio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the list's first fully visible position (0 when none is fully visible, as the layout
     * manager then returns -1), plus the playlist's playback state name and current index, in this
     * activity's own preferences. Nothing is stored before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, then acts on a
     * pending auto-play. It returns at once while recyclerView is not set.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once with the current playlist and row layout; later calls only
        // give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(Audio500566.this, Audio500566.this, Audio500566.this, playlist,
                                    R.layout.audio_list_row_audio500566);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore last scrolling position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the position savePlaylistState wrote, 0 when none was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start a pending auto-play, if any.
        boolean autoPlay = false;
        // A pending auto-play plays only if the service is stopped, or paused on a different
        // playlist. Whenever a service is present the request is consumed either way, so it never
        // fires twice. Without a service it waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                autoPlay = true;
                boolean isNewPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                autoPlay = true;
                boolean isNewPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
                    playTrack(0);
                }
            }
        }
        if (autoPlay) {
            autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences file that holds scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torbefen.fullalbum.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the persisted shuffle mode, SEQUENTIAL when none was saved; the playlist and service
     * fallbacks apply only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /* Applies the shuffle mode to the local and the service playlists and saves it in the shared preferences. */

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        // The local playlist takes the mode first and is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        // The service's playlist takes the same mode, but is shuffled only when its tracks differ
        // from the local playlist's, so a playlist with the same tracks is not shuffled a second
        // time.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToShuffle = true;
                if (playlist != null) {
                    if (svcPlaylist.hasSameTracks(playlist)) {
                        needToShuffle = false;
                    }
                }
                if (needToShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted by name so getShuffleMode returns it on the next read and after a
                // restart.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /* Updates the shuffle indicator button according to the shuffle mode. */

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Active shuffle is tinted normalColor and the off state accentColor, the inactive tint
        // set in applyToolbarColors; the SHUFFLE case only retints and keeps whatever drawable the
        // button already shows.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as getShuffleMode: the persisted REPEAT_MODE, OFF when none was saved, and
     * valueOf throws for an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service first, then the local playlist, the indicator and the
     * preferences, and shows the message when one is given; menu callers pass null and get no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /* Updates the repeat mode indicator button according to the repeat mode. */

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
        // and differ in tint, normalColor for on and accentColor for off.
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(Audio500566.this, R.attr.colorPrimary));
                    img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Plays the track that was clicked in the list.
     * @param index the index (inside the list) of the selected item.
     */
    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored before they reach playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * On API 23 and later changing system sounds needs the write-settings right reported by
     * Settings.System.canWrite; earlier versions have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio500566.this);
        }
        return true;
    }

    /**
     * Asks the user to open the system write-settings screen. The pending type and index are
     * stored first; the positive button opens the screen with request code 50, which
     * onActivityResult matches to resume, while the negative button or a cancel clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemNdx) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = itemNdx;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's entry.
                        intent.setData(Uri.parse("package:com.torbefen.fullalbum.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        // Back from the write-settings screen: if the right is now granted and a request is still
        // pending, go on to the storage permission step; otherwise forget the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by setRingtoneWithPermission; an empty
        // grantResults, as delivered when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, so callers pass only the three types chosen from the menu.
     */
    private String getRingtoneTypeName(int type) {
        final int trackNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                trackNameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                trackNameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                trackNameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        String typeName = getString(trackNameId);
        return typeName;
    }

    /**
     * Reports false only when a TelephonyManager exists and names PHONE_TYPE_NONE; when none is
     * returned the device is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks everything before handing the work to SetRingtoneService: external storage mounted, a
     * valid index, an item that is not a live stream, and telephony for a ringtone. Each failure
     * shows a toast, and on success the item, the playlist folder and the type go to the service
     * as extras.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused with a message that names the sound type.
                    if (item.source.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500566_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Toolbar colour from the swatch, used as the music controls bar background.
     */
    private int toolbarColor;
    /**
     * Tint for active controls and texts; onCreate calls applyToolbarColors, which replaces this
     * starting value.
     */
    private int normalColor = 0xdfffffff;
    /**
     * Tint for inactive indicators such as shuffle off and repeat off, derived from normalColor in
     * applyToolbarColors.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Reuses a single Toast so consecutive mode changes replace the text on screen instead of
     * queueing one toast after another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * playlist; in every other case play shows. Both buttons are looked up lazily when not yet
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isPlayingTrack = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the transport UI from the service. With the service holding this playlist the seek
     * bar is enabled, sized to the duration, set to the position and polled each second while
     * playing; otherwise every control returns to idle with the no_track title. The seek bar is
     * looked up on every call since onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text was set, or the placeholder is showing, so a title from a
                    // NOW_PLAYING_TEXT broadcast stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    final int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop; progressRunnable reposts itself
                        // while the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the player holds this playlist; the time
                // text follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            final String position = TimeFormatter.format(progress);
                            setCurrentTimeText(position);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // No service, or the service holds another playlist: clear progress, times and
                // title, stop the blink and redraw rows that may still show a playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the pause blink and forces the time visible, so a blink stopped in its hidden phase
     * does not leave the text invisible; nothing happens before the time view has been looked up.
     */
    void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One tick of the progress poll: copies the service position to the seek bar and time text,
     * then posts itself again 1000 ms later only while the service is still playing, so pausing
     * ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private Toast toast = null;

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * Last title set, compared with the no_track placeholder and saved in the instance state so a
     * recreated screen shows the same text.
     */
    private String statusText;
    private void setTrackTitle(String title) {
        statusText = title;
        // Looked up lazily; playTrack and onStop clear the cached view to force a new lookup.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheControl cacheControl;
    /**
     * Set in cacheServiceConnection; while it is null, downloads and deletions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Binding callback for AudioCacheService. On connect it selects and merges the cache index
     * files and then runs CacheSyncTask to line up the entries for this playlist with the files
     * and the player state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // selectFile runs before mergeFromFile, and the two calls keep this order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromFile("Audio500566_cache.dat");
            // A new sync task starts on every connection, which follows each onStart; onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio500566.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its reference; only the bound flag and cacheControl are
            // cleared.
            cacheServiceBound = false;
            cacheControl = null;
        }
    };

    /**
     * Inflates the list options. The share item is forced into the toolbar with its icon when
     * enabled and removed otherwise; the refresh item is kept only with needRefreshAction, and a
     * refresh that started before the menu existed (progressStartPending) starts its animation
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass overload that takes the inflater, the menu and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu opens, so the radio state follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode != null) {
            SubMenu shuffle_mode_menu = shuffle_mode.getSubMenu();
            if (shuffle_mode_menu != null) {
                final MenuItem shuffleMode = shuffle_mode_menu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
        if (repeat_mode != null) {
            SubMenu repeat_mode_menu = repeat_mode.getSubMenu();
            if (repeat_mode_menu != null) {
                // OFF and any other mode keep the off entry.
                int repeatModeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatMode = repeat_mode_menu.findItem(repeatModeId);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves scroll and track state, then rebuilds the playlist from resources through the
            // playlist manager; expandPlaylist also starts the refresh animation.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one the item goes on to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Prefers the player's current track: its title unless it is the no_track placeholder,
            // plus the url for streams. Without a track in the service the local current item is
            // described instead, and an empty result falls back to the default source name.
            case R.id.share: {
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeTrack(playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to, AudioSourceUtil.getName(this, defaultTitleId))
                        : trackText;
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply the mode without a toast and leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed ad step, loads the content ad into contentAdLayout.
        super.onDelayedAdLoad();
        com.torbefen.fullalbum.offline.AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 the indeterminate progress
     * dialog shown while metadata is fetched; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // rows and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel ends the showing state, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one; without a running task
                        // nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    /**
     * Checks whether the given url differs from the last stored HTML value.
     * @param url the url of the stream.
     * @return true if the url is set and differs from the last stored value.
     */
    private boolean isDifferentFromLastHtml(String url) {
        // A null url counts as not different, which sends a live stream straight to showTrackInfo
        // with empty info.
        if (url != null) {
            if (!url.equals(lastHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presents fetched live stream info. The fetch fields are cleared at once, and the dialog work
     * is posted to the main-thread handler, which removes the progress dialog before showing the
     * info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with ShoutcastInfo.empty(); any other non-null info
                    // fills the stream status block.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The stream's own title goes below the item title after a blank line:
                        // item "Radio" with stream title "Song" gives "Radio", an empty line, then
                        // "Song".
                        if (shoutcastInfo.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + shoutcastInfo.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        int statusId;
                        // Any nonzero status counts as online.
                        if (shoutcastInfo.status != 0) {
                            statusId = R.string.metadata_status_online;
                        } else {
                            statusId = R.string.metadata_status_offline;
                        }
                        // Status block, one line each: online state, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        String status = getString(statusId) + separator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those texts are cleared and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2 each section follows one rule:
     * heading, divider and text are visible only when the text is non-empty. For id 3 it starts
     * the metadata fetch for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id , Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled while the info state is off or the view has not been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String dlgTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            dlgTitle = trackInfoTitle;
                        } else {
                            dlgTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(dlgTitle);
                    }
                    View headingView, lineView;

                    // Artist row; the album, year, stream status and description rows below repeat
                    // this visible-or-gone pattern with their own texts.
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Without an item to fetch, the progress dialog is removed and an error toast
                // shown.
                if (gettingTrackItem != null) {
                    // Live streams query remote stream metadata, but only when the url differs
                    // from lastHtml; otherwise the info is shown with ShoutcastInfo.empty().
                    if (gettingTrackItem.source.isLiveStream()) {

                        if (isDifferentFromLastHtml(gettingTrackItem.url)) {
                            final AudioItem currAudioItem = gettingTrackItem;
                            final RemoteMetadataListener listener = new TrackInfoRemoteListener(Audio500566.this, currAudioItem);
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{currAudioItem.url});
                        } else {
                            showTrackInfo(gettingTrackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other tracks read their tags: assets through LocalMetadataTask and
                        // remote files through StreamMetadataTask, both reporting to the listener
                        // below.
                        final AudioItem currAudioItem = gettingTrackItem;
                        // Shown when the track's tags cannot be had.
                        final Runnable noMetadata = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                String message =
                                        getString(R.string.error_no_audio_metadata,
                                                currAudioItem.title);
                                Toast.makeText(Audio500566.this, message,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        };
                        // Receives the tags; a null result posts the no-metadata toast. Otherwise
                        // the fields are set and the dialog switch is posted to the handler, where
                        // the playlist item's title replaces the tag title as the dialog heading.
                        final MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (metadata == null) {
                                    if (handler != null) {
                                        handler.post(noMetadata);
                                    }
                                    return;
                                }
                                trackInfoTitle = metadata.title;
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                                trackInfoDescription = currAudioItem.description;
                                trackInfoShoutcast = "";

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = currAudioItem.title;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Local items open from the app's assets, under the playlist folder when
                        // one is set: folder "music" and url "a.mp3" open "music/a.mp3".
                        if (currAudioItem.isLocal()) {
                            LocalMetadataTask localTask = new LocalMetadataTask(listener);
                            trackInfoTask = localTask;
                            try {
                                String path = currAudioItem.url;
                                if (playlist.folder != null && !"".equals(playlist.folder)){
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                localTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // openFd throws when the asset is absent or stored compressed; the
                                // fetch state is then cleared and the no-metadata toast posted.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(noMetadata);
                                }
                            }
                        } else {
                            // Remote files that are not live streams go through the stream tag
                            // reader with their url.
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{currAudioItem.url});
                        }
                    }
                } else {

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio500566.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Saves the dialog state (the item still being fetched, lastHtml, whether info is showing, its
     * scroll offset and all info texts) plus the refresh and expand flags and the title text, so
     * onCreate can rebuild the same screen.
     */
    @Override

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so onCreate treats info as showing, which selects a zero
        // max age when the playlist is loaded.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // Read from the live scroll view and also kept in the field.
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen: inflates the music controls, wires every button to onClick, prepares the
     * list, restores dialog and menu state, then obtains the playlist. An expandable playlist
     * arrives later from the playlist manager by broadcast, while a fixed one is built here from
     * resource arrays and bound at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio500566.this);

        setToolbarTitle(R.string.Audio500566_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the controls layout instead of assigning a separate
            // inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio500566.this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AudioSourceUtil.getDefaultTitleId(Audio500566.this);
        }

        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the info dialog state; a saved in-flight item also counts as showing info,
            // which later selects a zero max age for loading.
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is pushed to the view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressStartPending lets onCreateOptionsMenu restart the refresh animation once the
            // menu exists.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent extras = getIntent();
        // Read on the first creation only, so a recreated screen does not play the track again.
        if (extras != null && savedInstanceState == null) {
            autoPlayTrack = extras.getIntExtra("AutoPlayTrack", -1);
        }
        // Only an explicit track from the intent can start auto-play from here.
        autoPlayPending = false;
        // A load already running in the playlist manager is not started again; its broadcast
        // delivers the playlist. Expandability is computed only on first creation, since after
        // recreation the saved flags hold it, and an expansion in progress restarts the refresh
        // animation.
        if (Audio500566_PlaylistManager.isLoading(Audio500566.this)) {

            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                                Audio500566.this,
                                R.array.Audio500566_track_types,
                                R.array.Audio500566_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio500566_PlaylistManager.isExpanding(Audio500566.this)) {
                updateRefreshMenu();
            }
        } else {
            // No load running: expandable playlists are loaded from the file, others built from
            // resources.
            playlistIsExpandable = Playlist.isExpandable(
                            Audio500566.this,
                            R.array.Audio500566_track_types,
                            R.array.Audio500566_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // A saved file is loaded with a 24-hour max age (24 × 3600 × 1000 = 86,400,000
                // ms); while the info dialog is being restored the max age is 0.
                if (!showingTrackInfo && !restoredShowingTrackInfo) {
                    maxAgeMillis = 24L * 3600L * 1000L;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built directly from the resource arrays. id
                // and playlistId match those in expandPlaylist, so both paths produce the same
                // playlist identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        Audio500566.this);
                builder.id = "Audio500566/playlist_938385_647135_500566";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(Audio500566.this,
                                R.array.Audio500566_track_files,
                                R.array.Audio500566_track_titles,
                                R.array.Audio500566_track_descriptions,
                                R.array.Audio500566_track_types);
                // Source, modes and playlistId match expandPlaylist's builder, with the modes
                // taken from the persisted preferences.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        com.torbefen.fullalbum.offline.AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stores the current rotation in displayRotation; it stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme before any swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Returns a text describing the track, used when sharing it.
     */
    private String describeTrack(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Title plus a bracketed, comma-separated list of whichever of album, artist and year
            // exist: title "T", artist "B" and year "1999" give "T (B, 1999)"; with none of the
            // three only the title remains.
            if (hasAlbum || hasArtist || hasYear) {
                desc = title + " (";
                if (hasAlbum) {
                    desc += album;
                    if (hasArtist) {
                        desc += ", " + artist;
                    }
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasArtist) {
                    desc += artist;
                    if (hasYear) {
                        desc += ", " + year;
                    }
                } else if (hasYear) {
                    desc += year;
                }
                desc += ")";
            } else {
                desc = title;
            }
            // Streams append their url after a space.
            if (audioItem.isStream()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += audioItem.url;
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            // Without a title the url stands alone.
            desc = audioItem.url;
        }
        // The result is formatted into the listening_to string in every case.
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A primaryColor of -1 means no colour was found, so the controls bar keeps its background;
     * the text colour is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    /**
     * Picks the tints for the controls. With -1 the toolbar theme's text colour becomes
     * normalColor, otherwise the swatch's body text colour. accentColor starts equal to
     * normalColor and is dimmed with getInactiveColor when a toolbar theme exists; shuffle and
     * repeat get the accent tint here, and their indicator methods retint them by mode.
     */
    private void applyToolbarColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int themeRes = ThemeUtils.getThemeResource(Audio500566.this, R.attr.toolbar_theme);
            // A theme resource of 0 means the attribute is not set, and normalColor keeps its
            // value.
            if (themeRes != 0) {
                Context style = ThemeUtils.createThemedContext(Audio500566.this, themeRes);
                int color = ThemeUtils.getTextColor(style);
                normalColor = color;
            }
        } else {
            normalColor = bodyTextColor;
        }
        accentColor = normalColor;
        int themeRes = ThemeUtils.getThemeResource(Audio500566.this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context style = ThemeUtils.createThemedContext(Audio500566.this, themeRes);
            accentColor = ThemeUtils.getInactiveColor(style, normalColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Reconnects everything released in onStop: reads the player type, binds the audio service
     * unless a binding exists or is pending, binds the cache service, registers the three local
     * receivers and redraws the transport UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PlayerType prefsPlayerType = PodcastPreferences.getPlayerType(this);
        playerType = prefsPlayerType;

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is bound with BIND_AUTO_CREATE, which creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.torbefen.fullalbum.offline.audio.action.START", null, Audio500566.this, AudioService.class);
            serviceIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop sets the field back
        // to null after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbefen.fullalbum.offline.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torbefen.fullalbum.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Coming back from stopped, an expandable playlist follows the manager's saved status:
     * EXPANDED expands again, SAVED reloads the file with the 24-hour max age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            com.torbefen.fullalbum.offline.AdManager.refresh();
            PlaylistStatus status = Audio500566_PlaylistManager.readStatus(Audio500566.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24L * 3600L * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean configChanging = false;

    /**
     * Saves scroll position and track state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * cached views so the next start looks them up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio500566_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending binding is unbound as well, so the connection does not outlive the stop.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a metadata fetch still running and drops the service and fetch references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Lines up the cache service's entries for this playlist with the files on disk and with the
     * player's state, on a background thread. The activity field must be set before execute, and
     * the result says whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio500566 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updatedCacheItem = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Connectivity is read once per run: canUseCache gates the file-existence checks
                // and isAvailable gates starting queued downloads.
                boolean canUseCache = ConnectivityUtils.canUseCache();
                boolean canDownloadQueued = ConnectivityUtils.isAvailable();

                // With the player bound, each tracked entry is checked for its file, queued
                // downloads are started, PLAYING or STREAMING entries other than the player's
                // current track are reset, and the current track gets the player's state.
                if (activity.audioService != null) {
                    boolean isMainPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem mainCurrentTrack = null;
                    if (isMainPlaylist) {
                        mainCurrentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() stands for "no current track", so matches below
                        // needs no null case.
                        mainCurrentTrack = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        // Cancellation from onStop is checked before each track.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String playlistTrackUrl = item.url;

                        // When this is not the player's playlist, mainCurrentTrack is the empty
                        // item, so isCurrentTrack is only used together with isMainPlaylist.
                        boolean isCurrentTrack = item.matches(mainCurrentTrack);

                        // Untracked urls go straight to the current-track step below.
                        if (activity.audioCacheService.isTracked(playlistTrackUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistTrackUrl);
                            // An entry marked downloaded loses that flag when its file is gone or
                            // the cache cannot be used.
                            if (cacheItem.downloaded) {
                                boolean fileExists = (canUseCache
                                                      && activity.audioCacheService != null
                                                      && cacheItem.fileName != null
                                                      && cacheItem.fileName.length() > 0
                                                      && new File(activity.audioCacheService
                                                          .getCachePath(playlistTrackUrl))
                                                      .exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setInProgress(playlistTrackUrl, false);
                                    updatedCacheItem = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                // A DOWNLOADED entry with its file present is flagged downloaded;
                                // without the file it falls back to NONE.
                                boolean fileExists = (canUseCache
                                                      && activity.audioCacheService != null
                                                      && cacheItem.fileName != null
                                                      && cacheItem.fileName.length() > 0
                                                      && new File(activity.audioCacheService
                                                          .getCachePath(playlistTrackUrl))
                                                      .exists());
                                if (fileExists) {
                                    activity.audioCacheService.setInProgress(playlistTrackUrl, true);
                                } else {
                                    activity.audioCacheService.setItem(playlistTrackUrl, CacheItem.CacheItemState.NONE);
                                }
                                updatedCacheItem = true;
                            }
                            // State is read from the CacheItem fetched above.
                            CacheItem.CacheItemState state = cacheItem.state;

                            // Queued downloads start only with connectivity, and only for items
                            // that can be cached and are not live streams.
                            if (canDownloadQueued && state == CacheItem.CacheItemState.QUEUED) {
                                if (item.canCache() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.url);
                                }
                            } else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the player's current
                                // track on this playlist becomes STOPPED.
                                if (!isMainPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItem(playlistTrackUrl, CacheItem.CacheItemState.STOPPED);
                                    updatedCacheItem = true;
                                }
                            }
                        }
                        // The player's current track takes the player's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused; in any other state the entry
                        // is left as it is.
                        if (isMainPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItem(playlistTrackUrl, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItem(playlistTrackUrl, CacheItem.CacheItemState.PLAYING);
                                }
                                updatedCacheItem = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItem(playlistTrackUrl, CacheItem.CacheItemState.PAUSED);
                                updatedCacheItem = true;
                            }
                        }
                    }
                } else {
                    // Without the player only file existence is reconciled; untracked entries,
                    // downloaded entries whose file exists and entries in other states are skipped
                    // and do not count as updates.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String playlistTrackUrl = item.url;
                        if (!activity.audioCacheService.isTracked(playlistTrackUrl)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistTrackUrl);
                        if (cacheItem.downloaded) {
                            boolean fileExists = (canUseCache
                                                  && activity.audioCacheService != null
                                                  && cacheItem.fileName != null
                                                  && cacheItem.fileName.length() > 0
                                                  && new File(activity.audioCacheService
                                                      .getCachePath(playlistTrackUrl))
                                                  .exists());
                            if (!fileExists) {
                                activity.audioCacheService.setInProgress(playlistTrackUrl, false);
                            } else {
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                            boolean fileExists = (canUseCache
                                                  && activity.audioCacheService != null
                                                  && cacheItem.fileName != null
                                                  && cacheItem.fileName.length() > 0
                                                  && new File(activity.audioCacheService
                                                      .getCachePath(playlistTrackUrl))
                                                  .exists());
                            if (fileExists) {
                                activity.audioCacheService.setInProgress(playlistTrackUrl, true);
                            } else {
                                activity.audioCacheService.setItem(playlistTrackUrl, CacheItem.CacheItemState.NONE);
                            }
                        } else {
                            continue;
                        }
                        updatedCacheItem = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(updatedCacheItem);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without being cancelled and changed at
         * least one entry.
         */
        @Override
        protected final void onPostExecute(Boolean updatedCacheItem) {
            if (!isCancelled()) {
                if (updatedCacheItem.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Blinks the current time while paused: each tick flips its visibility using titleBlinking. It
     * starts in onServiceConnected, on the Paused broadcast and after a playlist load, and
     * stopBlinking ends it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinking) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinking = !titleBlinking;
            }
        }
    });

    /**
     * Applies player broadcasts to the UI, ignoring every one of them while the service is absent
     * or holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events from other sessions.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.torbefen.fullalbum.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.STATE");
                // The STATE extra must name a PlaybackState constant, as valueOf requires.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped: zero the seek bar and time, show play and stop the blink.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear title if the title is something different from the default
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's title and the pause button before audio
                    // starts, with progress at zero.
                    case Preparing: {
                        if (audioService != null) {
                            String str = audioService.getTrackTitle();
                            setTrackTitle(str);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing re-reads everything from the service, which also restarts progress
                    // polling.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default: {
                    }
                }

                // Rows are redrawn after each state change so per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torbefen.fullalbum.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts apply only once the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torbefen.fullalbum.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torbefen.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, a title other than the default one is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.torbefen.fullalbum.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title line.
                String msg = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private MenuItem refreshMenuItem;
    private boolean progressStartPending;

    /**
     * Starts the refresh animation by expanding the refresh item's action view; before the menu
     * exists it records the request in progressStartPending for onCreateOptionsMenu.
     */
    void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the refresh action view when present and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
     * failed load triggers an expansion from resources, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the local playlist is replaced: true when the service has no
            // playlist or holds one with the old local playlist's identity, meaning the new
            // playlist should be handed to it.
            final boolean isPlaylistService = (
                audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist))
            );
            if ("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio500566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the persisted modes in place of any modes it came
                    // with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is brought in line before the adapter rebinds, so its current
                    // track carries over when the identity matches.
                    updateServicePlaylist();
                    refreshPlaylistAdapter();
                    updateShuffleAndRepeatIndicators();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (isPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file: rebuild from resources.
                expandPlaylist();
            } else if ("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio500566_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist();
                    refreshPlaylistAdapter();
                    updateShuffleAndRepeatIndicators();
                    // Unlike the load case there is no save here; expandPlaylist already asked the
                    // manager to save after expanding.
                    if (isPlaylistService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();

            } else if ("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistManagerStatus = intent.getStringExtra(
                        "com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null) {
                    // The STATUS extra must be a PlaylistStatus name for valueOf.
                    PlaylistStatus ps = PlaylistStatus.valueOf(playlistManagerStatus);
                    switch (ps) {
                        case ERROR_LOADING: {
                            // No break.
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Redraws both indicators from the persisted modes.
     */
    private void updateShuffleAndRepeatIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Asks the playlist manager to load the playlist file, passing maxAgeMillis in the
     * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.action.LOAD", null,
                Audio500566.this, Audio500566_PlaylistManager.class);
        String playlistName = "Audio500566_playlist.json";
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME",
                playlistName);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the local playlist to the same file; it is placed in the manager's current-playlist
     * slot before the service starts, since the SAVE intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.action.SAVE", null,
                Audio500566.this, Audio500566_PlaylistManager.class);
        String playlistName = "Audio500566_playlist.json";
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME",
                playlistName);
        Audio500566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * playlist with this screen's identity and persisted modes goes into the manager's slot before
     * the service starts; the intent names the four resource arrays and the file and asks for a
     * save after expanding, and the refresh animation starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torbefen.fullalbum.offline.Audio500566.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio500566_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio500566.this);
        builder.id = "Audio500566/playlist_938385_647135_500566";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio500566_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio500566_track_files);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio500566_track_titles);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio500566_track_descriptions);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio500566_track_types);
        String filename = "Audio500566_playlist.json";
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Keeps the player on the same playlist after a reload or expansion. When the service holds
     * another version with the same identity, the player's current track is found in the new list,
     * first by item and then by url, and becomes its current index; a different identity returns
     * without touching the service. Otherwise the playback state is copied and the new playlist
     * handed to the service, which also covers a service with no playlist.
     */
    private void updateServicePlaylist() {
        if (audioService == null || playlist == null)
            return;

        Playlist serPlaylist = audioService.getPlaylist();
        if (serPlaylist != null) {
            Playlist.prepare();
            if (!serPlaylist.isEqualTo(playlist)) {
                if (!serPlaylist.isSameAs(playlist)) {
                    return;
                }
                int currentIndex = serPlaylist.getCurrentIndex();
                // The service's current index is used only when it points at the item the player
                // is actually on.
                if (currentIndex == -1
                        || !AudioItem.tracksMatch(serPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // The current track was not found in the service playlist; look it up by item or url.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentIndex = playlist.indexOf(audioItem);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOf(audioItem.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // An index that was not found (-1) leaves the local current index unchanged.
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }
            // The player's state is copied so the list shows the same playing or paused status.
            playlist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }
}
