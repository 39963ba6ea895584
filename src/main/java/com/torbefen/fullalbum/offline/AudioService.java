/*
 * onStartCommand turns the PLAY, PAUSE, STOP, PREV and NEXT actions into calls to play, pause and
 * stop, which share one MediaPlayer, the current playlist, the current item and the playback
 * state. play releases any old player, picks the data source (a cached file from the
 * audio_cache.dat map, an asset, or the remote url) and prepares it asynchronously; onPrepared
 * then starts it. Each change of state goes through setState, which broadcasts it and, on Playing,
 * starts a loop that broadcasts the position every second. When a track ends, onCompletion asks
 * the playlist for the next one or stops. Any failure goes through fail, which stops and
 * broadcasts ERROR.
 */
package com.torbefen.fullalbum.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist through MediaPlayer. Started with the PLAY, PAUSE, STOP, PREV and
 * NEXT actions and bound by the screens; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared, and the player is only queried for
	 * position or duration in Playing or Paused.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * The action names must match what the screens put in their intents; the getXxxAction methods
	 * below build them from this prefix.
	 */
	private static final String ACTION = "com.torbefen.fullalbum.offline.audio.action.";
	private static final String BROADCAST = "com.torbefen.fullalbum.offline.broadcast.";
	private static final String EXTRA = "com.torbefen.fullalbum.offline.extra.";

	/** The playlists known by id, so that a PLAY intent can name its playlist. */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

	/** Reset to 0 after each hand-over; the track that setAutoPlay(true) starts. */
	public int startIndex;

	/**
	 * Bound to the main looper, so the position loop and any posted work run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set by each play() and kept after the track ends, so isStreaming also checks the state.
	 */
	private boolean streaming;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends on its own: once the state leaves Playing, it stops posting itself.
			// setState restarts it.
			if (state == PlaybackState.Playing) {
				send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** Registers a loaded playlist under its id; an expanded one replaces it. */
	static void addPlaylist(Playlist playlist) {
		// A playlist with no id can't be named by a PLAY intent, so it isn't stored.
		if (playlist != null && playlist.id != null) {
			playlists.put(playlist.id, playlist);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder holding this service, through which the screens call the
		// public methods below.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an intent with no action matches none of the actions, so nothing
		// happens.
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action)) {
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// The playlist only changes when the id differs; a PLAY with the current id keeps the
			// current playlist.
			if (id != null && (playlist == null || !id.equals(playlist.id))) {
				Playlist known = playlists.get(id);
				// With an unregistered id, the caller's PLAYLIST_LOAD_INTENT is fired, if there is
				// one, and nothing is played.
				if (known == null) {
					sendPendingIntent((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
					return START_NOT_STICKY;
				}
				playlist = known;
			}
			// TRACK_INDEX defaults to 0. With -1, advance(MANUAL) picks the first track in play
			// order. If advance reports false, -1 goes on to play(), which ignores an index that
			// isValidIndex rejects.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
			// No current track (-1): the first in play order.
			if (index < 0 && playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
				index = playlist.getCurrentIndex();
			}
			play(index);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			// NEXT plays only when advance reports a track to go to; otherwise the current track
			// keeps playing.
			if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releasing first frees the MediaPlayer and cancels the position loop before the service
		// goes away.
		release();
		super.onDestroy();
	}

	private void sendPendingIntent(PendingIntent pendingIntent) {
		if (pendingIntent != null) {
			try {
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/** Plays the track at index; the paused current track resumes. */
	private void play(int index) {
		// A null playlist or an invalid index is ignored, and neither the state nor the player
		// changes.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// The check compares the same object, and only in Paused. A repeated PLAY of the paused
		// track resumes from where it stopped and sends no TRACK_CHANGED.
		if (state == PlaybackState.Paused && item == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player must be released before a new one is made. The state is left as it is
		// until setState(Preparing) below.
		release();
		currentItem = item;
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// A remote file in the offline cache (the screens' audio_cache.dat) plays from there.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			// A cached file is used only when the audio_cache.dat map is loaded and marks this url
			// as downloaded.
			String cached = cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : null;
			// For example, a FILE track with a cached copy gives false, and a STREAM track gives
			// true. Asset tracks always give false.
			streaming = !item.isLocal() && cached == null;
			if (!item.isLocal()) {
				player.setDataSource(cached != null ? cached : item.url);
			} else {
				String folder = playlist.folder;
				// With folder "album" and url "a.mp3", the asset opened is "album/a.mp3". With a
				// null or empty folder, the url alone is used.
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource has returned.
				fd.close();
			}
			// Preparing is broadcast before preparation starts. onPrepared moves on to Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			fail(item.title + ": " + e.getMessage());
		}
	}

	private void pause() {
		// Pausing only acts while Playing. A pause during Preparing is dropped.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// PLAYER_TYPE is always 0 here.
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
		if (state == PlaybackState.Playing) {
			// Removing before posting keeps a single position loop running when Playing is set
			// again, for example on resume.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
		}
	}

	private void send(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.COMPLETION)) {
			// Clearing currentItem keeps play() off its resume branch, so the next track always
			// gets a new player, even when advance lands on the same index.
			currentItem = null;
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer won't also call onCompletion.
		fail((currentItem == null ? "" : currentItem.title + ": ") + "error " + what + "/" + extra);
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** With true, plays the track at startIndex of the playlist handed over. */
	public void setAutoPlay(boolean autoPlay) {
		// Does nothing when false or when there is no playlist. An invalid startIndex is ignored
		// by play().
		if (autoPlay && playlist != null) {
			play(startIndex);
		}
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean hasTrack() {
		return player != null && currentItem != null;
	}

	/** The current track's title, or "" with none. */
	public String getTrackTitle() {
		return currentItem == null || currentItem.title == null ? "" : currentItem.title;
	}

	/** Milliseconds, -1 when unknown. */
	public int getPosition() {
		// Only in Playing or Paused is the player known to be prepared. Stopped and Preparing give
		// -1.
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, -1 when unknown. */
	public int getDuration() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Nothing is playing or being prepared, so starting a track interrupts nothing. */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing from the network. */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	public void seekTo(int position) {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			player.seekTo(position);
			// The requested position is broadcast, not the position read back from the player.
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// With no playlist, the defaults SEQUENTIAL and OFF are reported, and setRepeatMode does
		// nothing.
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}
