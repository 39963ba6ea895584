/*
 * Keeps an in-memory map of cached audio entries for the current cache file, starts downloads,
 * saves and loads of that map by sending intents to other services, and turns their local
 * broadcasts into state changes and broadcasts of its own. Receivers registered in onCreate drive
 * most changes; download() and the AudioCacheControl methods are the entry points from clients.
 * The fields currentFile, savingFile, loadingFile and pendingFile act as single-slot guards,
 * activeCount and pendingUrls decide when the foreground notification can go, and lastChangeTime
 * against lastSaveTime decides when a save is needed. The static cacheMaps hands maps between
 * components by cache file name. onCreate must run first, since it sets localBroadcast, which
 * every broadcast helper uses.
 */
package com.torbefen.fullalbum.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get the service through a ServiceBinder and call the AudioCacheControl methods;
 * started clients send the action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Shared by every instance and keyed by cache file name; created on the first putCache as a
     * ConcurrentHashMap, so it stays null until then and getCache returns null for every key
     * before that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty string means no cache file is selected yet; download() stamps this name into each
     * request, and FileDownloaderReceiver compares the stamp against it.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or an empty string when none; startSaver skips a request for
     * this name and AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Start time of the save in flight; it becomes lastSaveTime only when that save reports SAVED.
     */
    private long savingTime;
    /**
     * When non-empty, this file is loaded as soon as the save in flight ends with SAVED, CANCELLED
     * or ERROR.
     */
    private String pendingFile = "";
    /**
     * Name of the load in flight; loadFile skips a second request for it, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFile;
    /**
     * Both times are in milliseconds from System.currentTimeMillis; hasUnsavedChanges compares
     * them.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Receives each status change after the local broadcast, when it is non-null.
     */
    private StatusListener outerListener;
    /**
     * Number of downloads holding the service in the foreground; incremented in download() and
     * decremented on each end event, clamped at 0, and reaching 0 triggers a save and
     * stopForeground.
     */
    private int activeCount;
    /**
     * URLs of tracked downloads, held in an ArraySet so duplicates collapse; it is reset to null
     * whenever it becomes empty, so every use checks for null first.
     */
    private Set<String> pendingUrls;

    // Puts a cache map into the static cache, or removes it when the map is null.
    public static void putCache(String key, AudioCacheMap value) {
        // A null or empty key is ignored entirely, so putCache("", map) neither stores nor removes
        // anything.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                // For example putCache("a", null) removes the entry for "a", while a non-null map
                // replaces whatever "a" held.
                if (value != null) {
                    cacheMaps.put(key, value);
                } else cacheMaps.remove(key);
            }
        }
    }

    // Returns a cache map from the static cache.
    public static AudioCacheMap getCache(String key) {
        // Returns null for a null or empty key, before any putCache, or when the name has no map.
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Given to each map the service makes current; a successful delete is reported as a DELETED
     * broadcast, a failed one as an ERROR broadcast whose message carries the file path.
     */
    private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String url, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastFailure(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Made when the instance is constructed, before onCreate; onCreate replaces it only if it is
     * null or is the AudioCacheMap.EMPTY instance, compared by reference.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /*
     * Status change listener
     */

    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheItemState status) {
            // Stamping the change makes lastChangeTime exceed lastSaveTime, so the next
            // saveIfChanged starts a save.
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(url, status);
            if (outerListener != null) outerListener.onStatusChanged(url, status);
        }
    };

    // Sends out a local broadcast "status change" message
    private void broadcastStatusChange(String url, CacheItem.CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by enum name, so a receiver can turn it back into a CacheItemState
        // with valueOf.
        intent.putExtra("com.torbefen.fullalbum.offline.extra.STATUS", status.name());
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FILE", url);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent after a loader LOADED result has been applied to the current map, in both the merge and
     * the plain load case.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    // Sends out a local broadcast "cancelled" message.
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    // Determines if the current cache has unsaved changes.
    private boolean hasUnsavedChanges() {
        // For example with lastSaveTime 1000 a change at 1500 gives true; a save started at 2000
        // that reports SAVED sets lastSaveTime to 2000 and gives false. A change in the same
        // millisecond the save starts is equal, not greater, so it counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    // Returns a notification builder.
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates and startForeground all change the same
        // notification; its channel "audio_cache" is created in onCreate on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true; // Accept re-binding
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because the receivers and listeners registered below broadcast
        // through it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);
        // A static field, so the directory under the app's files dir named "audio_cache" applies
        // to every AudioCacheMap, not only this one.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; before that the builder's channel id
        // has no effect. The channel is low importance, hidden on the lock screen, and has no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(cacheListener);
        }
        // Hooks status changes of the current map to statusListener, so they are broadcast and
        // mark the cache as changed.
        this.cache.statusListener = this.statusListener;
        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice on the same instance.
        if (this.downloaderReceiver == null) {
            // The following actions on a FileDownloader are observed: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED, ERROR
            IntentFilter filter = new IntentFilter("com.torbefen.fullalbum.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torbefen.fullalbum.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torbefen.fullalbum.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torbefen.fullalbum.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torbefen.fullalbum.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            // The following actions on an AudioCacheSaver service are observed: SAVED, CANCELLED, ERROR
            IntentFilter filter = new IntentFilter("com.torbefen.fullalbum.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torbefen.fullalbum.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torbefen.fullalbum.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcast.registerReceiver(this.saverReceiver, filter);
                // No save is in flight at start, so the empty name lets startSaver accept any
                // file.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            // The following actions on an AudioCacheLoader service are observed: LOADED, FILE_NOT_FOUND, CANCELLED, ERROR
            IntentFilter filter = new IntentFilter("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.loaderReceiver, filter);
                // No load is in flight at start, so loadFile accepts any file.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            // The following actions on an AudioCacheUpdater service are observed: SAVED, CANCELLED, ERROR
            IntentFilter filter = new IntentFilter("com.torbefen.fullalbum.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torbefen.fullalbum.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torbefen.fullalbum.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcast.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving from this point on no longer touch
        // this instance.
        if (this.downloaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // savingFile was cleared above, so this final save starts even if one for the same file
        // was still in flight; its result is not received here because the saver receiver is
        // already gone.
        saveIfChanged();
        // The map may still sit in the static cacheMaps, so its listeners are cleared to stop it
        // calling into this destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart the service on its own with a
        // null intent after killing it.
        String action = intent.getAction();
        // START only brings the service up, running onCreate and so registering the receivers.
        if (action.equals("com.torbefen.fullalbum.offline.AudioCache.action.START")) {
            // null operation
        } else if (action.equals("com.torbefen.fullalbum.offline.AudioCache.action.SAVE_CACHE")) {
            // Save cache, optionally only if there are pending changes
            String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
            // With no FILENAME extra, the currently selected file is saved; if both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // For example with ONLY_IF_CHANGED set and lastChangeTime 1500 against lastSaveTime
            // 2000, nothing is saved; without the flag the save always starts unless that file is
            // already being saved.
            if (intent.getBooleanExtra("com.torbefen.fullalbum.offline.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.torbefen.fullalbum.offline.AudioCache.action.LOAD_CACHE")) {
            // Load given file into cache
            String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile ignores an empty name and a name already being loaded.
            loadFile(filename);
        } else if (action.equals("com.torbefen.fullalbum.offline.AudioCache.action.SET_ITEM")) {
            // pass
        } else if (action.equals("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes noLimit, which skips the already-cached check in
            // download(); the AUTOPLAY_INTENT extra is cast to PendingIntent.
            download(intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.torbefen.fullalbum.offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.torbefen.fullalbum.offline.AudioCache.action.DELETE")) {
            // The boolean result of deleteCached is not reported back to the sender.
            deleteCached(intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /*
     * FileDownloader broadcasts
     */

    // Upon receiving a local file downloader broadcast ("downloaded", "downloading", "progress", "cancelled", "error").
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name that download() or another requester stamped on the request,
            // echoed back in the downloader's broadcast.
            String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested for the file that is current now; after
            // selectFile switches files, earlier downloads count only if their URL is in the new
            // map.
            boolean current = (filename != null && filename.equals(AudioCacheService.this.currentFile));
            if ("com.torbefen.fullalbum.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // For a current download whose URL the map does not hold yet, setState is
                    // still called with that URL.
                    if (current || AudioCacheService.this.cache.contains(url)) {
                        String filePath = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.TO_PATH");
                        AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.DOWNLOADING);
                        // Tracking here also covers downloads not started through this service's
                        // download(); their end events then decrement activeCount too, and the
                        // clamp at 0 keeps the count from going negative.
                        AudioCacheService.this.trackDownload(url);
                        AudioCacheService.this.broadcastDownloading(url, filePath);
                    }
                }
            }
            // A separate if, not else if, but an intent has one action, so at most one branch of
            // the two chains runs.
            if ("com.torbefen.fullalbum.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || AudioCacheService.this.cache.contains(url)) {
                        String filePath = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.TO_PATH");
                        // The entry is marked cached before its state becomes DOWNLOADED.
                        AudioCacheService.this.cache.setCached(url, true);
                        AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.DOWNLOADED);
                        // download() put AUTOPLAY and AUTOPLAY_INTENT in the request; they are
                        // read here from the downloader's broadcast.
                        boolean autoplay = intent.getBooleanExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException, which is ignored so only the autoplay is
                                    // skipped.
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingUrls, since isPending
                        // would be false afterwards.
                        boolean releaseLock = (current || AudioCacheService.this.isPending(url));
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(url, filePath);
                        if (releaseLock) {
                            // The last finished download saves pending changes and removes the
                            // foreground notification, because stopForeground(true) also removes
                            // it.
                            AudioCacheService.this.activeCount--;
                            if (AudioCacheService.this.activeCount <= 0) {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file name is handed to
                    // AudioCacheUpdater, so that file's map records it. Its SAVED, CANCELLED or
                    // ERROR result comes back through AudioCacheUpdaterReceiver. A URL that is
                    // also in the current map has already been handled above, so its autoplay is
                    // not sent again.
                    if (!current) {
                        // The download belongs to another cache file, so that file is updated separately
                        String filePath = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.TO_PATH");
                        // All four values must be non-empty, otherwise the other file's map is not
                        // updated at all.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent downloadIntent = new Intent("com.torbefen.fullalbum.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra first, so the three puts below
                            // override any keys of the same name.
                            if (intent != null) downloadIntent.putExtras(intent.getExtras());
                            downloadIntent.putExtra("com.torbefen.fullalbum.offline.extra.AUDIO_CACHE_FILENAME", filename);
                            downloadIntent.putExtra("com.torbefen.fullalbum.offline.extra.KEY", url);
                            downloadIntent.putExtra("com.torbefen.fullalbum.offline.extra.PATH", filePath);
                            if (AudioCacheService.this.cache.contains(url)) downloadIntent.removeExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY");
                            // On Android O and later a service started this way must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || AudioCacheService.this.cache.contains(url)) {
                        // Missing byte counts read as 0; both are cast to int because setProgress
                        // takes ints.
                        long progress = intent.getLongExtra("com.torbefen.fullalbum.offline.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.torbefen.fullalbum.offline.extra.TOTAL_BYTES", 0);
                        String shownName = "";
                        String filePath = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.TO_PATH");
                        if (filePath != null) {
                            shownName = filePath;
                            // For example "/data/files/audio_cache/track.mp3" shows as
                            // "track.mp3"; a backslash is tried only when no slash exists, and
                            // with neither the whole path is shown.
                            int index = shownName.lastIndexOf('/');
                            if (index < 0) index = shownName.lastIndexOf('\\');
                            if (index >= 0) shownName = shownName.substring(index + 1);
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(shownName).setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground in download(), so this replaces the
                        // foreground notification rather than adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || AudioCacheService.this.cache.contains(url)) {
                        // The state is set for any matching URL, but the foreground count is
                        // released only for current or tracked downloads.
                        AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.CANCELLED);
                        if (current || AudioCacheService.this.isPending(url)) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(url);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                            AudioCacheService.this.activeCount--;
                            if (AudioCacheService.this.activeCount <= 0) {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || AudioCacheService.this.cache.contains(url)) {
                        AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.ERROR);
                        // The message travels in the FILE extra here, whereas broadcastFailure
                        // puts the message in ERROR_MESSAGE and the URL in FILE.
                        String error = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.torbefen.fullalbum.offline.extra.FILE", error);
                            AudioCacheService.this.localBroadcast.sendBroadcast(errorIntent);
                        } else AudioCacheService.this.broadcastError();
                        // Same release as for a cancelled download: forget the URL, decrement, and
                        // at 0 save and leave the foreground.
                        if (current || AudioCacheService.this.isPending(url)) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(url);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                            AudioCacheService.this.activeCount--;
                            if (AudioCacheService.this.activeCount <= 0) {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Sends out a local broadcast "error" message.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    // Sends out a local broadcast "error" message with an error message.
    final void broadcastFailure(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FILE", url);
        localBroadcast.sendBroadcast(intent);
    }

    /*
     * AudioCacheSaver broadcasts
     */

    // Upon receiving a local AudioCacheSaver broadcast ("saved", "cancelled", "error").
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbefen.fullalbum.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // Stamped with the save's start, so changes made while it ran stay unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        // loadFile already clears pendingFile when it matches, and the clear after
                        // it covers the case where loadFile skipped the request because that file
                        // is already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime is left as it was, so the changes still count as unsaved and
                    // the next saveIfChanged retries.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // As with a cancel, lastSaveTime stays, so a failed save is retried by the
                    // next saveIfChanged.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    // Starts saving a cache map to a file unless the same file is being saved already.
    private void startSaver(String filename, AudioCacheMap cache) {
        // A null or empty name, or a null map, starts nothing and leaves savingFile unchanged.
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // Only one save per file name can be in flight. A second request for the file
                // already in savingFile is dropped, even if more changes were made since.
                // saveIfChanged will pick those up later, because the SAVED that arrives sets
                // lastSaveTime to the time this save started.
                if (!filename.equals(this.savingFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The intent carries only the file name, so the map is placed in the static
                    // cache under that name before the saver starts.
                    putCache(filename, cache);
                    intent.putExtra("com.torbefen.fullalbum.offline.extra.FILENAME", filename);
                    this.savingFile = filename;
                    // Taken just before the saver starts, so any change stamped after this moment
                    // stays unsaved after SAVED.
                    this.savingTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    // Saves cache into file if there are unsaved changes.
    private void saveIfChanged() {
        // Always saves to currentFile; with no file selected, startSaver ignores the empty name
        // and nothing is saved.
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(this.currentFile, this.cache);
        }
    }

    /*
     * AudioCacheLoader broadcasts
     */

    // Upon receiving a local AudioCacheLoader broadcast ("loaded", "cancelled", "file not found", "error").
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results in two modes: MERGE_AND_DELETE loads requested by mergeFromFile,
         * and plain loads of the current file requested by loadFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded file's map absorbs the current map, replaces it,
                    // and the source file is then deleted and marked not found.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.torbefen.fullalbum.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergedIntoCurrent = false;
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                            // Looks up the map stored under the loaded file's name; without one
                            // nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                newCache.deleteCallback = AudioCacheService.this.cacheListener;
                                newCache.statusListener = AudioCacheService.this.statusListener;
                                if (newCache != AudioCacheService.this.cache) {
                                    // mergeFrom is called on the loaded map with the current map
                                    // as its argument, and the loaded map then becomes the current
                                    // one.
                                    if (AudioCacheService.this.cache != null) newCache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = newCache;
                                // Stores the new map under the current file's name, so the static
                                // cache and this.cache point at the same object.
                                AudioCacheService.putCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's files
                                // directory; the deletion runs asynchronously and its result is
                                // ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(filePath);
                                }
                                // Marks the merged source so mergeFromFile never starts a loader
                                // for it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                mergedIntoCurrent = true;
                            }
                        }
                        if (mergedIntoCurrent) {
                            // Marks the merged content as changed, so the next saveIfChanged
                            // writes it to the current file.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // loadingFile still holds this name at this point, so if switchTo finds no
                        // map and calls loadFile, that call is skipped by the guard instead of
                        // loading the file again.
                        AudioCacheService.this.switchTo(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFile)) {
                            AudioCacheService.this.pendingFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
                // Only the load in flight is reported; a result for a name replaced by a later
                // loadFile is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torbefen.fullalbum.offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is only marked, so later mergeFromFile calls skip it;
                    // nothing is broadcast and loadingFile is untouched.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.torbefen.fullalbum.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torbefen.fullalbum.offline.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    // Switches the cache to another cache file.
    private void switchTo(String filename, boolean merge) {
        // For a file with no map yet, a map is registered under its name before its load starts,
        // so lookups by name find it at once: the current one with merge set, else a fresh empty
        // one. With merge set, an existing map absorbs the current entries before it replaces them.
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            // Without merge a fresh empty map is used; with merge the current map object is kept
            // and becomes the new file's map, so entries made so far carry over.
            if (!merge || this.cache == null) this.cache = new AudioCacheMap(cacheListener);
            this.cache.statusListener = this.statusListener;
            putCache(filename, this.cache);
            // The load result arrives later as a LOADED broadcast; by then currentFile equals this
            // name, so AudioCacheLoaderReceiver applies it.
            loadFile(filename);
        } else {
            newCache.deleteCallback = this.cacheListener;
            newCache.statusListener = this.statusListener;
            // Skipped when both are the same object, so a map never merges into itself.
            if (merge && cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        // Set last and on every path, so currentFile always names the file whose map is now
        // this.cache.
        this.currentFile = filename;
    }

    // Starts loading contents from a cache file.
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.torbefen.fullalbum.offline.extra.FILENAME", filename);
                this.loadingFile = filename;
                // Started with startService, unlike the saver and updater, which use
                // startForegroundService.
                startService(intent);
                if (filename.equals(AudioCacheService.this.pendingFile)) {
                    AudioCacheService.this.pendingFile = "";
                }
            }
        }
    }

    /*
     * AudioCacheUpdater broadcasts
     */

    // Upon receiving a local AudioCacheUpdater broadcast ("saved", "cancelled", "error"),
    // update our memory cache.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torbefen.fullalbum.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.KEY");
                if (url != null && url.length() > 0) {
                    String filePath = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // As in the downloader receiver, a cancelled PendingIntent only
                                // skips the autoplay.
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast goes out either way; only a tracked URL also
                    // releases its share of activeCount.
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(url, filePath);
                        AudioCacheService.this.activeCount--;
                        if (AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else AudioCacheService.this.broadcastDownloaded(url, filePath);
                }
            } else if ("com.torbefen.fullalbum.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.KEY");
                if (url != null && url.length() > 0) {
                    // An untracked URL is ignored here, with no broadcast.
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.activeCount--;
                        if (AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.torbefen.fullalbum.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Same handling as a cancel: only a tracked URL is forgotten and releases the
                    // count, and nothing is broadcast.
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.activeCount--;
                        if (AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
     * API
     */

    // Tracks the given download.
    private void trackDownload(String url) {
        if (this.pendingUrls == null) this.pendingUrls = new ArraySet<>();
        this.pendingUrls.add(url);
    }

    // Determines if a download of the given URL is being tracked.
    final boolean isPending(String url) {
        return (this.pendingUrls != null && url != null && this.pendingUrls.contains(url));
    }

    /*
     * AudioCacheControl
     */

    @Override
    public void mergeFromFile(String filename) {
        if (filename.length() > 0) {
            boolean startLoader = true;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    // The key "notfound_" plus the file name matches the one written by
                    // markNotFound, for example "notfound_old.cache".
                    startLoader = !sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (startLoader) {
                // No loadingFile guard applies here, so each call that passes these checks starts
                // another loader.
                if (!filename.equals(this.currentFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.torbefen.fullalbum.offline.extra.FILENAME", filename);
                    intent.putExtra("com.torbefen.fullalbum.offline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    // Saves the cache into the named file.
    private void saveCache(String filename) {
        startSaver(filename, this.cache);
    }

    @Override
    public boolean download(String url, boolean noLimit, boolean autoplay, PendingIntent autoplayIntent) {
        // Tracked URLs return at once, so a second request for a download in progress starts
        // nothing new.
        if (isPending(url)) return true;
        if (this.cache != null && url != null && url.length() > 0) {
            if (!noLimit) {
                // noLimit skips this check, so a cached file is downloaded again; a cached entry
                // whose file is gone also falls through to a new download.
                if (this.cache.isCached(url)) {
                    String filePath = this.cache.getPath(url);
                    File file = new File(filePath);
                    if (file.exists()) {
                        this.cache.setState(url, CacheItem.CacheItemState.READY);
                        broadcastAlreadyInCache(url, filePath);
                        return true;
                    }
                }
            }
            if (ConnectivityUtils.isAvailable()) {
                this.cache.setState(url, CacheItem.CacheItemState.QUEUED);
                // Creates the cache directory if missing; the result of mkdirs is not checked.
                new File(this.cache.getDirectory()).mkdirs();
                // The derived path is stored in the map before the request, so getCachePath
                // returns it while the download runs.
                String filePath = this.cache.makePath(url);
                this.cache.setPath(url, filePath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", url);
                intent.putExtra("com.torbefen.fullalbum.offline.extra.TO_PATH", this.cache.getPath(url));
                intent.putExtra("com.torbefen.fullalbum.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", autoplay);
                // Stamps the file current at request time; FileDownloaderReceiver uses it to route
                // the result to this map or to AudioCacheUpdater.
                intent.putExtra("com.torbefen.fullalbum.offline.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.torbefen.fullalbum.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                // OVERWRITE sent to the downloader is false whatever noLimit is.
                intent.putExtra("com.torbefen.fullalbum.offline.extra.OVERWRITE", false);
                // text/html is the type listed as unacceptable.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.torbefen.fullalbum.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Only a download that starts is counted, so each one holds the service in the
                // foreground until its end releases the count.
                Notification note = getNotificationBuilder().setContentText("").build();
                this.activeCount++;
                // Uses the same notification id that PROGRESS updates later reuse.
                this.startForeground(R.id.audio_download_notification, note);
                startService(intent);
                trackDownload(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean startDownload(String url) {
        return download(url, false, false, null);
    }

    @Override
    public void cancelDownload(String url) {
        if (this.cache != null && url != null && url.length() > 0) {
            CacheItem.CacheItemState status = this.cache.getState(url);
            if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.torbefen.fullalbum.offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", url);
                intent.putExtra("com.torbefen.fullalbum.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.torbefen.fullalbum.offline.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    @Override
    public void setItem(String url, CacheItem.CacheItemState status) {
        if (this.cache != null) {
            this.cache.setState(url, status);
        }
    }

    @Override
    public void setInProgress(String url, boolean state) {
        if (this.cache != null) {
            this.cache.setCached(url, state);
        }
    }

    @Override
    public void setProgress(String url, int percent) {
        if (this.cache != null) {
            this.cache.setProgress(url, percent);
        }
    }

    @Override
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFile)) return;
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    switchTo(filename, true);
                    return;
                } else {
                    // Stored before saving so the current map stays reachable by name after the
                    // switch replaces this.cache.
                    putCache(this.currentFile, this.cache);
                    saveCache(this.currentFile);
                }
            }
            // For example switching from "a" to "b" saves "a", then uses the map stored under "b"
            // or a fresh one whose content is loaded from file "b".
            switchTo(filename, false);
        }

    }

    @Override
    public boolean isCached(String url) {
        return (this.cache != null ? this.cache.isCached(url) : false);
    }

    @Override
    public String getCachePath(String src) {
        // Returns an empty string when no map exists.
        return (this.cache != null ? this.cache.getPath(src) : "");
    }

    @Override
    public boolean deleteCached(String url) {
        if (this.cache != null && url != null && url.length() > 0) {
            if (ConnectivityUtils.isAvailable()) {
                if (this.cache.isCached(url)) {
                    final String filePath = this.cache.getPath(url);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The deletion runs asynchronously; on success the entry is marked
                            // uncached and READY and a DELETED broadcast follows, otherwise an
                            // ERROR broadcast carries the path.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        AudioCacheService.this.cache.setCached(url, false);
                                        AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(url, filePath);
                                    } else {
                                        broadcastFailure(url, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                            return true;
                        } else {
                            // A cached entry whose file is already gone is cleared at once,
                            // without any broadcast.
                            this.cache.setCached(url, false);
                            this.cache.setState(url, CacheItem.CacheItemState.READY);
                            return true;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isTracked(String url) {
        return (this.cache != null) ? this.cache.contains(url) : false;
    }

    @Override
    public CacheItem getCacheItem(String filename) {
        // With no map, CacheItem.empty() is returned instead of null.
        return (this.cache != null ? this.cache.getItem(filename) : CacheItem.empty());
    }

    // Sends out a local broadcast "deleted" message.
    final void broadcastDeleted(String srcUrl, String destPath) {
        // Carries the source URL in FROM_URI and the deleted file's path in TO_PATH.
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", srcUrl);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.TO_PATH", destPath);
        localBroadcast.sendBroadcast(intent);
    }

    // Sends out a local broadcast "downloading" message.
    private void broadcastDownloading(String srcUrl, String destPath) {
        // Sent on the downloader's DOWNLOADING event after the entry is set to DOWNLOADING and
        // tracked.
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", srcUrl);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.TO_PATH", destPath);
        localBroadcast.sendBroadcast(intent);
    }

    // Sends out a local broadcast "downloaded" message.
    final void broadcastDownloaded(String srcUrl, String destPath) {
        // Sent for downloads of the current map and for those finished through AudioCacheUpdater.
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", srcUrl);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.TO_PATH", destPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent by download() when a cached file already exists and noLimit is false; the entry is set
     * to READY first.
     */
    private void broadcastAlreadyInCache(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", url);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent only for a SAVED result matching savingFile, after lastSaveTime is updated.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbefen.fullalbum.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbefen.fullalbum.offline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    // Stores an indicator to preferences that the given file name cannot be loaded.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

}
