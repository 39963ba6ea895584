/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved playlist file, accepts it
 * only if it is young enough, and registers it with AudioService. An expand builds a new playlist
 * from the static lastPlaylist template plus four string-array resources, and may save it
 * afterwards; a save writes lastPlaylist to a file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * isLoading, isExpanding and isSaving helpers. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the worker's current loader or expander.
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

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio500603_PlaylistManager extends IntentService {
   /**
    * Acted on in onStartCommand before queuing; onHandleIntent does nothing with it.
    */
   public static final String ACTION_CANCEL
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.action.CANCEL";

   /**
    * Needs lastPlaylist to be set and the four resource-id extras to name string arrays.
    */
   public static final String ACTION_EXPAND
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.action.EXPAND";

   public static final String ACTION_LOAD
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.action.LOAD";

   public static final String ACTION_SAVE
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.action.SAVE";

   public static final String BROADCAST_PLAYLIST_EXPANDED
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   public static final String BROADCAST_PLAYLIST_LOADED
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_LOADED";

   public static final String BROADCAST_PLAYLIST_SAVED
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_SAVED";

   public static final String BROADCAST_PLAYLIST_NOT_LOADED
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   public static final String BROADCAST_ERROR
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager.broadcast.ERROR";

   /**
    * Static, so it outlives a single service instance. A successful load or expand sets it, as
    * does setLastPlaylist; expand reads it as the template and save writes it out.
    */
   private static Playlist lastPlaylist;

   /**
    * Written on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
    * hence volatile.
    */
   private volatile boolean cancelled;

   /**
    * The file object of the current load or save; onStartCommand and onDestroy may set its state
    * to CANCELLED from the main thread.
    */
   private volatile Playlist.PlaylistFile loader;

   /**
    * The builder of the current expand; the main thread may call cancel on it while the worker is
    * building.
    */
   private volatile Playlist.PlaylistBuilder expander;

   /**
    * Assigned in onCreate; every broadcast goes through it, so results stay inside the app
    * process.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * A multiple use status code for broadcasts to communicate specific error conditions.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public static final String EXTRA_FILENAME
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME";

   public static final String EXTRA_SAVE_AFTER_EXPANDING
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   public static final String EXTRA_FILES_RES_ID
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID";

   public static final String EXTRA_DESCRIPTIONS_RES_ID
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   public static final String EXTRA_MAX_AGE_MILLISECS
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

   public static final String EXTRA_PLAYLIST_ID
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.PLAYLIST_ID";

   public static final String EXTRA_STATUS
         = "com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS";

   private static final String PREFS
         = "com.torbefen.fullalbum.offline.Audio500603.PlaylistManager";

   private static final String PREF_STATUS = "STATUS";

   public Audio500603_PlaylistManager() {
      // The name given to the worker thread.
      super("Audio500603_PlaylistManager");
   }

   /**
    * Creates an intent that asks this service to load the playlist from the given file.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      // A max age of zero loads the saved copy of the playlist regardless of its age
      Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio500603_PlaylistManager.class
      );
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist or null and leaves the outcome in status: FRESH, STALE, NOT_FOUND or
    * ERROR_LOADING. Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
    * before now, age exceeds the limit, so the status is STALE and null is returned. A timestamp
    * later than now gives a negative age, which is also STALE unless the max age is zero or less.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistFile();
      if (loader != null) {
         try {
            // Taken before the load, so the time spent reading the file is not counted as age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // Returns null; a cancelled load keeps the status the caller set, and a failed one
            // reaches the not-loaded broadcast reporting ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
               if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
               return playlist;
            }
            long age = now - loader.timestamp;
            // A non-positive max age accepts the file whatever its age
            if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
               playlist = loader.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // Only a fresh playlist is registered with AudioService; a stale one is dropped.
               AudioService.addPlaylist(playlist);
            } else {
               setStatus(PlaylistStatus.STALE);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Gets the most recent {@link PlaylistStatus} that <code>PlaylistManager</code> has
    * set, from the {@link android.content.SharedPreferences}.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      // UNKNOWN is returned when no status has ever been stored. Enum.valueOf throws if the stored
      // name is not a constant of PlaylistStatus.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
         }
      }
      return status;
   }

   /**
    * Returns PREFS with a trailing dot appended.
    */
   public static String getPrefsName() {
      return PREFS + ".";
   }

   /**
    * Lets callers provide the template for an expand or the source for a save without running a
    * load.
    */
   static void setLastPlaylist(Playlist playlist) {
      lastPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist or a null or empty file name writes nothing and reports ERROR_SAVING.
      if ((
            (playlist == null) || (fileName == null) || ("".equals(fileName)))) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // Stored in loader while status is SAVING, so onDestroy leaves this write running instead
         // of cancelling it.
         loader = new Playlist.PlaylistFile(playlist);
         if (loader != null) {
            try {
               loader.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);

               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(EXTRA_FILENAME, fileName);
               broadcastManager.sendBroadcast(broadcast);
            } catch (FileNotFoundException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
            }
         }
      }
   }

   private void setStatus(final PlaylistStatus newStatus) {
      // The field feeds the broadcasts of this instance. commit writes the preference
      // synchronously, so getStatus called elsewhere sees the new value once this returns.
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends the current status, so callers call setStatus first. The file name and id extras are
    * added only when non-null.
    */
   private void broadcastError(final String fileName, final String id) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null) {
         broadcast.putExtra(EXTRA_FILENAME, fileName);
      }
      if (id != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
      }
      broadcastManager.sendBroadcast(broadcast);
   }

   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      // Reads the persisted value rather than the field, so it works from any context without a
      // service instance.
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING counts as loading too.
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING counts as saving as well; an expand with saveAfterExpanding ends in a save.
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);

   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish; a pending or running load is marked cancelled.
      if (status != PlaylistStatus.SAVING) {
         if ((loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * This method is invoked on the worker thread with a request to process. Only one
    * Intent is processed at a time, but the processing happens on a worker thread that
    * runs independently from other application logic. So, if this code takes a long time,
    * it will hold up other requests to the same IntentService, but it will not hold up
    * anything else. When all requests have been handled, the IntentService stops itself,
    * so you should not call {@link #stopSelf}.
    *
    * @param intent The value passed to {@link
    *               android.content.Context#startService(android.content.Intent)}.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Persisted before any work, so pollers see LOADING for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is 86,400,000 ms, which is 24 hours.
            final long maxAgeMillis = intent.getLongExtra(
                  EXTRA_MAX_AGE_MILLISECS,
                  86400000L
            );
            if ((fileName != null) && (!"".equals(fileName))) {
               Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

               // The service-wide flag and the loader or expander cancel states both end as
               // CANCELLED_LOADING with an error broadcast, and any loaded playlist is discarded.
               if (cancelled) {
                  playlist = null;
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               } else if (((loader != null) && (loader.isCancelled())) || ((expander != null) &&
                     (expander.isCancelled()))) {
                  playlist = null;
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Kept as the template for a later expand and the source for a later save.
                     lastPlaylist = playlist;
                     broadcast.putExtra(EXTRA_FILENAME, fileName);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                  // ERROR_LOADING.
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, fileName);
                  broadcastManager.sendBroadcast(broadcast);
               }
            } else {
               // A missing or empty file name never reaches loadPlaylist.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so the whole expand works on one template.
            Playlist template = lastPlaylist;
            if (template != null) {
               final String id = template.id;
               Playlist newPlaylist = null;
               // A missing extra gives 0, which is not a valid resource id; callers supply all
               // four ids.
               final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int resDescriptions = intent.getIntExtra(
                     EXTRA_DESCRIPTIONS_RES_ID,
                     0
               );
               final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // An empty file name disables saving, but a null one passes this test and reaches
               // savePlaylist, which then reports ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(fileName))
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // Skips building when a cancel arrived before this intent was handled.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, template.id);
               } else if (template != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // The builder takes id and title from the template; description, genre,
                     // author and cover art are copied next, and tracks come from the four
                     // parallel resource arrays.
                     expander = new Playlist.PlaylistBuilder(template.id, template.title);
                     if (expander != null) {
                        String[] files = resources.getStringArray(resFiles);
                        String[] titles = resources.getStringArray(resTitles);
                        String[] descriptions = resources.getStringArray(resDescriptions);
                        String[] trackTypes = resources.getStringArray(resTrackTypes);
                        expander.description = template.description;
                        expander.genre = template.genre;
                        expander.author = template.author;
                        expander.coverArt = template.coverArt;
                        newPlaylist = expander
                              .addTracks(files, titles, descriptions, trackTypes)
                              .build();
                     }
                  }
               }

               // A cancel during the build wins even if build returned a playlist.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               } else if (newPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  // The expanded playlist replaces the old one in AudioService only after a
                  // successful expand. On cancel or error the old one stays registered.
                  AudioService.addPlaylist(newPlaylist);

                  if (newPlaylist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Updated only on success, so a failed expand leaves the template in place
                     // for a retry.
                     lastPlaylist = newPlaylist;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }

                  // Runs after the expanded broadcast; savePlaylist then moves the status on from
                  // EXPANDED to SAVING and SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(newPlaylist, fileName);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            } else {
               // No template: nothing was loaded or set, so there is no id to report.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
            savePlaylist(lastPlaylist, fileName);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
      // effect while an earlier request is still running on the worker.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         // This gets checked in subsequent handler; avoid unnecessary load / expand
         cancelled = true;

         // Ask loader to stop
         if (loader != null) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }

         // Ask expander to stop
         if (expander != null) {
            expander.cancel();
         }
         // Stop the service
         stopSelf();
      }
      // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
