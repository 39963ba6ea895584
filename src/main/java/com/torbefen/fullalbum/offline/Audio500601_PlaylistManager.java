/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the loaded playlist from four string-array resources, and
 * SAVE writes the loaded playlist to a file. Each step records its PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static query methods can read progress from any
 * ContextWrapper. Results reach listeners only as local broadcasts whose actions start with
 * ACTION_PREFIX. The last loaded or expanded playlist is kept in a static field, and EXPAND and
 * SAVE read it, so a successful LOAD or a setLoadedPlaylist call must come first.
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

public class Audio500601_PlaylistManager extends IntentService {
	/**
	 * Used both for incoming actions (action.LOAD, action.EXPAND, action.SAVE, action.CANCEL) and
	 * for outgoing broadcasts (broadcast.*), so senders and receivers must build names from this
	 * same prefix.
	 */
	private static final String ACTION_PREFIX =
			"com.torbefen.fullalbum.offline.Audio500601.PlaylistManager.";
	private static final String PREF_NAME = "com.torbefen.fullalbum.offline.Audio500601.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance; it is only replaced by a successful LOAD,
	 * a successful EXPAND or setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Returns UNKNOWN when the preferences are null or no STATUS key has been written yet; a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set to true only by a CANCEL intent on the main thread and read by the worker thread;
	 * nothing in this class resets it, so later jobs in the same instance also report as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
	 * main thread mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio500601_PlaylistManager() {
		super("Audio500601_PlaylistManager");
	}

	/**
	 * Receivers learn which step failed from the STATUS extra; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent allDone = new Intent();
		allDone.setAction(ACTION_PREFIX + "broadcast.ERROR");
		allDone.addCategory(Intent.CATEGORY_DEFAULT);
		allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(allDone);
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which only tests when maxLoadAge >
	 * 0, so a file of any age is accepted; an intent without this extra gets the one-day default
	 * instead.
	 */
	static Intent createLoadIntent(Context context,
								   String filename) {
		Intent onLoadCompleted = new Intent(ACTION_PREFIX +
										 "action.LOAD",
				 null,
				 context,
				 Audio500601_PlaylistManager.class);
		onLoadCompleted.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
		onLoadCompleted.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return onLoadCompleted;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = (getStatus(context) == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * Each of these checks reads the persisted status, so they reflect the last setStatus call
	 * even from a different component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus oldStatus = getStatus(context);
		boolean result = (oldStatus == PlaylistStatus.LOADING || oldStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus oldStatus = getStatus(context);
		boolean result = (oldStatus == PlaylistStatus.SAVING || oldStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is fresh
	 * enough; otherwise returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND, or
	 * left at LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAge) {
		Playlist result = null;

		// Kept in the field so CANCEL and onDestroy can mark this file cancelled while load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				final long started = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					//canceled: do nothing else (return null); failed: ERROR_LOADING
					if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					boolean tooOld = false;
					// Age is measured from when loading started. Example: maxLoadAge 86400000 and
					// a timestamp 90000000 ms before start gives fileAge 90000000 > 86400000, so
					// STALE; a timestamp after the start gives a negative age, also treated as too
					// old.
					long fileAge = started - playlistFile.timestamp;
					if (maxLoadAge > 0) {
						if (fileAge < 0 || fileAge > maxLoadAge)
							tooOld = true;
					}

					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is registered with AudioService; stale or failed
						// loads are not.
						AudioService.addPlaylist(result);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, as FileNotFoundException is a
				// subclass and would otherwise map to ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio500601_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file being saved is not marked cancelled here; only a running or pending file outside
		// the SAVING status is.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if (playlistExpander != null && //expander exists
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day are rejected as STALE.
				final long maxLoadAge = intent.getLongExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
																										//day

				if (filename == null || "".equals(filename)) {
					// A null or empty name fails at once without creating a PlaylistFile.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist result = loadPlaylist(filename, maxLoadAge);

					//handle cancel/failure to load
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation wins over a result: a playlist returned by loadPlaylist is
						// dropped and not stored. A cancelled expander left from an earlier EXPAND
						// in this instance also leads here.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result == null) {
						//failed load
						Intent allDone = new Intent();
						// The STATUS extra tells why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						allDone.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						allDone.addCategory(Intent.CATEGORY_DEFAULT);
						allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS", status.name());
						allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(allDone);
					}
					else if (result != null) {
						// Stored in the static field so later EXPAND and SAVE intents operate on
						// it.
						loadedPlaylist = result;

						//locally broadcast that playlist was loaded
						Intent allDone = new Intent();
						allDone.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						allDone.addCategory(Intent.CATEGORY_DEFAULT);
						allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);
						allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.PLAYLIST_ID", result.id);
						broadcastManager.sendBroadcast(allDone);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist; the expansion works on this reference even if
				// the field is replaced meanwhile.
				Playlist input = loadedPlaylist;
				String playlistId = null;
				boolean saveAfterExpanding = false;

				Playlist result = null;

				if (input == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = input.id;
					// All four ids must be supplied, as getStringArray throws
					// Resources.NotFoundException for an id it cannot find, and 0 is the default
					// here.
					int files_resId = intent.getIntExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_resId = intent.getIntExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_resId = intent.getIntExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int types_resId = intent.getIntExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					//if a filename is given and saving was requested, the expanded playlist is saved
					String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME");
					// A missing filename (null) also passes this test, so a save request then
					// reaches savePlaylist with null and ends as ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					//before expansion, ensure not canceled already
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
					}
					else if (input != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a CANCEL or onDestroy can cancel the build
							// while addTracks runs.
							playlistExpander = new Playlist.PlaylistBuilder(input.id, input.name);
							if (playlistExpander != null) {
								final String[] files_xmlres = res.getStringArray(files_resId);
								final String[] titles_xmlres = res.getStringArray(titles_resId);
								final String[] descriptions_xmlres = res.getStringArray(descriptions_resId);
								final String[] types_xmlres = res.getStringArray(types_resId);

								//copy metadata from another playlist
								playlistExpander.title = input.title;
								playlistExpander.description = input.description;
								playlistExpander.author = input.author;
								playlistExpander.category = input.category;

								result = playlistExpander.addTracks(files_xmlres, titles_xmlres, descriptions_xmlres,
										types_xmlres).build();
							}
						}
					}

					//check for cancel/fail of expansion proccess
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						// Checked before the result, so a cancelled build is discarded even if
						// build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.addPlaylist(result);
						
						//replace (expanded) loadedPlaylist
						if (result != null) {
							Intent allDone = new Intent();
							allDone.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							allDone.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so a receiver calling getLoadedPlaylist
							// already sees the expanded playlist.
							loadedPlaylist = result;
							allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(allDone);
						}

						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// Saves whatever loadedPlaylist holds; if nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist input = loadedPlaylist;
				String filename = intent.getStringExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME");
				savePlaylist(input, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist or a null or empty name skips straight to the ERROR_SAVING broadcast, as
	 * does an IOException from save.
	 */
	private void savePlaylist(Playlist result, String filename) {
		if (result != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a file wrapping this playlist; with the SAVING status set,
			// onDestroy leaves it uncancelled.
			playlistFile = new Playlist.PlaylistFile(result);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent allDone = new Intent();
				allDone.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				allDone.addCategory(Intent.CATEGORY_DEFAULT);
				allDone.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(allDone);
				// Returning here keeps a successful save from falling into the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				//fall to process as an error
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startid);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
}
