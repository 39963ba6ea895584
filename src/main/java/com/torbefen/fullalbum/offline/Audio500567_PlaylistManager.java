/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file into the static
 * loadedPlaylist, EXPAND rebuilds that playlist from four string-array resources and can then save
 * it, and SAVE writes loadedPlaylist to a named file. EXPAND and SAVE therefore need
 * loadedPlaylist to have been set earlier, by LOAD, EXPAND or setLoadedPlaylist. Each step records
 * a PlaylistStatus both in a volatile field and in SharedPreferences, where the static getStatus
 * and is* helpers read it from other components. A CANCEL intent is caught in onStartCommand,
 * where it sets a flag and cancels the current file handler and expander.
 */
package com.torbefen.fullalbum.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio500567_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus "action.X" or "broadcast.X", so senders
     * and receivers must build names the same way.
     */
    static final String ACTION_PREFIX = "com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private LocalBroadcastManager localBroadcaster;

    /**
     * Static, so it outlives a single service instance while the process lives. LOAD and EXPAND
     * set it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Never reset once set, so every later LOAD or EXPAND handled by the same instance reports a
     * CANCELLED status.
     */
    private volatile boolean cancelled;

    public Audio500567_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio500567_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD",
                null, context, Audio500567_PlaylistManager.class);
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist (maxAgeMillis > 0). An
        // intent without this extra gets the 86400000 ms (24 hour) default instead.
        intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the fresh path, which also sets FRESH and registers it with
     * AudioService. Stale, missing, failed and cancelled loads return null. A cancelled load sets
     * no status here; onHandleIntent detects it through fileHandler.isCancelled().
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler != null) {
            try {
                // Taken before load() so the age is measured from when the load started.
                final long then = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {

                    // If loaded successfully and maxAgeMillis is set, check the age of the file.
                    final long age = then - fileHandler.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
                    // then, the age is 90000000, which is above the limit, so the result is STALE.
                    // A negative age, from a timestamp later than then, is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.addPlaylist(playlist);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers outside the service see progress; it is UNKNOWN if
     * nothing was ever stored. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.torbefen.fullalbum.offline.Audio500567.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expansion can end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast, and so does an IOException. Only success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist saved, final String filename) {
        boolean ok = (saved != null && filename != null && !"".equals(filename));
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistFile(saved);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so the stored status is updated before
     * the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.torbefen.fullalbum.offline.Audio500567.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any onHandleIntent call, since every outcome is sent through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A handler is not cancelled while status is SAVING, so a write in progress is left to
        // finish. A running or pending load is marked cancelled, and a running or pending
        // expansion is cancelled.
        if (status != PlaylistStatus.SAVING
                && fileHandler != null
                && (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers can tell which failure occurred (for
        // example ERROR_SAVING or CANCELLED_EXPANDING). Filename and playlist id are added only
        // when non-null.
        broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // Set before the filename check, so isLoading is true from the start; an empty
            // filename then turns it into ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis =
                    intent.getLongExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist result = loadPlaylist(filename, maxAgeMillis);

            // This check runs after loading, so a cancel that arrives after a successful load
            // still reports CANCELLED_LOADING, even though loadPlaylist has already added the
            // playlist to AudioService and set FRESH.
            if (cancelled
                    || (fileHandler != null && fileHandler.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (result == null) {
                // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra lets
                // receivers tell them apart.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(broadcast);
            } else {
                final String playlistId = result.id;
                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Kept for later EXPAND and SAVE requests.
                    loadedPlaylist = result;
                    broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                    localBroadcaster.sendBroadcast(broadcast);
                }
            }
        }
        else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist left by an earlier request; with none, it ends at once with
            // ERROR_EXPANDING.
            final Playlist saved = loadedPlaylist;
            if (saved == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = saved.id;
            Playlist expanded = null;

            // Expanded playlist file parameters.
            final int fileResId = intent.getIntExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titleResId = intent.getIntExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descrResId = intent.getIntExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typeResId = intent.getIntExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean shouldSave = !"".equals(filename)
                    && intent.getBooleanExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Expand the playlist.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, saved.id);
            } else if (saved != null) {
                final Resources res = this.getResources();
                if (res != null) {
                    // The builder takes id and title from the saved playlist, and creator,
                    // location, annotation and image are carried over below.
                    expander = new Playlist.PlaylistBuilder(saved.id, saved.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(fileResId);
                        final String[] titles = res.getStringArray(titleResId);
                        final String[] descriptions = res.getStringArray(descrResId);
                        final String[] trackTypes = res.getStringArray(typeResId);
                        expander.creator = saved.creator;
                        expander.location = saved.location;
                        expander.annotation = saved.annotation;
                        expander.image = saved.image;
                        // The four arrays are passed in this order (files, titles, descriptions,
                        // track types) to addTracks.
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancellation during the build wins over a built result and reports
            // CANCELLED_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.addPlaylist(expanded);
                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the loaded playlist, so a later SAVE writes the expanded version.
                    loadedPlaylist = expanded;
                    broadcast.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    localBroadcaster.sendBroadcast(broadcast);
                }
                if (shouldSave) {
                    // Runs after the EXPANDED broadcast, so the status moves on to SAVING, then
                    // SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no loaded playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME"));
            return;
        }
        else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Catches CANCEL as soon as it is delivered, before it is queued behind the current
        // request, so it can stop work already running on the worker. The intent still goes to
        // super and is later handled as a no-op in onHandleIntent.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
