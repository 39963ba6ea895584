/*
 * Runs one audio playlist screen. It lists tracks in a RecyclerView and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist is either
 * built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio500567_PlaylistManager through started-service intents; the results come back as local
 * broadcasts to PlaylistManagerReceiver. Playback changes reach the screen through
 * AudioServiceReceiver broadcasts and a one-second progressUpdater loop. Track info uses a
 * progress dialog whose onPrepareDialog starts a metadata task, then a result dialog. Setting a
 * ringtone keeps pendingRequestCode and pendingRingtoneType across the write-settings and storage
 * permission steps, and onStart and onStop pair every binding and receiver registration.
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
import android.graphics.drawable.Drawable;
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

import com.torbefen.fullalbum.offline.AudioService.PlaybackState;
import com.torbefen.fullalbum.offline.CacheItem.CacheItemState;
import com.torbefen.fullalbum.offline.Playlist.PlaylistBuilder;
import com.torbefen.fullalbum.offline.Playlist.PlaylistSource;
import com.torbefen.fullalbum.offline.Playlist.PlaylistTrigger;
import com.torbefen.fullalbum.offline.Playlist.RepeatMode;
import com.torbefen.fullalbum.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio500567 extends AndromoActivity
 implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener
{

    
	/**
	 * Each receiver is registered in onStart only while its field is null, then unregistered and
	 * nulled in onStop, so one start/stop cycle registers it exactly once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * A new task is created each time the cache service connects. onStop cancels it so that its
	 * background loop stops early.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * Holds the last text given to setTrackTitle and is saved under "StatusText". Several handlers
	 * compare it with the no_track string to decide whether the title should be blanked.
	 */
	private String statusText;

	/**
	 * Found in onCreateOptionsMenu and null whenever the refresh action was removed.
	 * showRefreshMenu and hideRefreshMenu do nothing to the menu while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshMenu runs before the menu exists, so onCreateOptionsMenu can expand the
	 * refresh action once the menu is built.
	 */
	private boolean progressStartPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only
	 * for expandable playlists and is kept across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True from the moment the result dialog is requested until it is confirmed or cancelled. It
	 * is saved so a recreated screen reopens the dialog with the same text.
	 */
	boolean showingTrackInfo;
	
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate resolves it. It supplies the name used in the fallback "listening
	 * to" share text.
	 */
	int defaultTitleId = -1;
	
	private Playlist playlist;
	
	/**
	 * Holds the track index from the "AutoPlayTrack" extra, or -1. Whichever of refreshAdapter or
	 * the service connection sees it first with a service present plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, refreshAdapter and the service connection start track 0 and then clear the flag.
	 * onCreate starts it as false.
	 */
	private boolean refreshPending;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. This selects
	 * the manager-driven path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	
	/**
	 * -1 in both fields means no ringtone request is waiting. pendingRequestCode holds 1
	 * (ringtone), 2 (notification) or 3 (alarm). pendingRingtoneType holds the playlist position
	 * chosen in the context menu, which later reaches setAsRingtone as its position argument.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog, and a new fetch resets it to 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text rows of the track info dialog. onPrepareDialog hides a row's heading, divider and text
	 * whenever its value is null or empty; a missing title shows track_has_no_title instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable, and a non-null value after
	 * recreation makes onCreate treat the info dialog as being restored.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream URL equal to this value skips the remote fetch in onPrepareDialog and shows
	 * empty Shoutcast info instead. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	private int displayRotation = -1;
	
	static private boolean retainDefault = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	
    /**
     * Setup runs in a fixed order: the controls stub is inflated before the buttons are looked up,
     * saved state is read before the playlist path is chosen, and the theme colours are applied
     * last, once every control view exists.
     */
    @Override
    public void onCreate(
     Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio500567_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if ( stub != null )
        {

            stub.setLayoutResource(R.layout.music_controls);

            // NO_ID leaves the inflated layout with the id from its own XML instead of replacing
            // it with another id.
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation yields no view, the stub is hidden so that it takes no space.
            if ( stub.inflate() == null )
            {

                stub.setVisibility(View.GONE);

            }
            
        }
        
        // Every lookup is guarded, so a layout without a given control simply gets no listener for
        // it.
        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) playButton.setOnClickListener(this);
        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) pauseButton.setOnClickListener(this);
        
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if ( prev != null )
		{

			prev.setOnClickListener(this);
			
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if ( next != null )
		{

			next.setOnClickListener(this);
			
		}
		
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffle != null )
		{

			shuffle.setOnClickListener(this);
			
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( repeat != null )
		{

			repeat.setOnClickListener(this);
			
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its content, which lets RecyclerView skip relayout
		// when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if ( defaultTitleId == -1 ) defaultTitleId = AudioSourceUtil.getDefaultTitleId(this);
		
		boolean restoreAndShowTrackInfoFromDialogState = false;
		
        // On recreation, every dialog, title and menu flag is read back using the same keys that
        // onSaveInstanceState writes.
        if ( savedInstanceState != null )
        {

            restoreAndShowTrackInfoFromDialogState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreAndShowTrackInfoFromDialogState;
            
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as a dialog to restore, so the playlist load
            // below uses a max age of 0.
            if ( pendingTrackInfoItem != null ) restoreAndShowTrackInfoFromDialogState = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The title view is refilled at once so the restored text shows before the service
			// reconnects.
			if ( statusText != null ) setTrackTitle(statusText);
			
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

        Intent intent = getIntent();
        // The extra is read only on a fresh start, so a recreated screen cannot replay the same
        // auto-play.
        if ( intent != null && savedInstanceState == null )
        {
        	
        	// -1 means no track starts automatically. refreshAdapter or the service connection
        	// consume the value and reset it; a recreated screen does not read it again.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	

        }
        
        refreshPending = false;

        // While the manager is already loading, no second load is started; its broadcast will
        // deliver the playlist to PlaylistManagerReceiver.
        if ( !Audio500567_PlaylistManager.isLoading(this) )
        {
        
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio500567_track_types, R.array.Audio500567_track_files);
		                
		    if ( playlistExpandable )
		    {
		        
		    	// Expandable playlists keep the refresh action in the menu.
		    	needRefreshAction = true;
		        
		        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		        long maxAgeMillis = 24*60*60*1000;

		        // A max age of 0 is passed instead of one day whenever the info dialog is shown or
		        // being restored.
		        if ( showingTrackInfo || restoreAndShowTrackInfoFromDialogState ) maxAgeMillis = 0;
		        
		        loadPlaylist(maxAgeMillis);
		        
		    }
		    else
		    {
		    
			    // A fixed playlist is built synchronously from the four resource arrays, and the
			    // stored shuffle and repeat modes are applied before the adapter is filled.
			    PlaylistBuilder builder = new PlaylistBuilder(this);
			    builder.id = "Audio500567/playlist_938385_647135_500567";
			    
			    PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio500567_track_files, R.array.Audio500567_track_titles, R.array.Audio500567_track_descriptions, R.array.Audio500567_track_types);
			    tracksBuilder.source = PlaylistSource.AUTOMATIC;
			    tracksBuilder.shuffleMode = getShuffleMode();
			    tracksBuilder.repeatMode = getRepeatMode();
			    tracksBuilder.playlistId = getClass().getName();
			    
			    playlist = tracksBuilder.build();
			    
			    refreshAdapter();
			    
		    }
		    
        }
        else
        {

        	// Expandability is computed again only on a fresh start, because a recreated screen
        	// already restored it from the Bundle.
        	if ( savedInstanceState == null )
        	{
		        
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio500567_track_types, R.array.Audio500567_track_files);
        		needRefreshAction = playlistExpandable;
		        
        	}
		    
        	// If an expansion is running, the refresh spinner is shown at once, or queued until
        	// the menu exists.
        	if ( Audio500567_PlaylistManager.isExpanding(this) )
        	{

        		showRefreshMenu();
        		
			}
        
        }
        
	    // Set VOLUME_STREAM_MUSIC as default stream
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadContentAd(this, contentAdLayout);

		// Records the screen rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
		{

			displayRotation = display.getRotation();
			
		}

		// -1 asks applyThemeColors to take its colours from the toolbar theme instead of a given
		// swatch colour.
		applyThemeColors(-1);
		
    }


	/**
	 * Returning false leaves window colouring to the superclass's default handling.
	 */
	@Override
    protected boolean getHandleCustomWindowColor()
    {
    
		return false;
		
	}

	
	/**
	 * Handles the return from the system write-settings screen. If the permission is now granted,
	 * the waiting ringtone request continues with its stored code and position; otherwise the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(
	 int requestCode, int resultCode, Intent data)
	{

		if ( requestCode == REQUEST_WRITE_SETTINGS )
		{

            if ( canWriteSettings() )
            {

                if ( pendingRequestCode != -1 && pendingRingtoneType != -1 )
                {
                	
                	requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
					
				}
				
			}
			else
			{

				pendingRequestCode = -1;
				pendingRingtoneType = -1;
				
			}

		}

		super.onActivityResult(requestCode, resultCode, data);

	}


	@Override
	public void onBackPressed()
	{

		super.onBackPressed();

	}


    /**
     * The share item is pinned to the action bar only when shareActionEnabled is set. The refresh
     * item survives only when needRefreshAction is set, and a spinner request queued earlier is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(
     Menu menu)
    {
    
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Pins share to the action bar with the share icon; with sharing off, the item is removed
		// from the menu.
		if ( shareActionEnabled )
		{

			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if ( shareMenuItem != null )
			{
			
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
				if ( shareMenuItem != null )
				{

					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					
				}

			}
			
		}
		else
		{

			menu.removeItem(R.id.share);
			
		}
			
		if ( needRefreshAction )
    	{
		    
			// Keeping the item lets showRefreshMenu expand its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( progressStartPending ) showRefreshMenu();
			
		}
		else
		{
			
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			
		}
		
        return super.onCreateOptionsMenu(inflater, menu, false);

    }


	/**
	 * Negative positions are ignored; any other position goes straight to playTrack.
	 */
	@Override
	public void onTrackClick(
     int position)
	{

		if ( position < 0 ) return;
		
		playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
		
	}


	/**
	 * Each entry's group id selects the action and its item id carries the list position, which
	 * onContextItemSelected reads back. Group 6 is track info, and 1–4 are ringtone, notification,
	 * alarm and share. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ContextMenuCategories.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is offered only on devices with a phone type.
			if ( ringtoneMenuEnabled && isPhoneCapable() ) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if ( notificationMenuEnabled ) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if ( alarmMenuEnabled ) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if ( shareMenuEnabled ) menu.add(4, position, 0, R.string.audio_context_menu_share);
			
		}
	}


    /**
     * Decodes the group id as the action and the item id as the playlist position. Most cases
     * return true directly; PLAY_NOW, when it starts a download, and groups 14 and 15 break out to
     * the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(
     MenuItem item)
    {

        int position = item.getItemId();
        // An item id of -1 carries no position, so it is left to the superclass.
        if ( position == -1 ) return super.onContextItemSelected(item);

        int menuId = item.getGroupId();
        
        Intent sendIntent = null;
        
        switch ( menuId )
        {

        	// The item is stored before the progress dialog is shown, because onPrepareDialog
        	// reads pendingTrackInfoItem to start the fetch.
        	case ContextMenuCategories.TRACK_INFO:
            {
            
            	if ( playlist != null )
            	{

            		AudioItem audioItem = playlist.getItem(position);
            		if ( audioItem != null )
            		{

                        audioItem.source.isLiveStream();
                        
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        
            		}
            		
            	}
            	
            	return true;
            	
			}
			
        	// If system settings can already be written, the flow goes straight to the
        	// storage-permission step. Otherwise the user is first asked for write-settings
        	// access, and onActivityResult resumes the flow.
        	case 1:
        	{

        		if ( ringtoneMenuEnabled )
        		{

	                // Set as ringtone
					if ( canWriteSettings() ) requestRingtonePermission(1, position);
					else requestWriteSettingsPermission(1, position);
					
				}
				
				return true;
				
			}
			
        	case 2:
        	{

				if ( notificationMenuEnabled )
				{

					if ( canWriteSettings() ) requestRingtonePermission(2, position);
					else requestWriteSettingsPermission(2, position);

				}
				
        		return true;
				
			}

			case 3:
        	{

				if ( alarmMenuEnabled )
				{

					if ( canWriteSettings() ) requestRingtonePermission(3, position);
					else requestWriteSettingsPermission(3, position);

				}
				
        		return true;
				
			}

        	// Shares text built from the item's tags, falling back to the app name when the text
        	// is empty. A missing item or playlist shows an error toast instead.
        	case 4:
        	{

				if ( shareMenuEnabled )
				{

					if ( playlist != null )
					{
					
				    	AudioItem audioItem = playlist.getItem(position);
		    			if ( audioItem != null )
		    			{

		    				String text = buildShareText(audioItem);
		    				if ( text.length() == 0 ) text = getString(R.string.listening_to, AudioSourceUtil.getName(this, defaultTitleId));
		    				
		    				sendIntent = new Intent(Intent.ACTION_SEND);
		    				sendIntent.setType("text/plain");
		    				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		    				
		    			}
		    			else
		    			{

							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

		    			}
		    			
					}
					else
					{
		    		
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					}
					
					if ( sendIntent != null )
					{

						startActivity(sendIntent);
				
					}
					
				}
				
        		return true;
				
			}

			// Only cacheable items that are not live streams are handled. A PLAY intent for
			// AudioService is wrapped in a PendingIntent and handed to the cache download, to be
			// fired when the file is ready. Both PendingIntents take fresh codes from
			// RequestCodes.nextCode, so Android treats them as distinct and not as one reused
			// intent.
			case ContextMenuCategories.PLAY_NOW:
			{
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream() ) {
						int intentRequestCode = RequestCodes.nextCode();
						Playlist localPlaylist = playlist;
						String audioTitle = audioItem.title;
						// Sent once the download completes, to start playback of the track.
						Intent okIntent = new Intent(
						 "com.torbefen.fullalbum.offline.audio.action.PLAY", null, this,
						 AudioService.class
						);
						okIntent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", position);
						okIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
						if ( localPlaylist != null ) okIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_ID", localPlaylist.id);
						// The manager prefix and a pending LOAD intent for the saved playlist file
						// travel with the play request.
						okIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio500567_PlaylistManager.getActionPrefix());
						if ( audioTitle != null && !audioTitle.isEmpty() ) okIntent.putExtra(
						 "com.torbefen.fullalbum.offline.extra.TITLE", audioTitle
						);
						Intent loadIntent = Audio500567_PlaylistManager.createLoadIntent(this,
						 "Audio500567_playlist.json");
						okIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
						PendingIntent okIntentPending = PendingIntent.getService(this, intentRequestCode, okIntent, 0);

						// If no PendingIntent is available, the user gets an error toast and no
						// download starts.
						if ( okIntentPending == null ) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly. Otherwise the service is
						// started with a DOWNLOAD intent carrying the same auto-play
						// PendingIntent.
						if ( audioCacheService != null ) {
							audioCacheService.download(audioItem.url, false, true, okIntentPending);
						} else {
							Intent localIntent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", audioItem.url);
							localIntent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", true);
							localIntent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY_INTENT", okIntentPending);
							startService(localIntent);
						}
						break;
					}
				}
				return true;
			}

			// Queues a download without auto-play, through the bound service when present or
			// through a started DOWNLOAD intent otherwise.
			case ContextMenuCategories.DOWNLOAD_TRACK:
			{
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null && audioItem.canCache() && !audioItem.source.isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.startDownload(audioItem.url);
							return true;
						}

						Intent localIntent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						localIntent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", audioItem.url);
						localIntent.putExtra("com.torbefen.fullalbum.offline.extra.AUTOPLAY", false);
						startService(localIntent);
						return true;
					}
				}

				return true;
			}

			// Cancelling needs the bound cache service; without it the request is silently
			// consumed.
			case ContextMenuCategories.DEQUEUE_TRACK:
			{
				if ( playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null ) {
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}

				return true;
			}

			// Groups 14 and 15 both play the track, then fall through to the analytics calls.
			case 14:
			case 15:
			{
				// Play the selected track.
				playTrack(position);
				break;
			}

			// Acts only when the service holds this playlist and the chosen row is its current
			// track. startIndex is zeroed and auto-play turned off before the pause action is
			// sent.
			case ContextMenuCategories.PAUSE_TRACK:
			{
				if ( audioService == null ) return true;
				if ( !isServicePlayingPlaylist()) return true;
				if ( !playlist.isCurrentTrack(position) ) return true;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(localIntent);
				return true;
			}

			// Same guards as pause, but sends the service's stop action.
			case ContextMenuCategories.STOP_TRACK:
			{
				if ( audioService == null ) return true;
				if ( !isServicePlayingPlaylist()) return true;
				if ( !playlist.isCurrentTrack(position) ) return true;

				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(localIntent);
				return true;
			}

			// If the row is the service's current track on this playlist, playback seeks to 0 and
			// the saved progress is reset. For any other row only the cached progress is reset.
			// The list is redrawn only when one of these happened.
			case ContextMenuCategories.RESET_TRACK:
			{
				if ( audioService == null ) return true;
				if ( playlist == null ) return true;

				boolean sameAction = false;

				if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position) ) {

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
					}
					sameAction = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUrl(position), 0);
					sameAction = true;
				}

				if (sameAction) {
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			// Deletes the cached file through the bound service, or through a started DELETE
			// intent when the service is not bound.
			case ContextMenuCategories.DELETE_TRACK:
			{
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCached(audioItem.url);
							return true;
						}
						Intent localIntent = new Intent("com.torbefen.fullalbum.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						localIntent.putExtra("com.torbefen.fullalbum.offline.extra.FROM_URI", audioItem.url);
						startService(localIntent);
					}
				}

				return true;
			}

        	default:
        	{
			
        		return super.onContextItemSelected(item);
				
			}
			
		}
        
        analyticsEventName();
        getActivityTitleForAnalytics();
        
        return true;
        
    }


	/**
	 * Managed dialogs are built once per id and reused; onPrepareDialog refills them each time
	 * they are shown.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{

		switch ( id )
		{

			// The info display. Both OK and cancel clear showingTrackInfo so the dialog is not
			// restored.
			case GETTING_TRACK_INFO_DVC_DIALOG_ID:
			{

				// Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id)
					{

						showingTrackInfo = false;
						
					}
					
					
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{

						showingTrackInfo = false;
						
					}
					
					
				}).create();
				
				return dialog;
				
			}
			
			// The progress shown while info is being fetched.
			case GETTING_TRACK_INFO_DIALOG_ID:
			{

				// The indeterminate spinner is shown while metadata is fetched.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
				
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(GETTING_TRACK_INFO_DIALOG_ID) builds it again and onPrepareDialog
						// starts a fresh fetch.
						// With no task running, the dialog is only dismissed.
						if ( trackInfoTask != null )
						{
				
							trackInfoTask.cancel(true);
					
							trackInfoTask = null;
					
							pendingTrackInfoItem = null;
				
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

						}
				
					}
				
				};
				
				dialog.setOnCancelListener(onCancelListener);
				
				return dialog;

			}
			
		}

		return super.onCreateDialog(id);
		
	}


	@Override
	protected void onDestroy()
	{

		// Stops any metadata fetch and drops the pending item and the service reference before the
		// screen is destroyed.
		if ( trackInfoTask != null )
		{
		
			trackInfoTask.cancel(true);
			
			trackInfoTask = null;
			
		}
		
		pendingTrackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
		
	}


	/**
	 * The shuffle cases break to the superclass after changing mode. The repeat cases return true
	 * only when a playlist exists and otherwise also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(
	 MenuItem item)
	{
	
		switch ( item.getItemId() )
		{

			case R.id.shuffle_mode_off:
			{

				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				
				break;
				
			}
			
			case R.id.shuffle_mode_on:
			{

				setShuffleMode(ShuffleMode.SHUFFLE, null);
				
				break;
				
			}
			
			case R.id.repeat_mode_off:
			{

				if ( playlist != null )
				{
					
					setRepeatMode(RepeatMode.OFF, null);

					return true;

				}
				
				break;
				
			}

			case R.id.repeat_mode_single:
			{

				if ( playlist != null )
				{
					
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					return true;

				}
				
				break;
				
			}

			case R.id.repeat_mode_all:
			{

				if ( playlist != null )
				{
					
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					return true;

				}
				
				break;
				
			}

			// Prefers the service's now-playing title unless it is empty or the no_track text, and
			// appends the URL for streams. Without a loaded track, the playlist's current item is
			// used. Anything still empty becomes "listening to" plus the app name.
			case R.id.share:
			{

				String text = "";

				if ( audioService != null && audioService.hasTrack() )
				{

					String statusText = audioService.getTrackTitle();
					if ( statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)) )
					{

						text = getString(R.string.listening_to, statusText);
	
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.isStream() )
					{

						if ( text.length() > 0 ) text = text + " ";

						text = text + audioItem.url;

					}
					
				}
				else
				{

					if ( playlist != null )
					{

					    int currentTrack = playlist.getCurrentIndex();
	            		if ( currentTrack != -1 )
	            		{
	            		
							AudioItem audioItem = playlist.getCurrentItem();
							
							text = buildShareText(audioItem);
	            			
	            		}

					}
						
				}
			
				if ( text.length() == 0 )
				{
			
					text = getString(R.string.listening_to, AudioSourceUtil.getName(this, defaultTitleId));
			
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				return true;
				
			}

			case R.id.stop:
			{

				if ( audioService != null )
				{

					Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(localIntent);

				}
				
				return true;

			}

			// The list position is saved first, then the playlist is expanded again and the
			// spinner shown.
			case R.id.refresh:
			{

				savePlaybackState();
                
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				return true;

			}

			// This action shows the no_current_track toast in every case.
			case R.id.goto_current_track:
			{

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				return true;
				
			}
			
			default:
			{
				
				break;
				
			}
			
		}
		
		return super.onOptionsItemSelected(item);
		
	}


	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground, and
	 * clears the retain flag set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{

		super.onPause();

		savePlaybackState();
		
		retainingConfig = false;
		
	}


	/**
	 * For the result dialog, each row is filled or hidden from the trackInfo fields; an empty
	 * artist, for example, sets its heading, line and text to GONE. For the progress dialog, the
	 * fetch that matches the item's kind is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch ( id ) {
		    
		case GETTING_TRACK_INFO_DVC_DIALOG_ID:
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( textView != null ) {
					String title = trackInfoTitle;
					if ( title == null || title.length() == 0 ) title = getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( headingView != null ) headingView.setVisibility(View.VISIBLE);
					if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( headingView != null ) headingView.setVisibility(View.GONE);
					if ( lineView != null ) lineView.setVisibility(View.GONE);
					if ( textView != null ) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( headingView != null ) headingView.setVisibility(View.VISIBLE);
					if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( headingView != null ) headingView.setVisibility(View.GONE);
					if ( lineView != null ) lineView.setVisibility(View.GONE);
					if ( textView != null ) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( headingView != null ) headingView.setVisibility(View.VISIBLE);
					if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( headingView != null ) headingView.setVisibility(View.GONE);
					if ( lineView != null ) lineView.setVisibility(View.GONE);
					if ( textView != null ) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( headingView != null ) headingView.setVisibility(View.VISIBLE);
					if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if ( headingView != null ) headingView.setVisibility(View.GONE);
					if ( lineView != null ) lineView.setVisibility(View.GONE);
					if ( textView != null ) textView.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( headingView != null ) headingView.setVisibility(View.VISIBLE);
					if ( lineView != null ) lineView.setVisibility(View.VISIBLE);
					if ( textView != null ) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the content height is
						// known and the saved offset is not cut back to zero.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							scrollView.post(new Runnable() {
							    
								@Override
								public void run()
								{

									scrollView.scrollTo(0, trackInfoScrollY);

								}
							})
							;
						}
						
					}
				} else {
					if ( headingView != null ) headingView.setVisibility(View.GONE);
					if ( lineView != null ) lineView.setVisibility(View.GONE);
					if ( textView != null ) textView.setVisibility(View.GONE);
				}
				
			}
			break;
		
		// Live streams ask the stream server for stats unless their URL equals lastBadHtml. Other
		// items read tags through a local or stream metadata task, and every path ends by opening
		// the result dialog.
		case GETTING_TRACK_INFO_DIALOG_ID:
			{
				final AudioItem audioItem = pendingTrackInfoItem;
				if ( audioItem != null )
				{
			
					if ( audioItem.source.isLiveStream() )
					{
			
						if ( isNewHtml(audioItem.url) )
						{
						
							pendingTrackInfoItem = audioItem;

							RemoteMetadataTask metadataTask = new RemoteMetadataTask(new Audio500567TrackListener(this, audioItem));
							
							trackInfoTask = metadataTask;
							
							metadataTask.execute(new String[] { audioItem.url });
							
						}
						else
						{
						
							// A URL that failed before goes straight to the result dialog with
							// empty Shoutcast info.
							showTrackInfo(audioItem, ShoutcastInfo.empty());
							
						}
						
						return;
						
					}
					else
					{
						
						pendingTrackInfoItem = audioItem;

						// Runs when the tags arrive. The progress dialog is removed, so the next
						// request builds it again, and the result fields are filled from the item
						// plus the tags.
						MetadataListener trackInfoListener = new MetadataListener() {

							@Override
							public void onMetadata(TrackMetadata metadata)
							{

								// Tags that could not be read show as empty.
								TrackMetadata tags = metadata != null ? metadata : new TrackMetadata();

								pendingTrackInfoItem = null;
								trackInfoTask = null;

								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

								trackInfoTitle = audioItem.title;
								trackInfoAlbum = tags.album;
								trackInfoArtist = tags.artist;
								trackInfoYear = tags.year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(GETTING_TRACK_INFO_DVC_DIALOG_ID);

							}

						};
							
						// Bundled tracks are read from assets. The playlist folder is prefixed
						// when set: folder "music" and url "a.mp3" open "music/a.mp3".
						if ( audioItem.isLocal() )
						{
						
							LocalMetadataTask metadataTask = new LocalMetadataTask(trackInfoListener);
							
							trackInfoTask = metadataTask;
							
							try
							{

								String path = audioItem.url;
								
						        String relPath = playlist.folder;
						        if ( relPath != null && !"".equals(relPath) ) path = relPath + "/" + path;
								
								metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
								
							}
							catch (IOException e)
							{

								// If the asset cannot be opened, the state is cleared and the
								// dialog still opens with the item's own title and description.
								e.printStackTrace();

								trackInfoTask = null;
								
								pendingTrackInfoItem = null;
								
								if ( handler != null )
								{

									handler.post(new Runnable() {

										@Override
										public void run()
										{

											showTrackInfo(audioItem, ShoutcastInfo.empty());

										}

									});
									
								}
								
							}
							
						}
						else
						{
						
							StreamMetadataTask metadataTask = new StreamMetadataTask(trackInfoListener);
							
							trackInfoTask = metadataTask;
							
							metadataTask.execute(new String[] { audioItem.url });
							
						}
						
					}
					
					return;
					
				}
				else
				{

					// Without an item there is nothing to fetch. The removal is posted so it runs
					// after the current showDialog call finishes.
					if ( handler != null )
					{

						handler.post(new Runnable() {

							@Override
							public void run()
							{

								removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

							}

						});
						
					}
						
				}
				
			}
			
			return;
			
		}
		
	}


	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		MenuItem menuItem;
		SubMenu subMenu;
		MenuItem subMenuItem;
		
		menuItem = menu.findItem(R.id.shuffle_mode);
		if ( menuItem != null )
		{

			subMenu = menuItem.getSubMenu();
			if ( subMenu != null )
			{

				subMenuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if ( subMenuItem != null ) subMenuItem.setChecked(true);
				
			}
			
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if ( menuItem != null )
		{

			subMenu = menuItem.getSubMenu();
			if ( subMenu != null )
			{

				RepeatMode repeatMode = getRepeatMode();
				
				int id = R.id.repeat_mode_off;
				// OFF and any unknown mode both map to repeat_mode_off.
				switch ( repeatMode )
				{

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						break;
					}

				}
				
				subMenuItem = subMenu.findItem(id);
				if ( subMenuItem != null ) subMenuItem.setChecked(true);
				
			}
			
		}
		
		return super.onPrepareOptionsMenu(menu);

	}


	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm. The stored position is set
	 * only when the first result is a grant. Both pending fields are cleared afterwards, whatever
	 * the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

		switch ( requestCode )
		{

			case 1:
			{

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);

				}
				
				break;
				
			}
			
			case 2:
			{

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);

				}
				
				break;
				
			}
			
			case 3:
			{

				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);

				}
				
				break;
				
			}
			
			default:
			{

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			}
			
		}
		
		pendingRequestCode = -1;
		pendingRingtoneType = -1;

	}


	/**
	 * Only expandable playlists act here. An EXPANDED status triggers a new expansion and SAVED
	 * reloads with a one-day max age; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{

		super.onRestart();

		if ( playlistExpandable )
		{
		
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio500567_PlaylistManager.getStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED )
			{
			
				expandPlaylist();
				
			}
			else if ( playlistStatus == PlaylistStatus.SAVED )
			{
				
		        long maxAgeMillis = 24*60*60*1000;
		        
		        loadPlaylist(maxAgeMillis);
			
			}
			
		}
		
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{

		super.onRestoreInstanceState(savedInstanceState);

	}


	@Override
	protected void onResume()
	{

		super.onResume();

	}


	/**
	 * Marks that the screen is being kept across a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{

		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();

	}


	/**
	 * Writes every key that onCreate reads back. The scroll offset is captured only while the info
	 * dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{

		super.onSaveInstanceState(savedInstanceState);

		if ( pendingTrackInfoItem != null ) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if ( showingTrackInfo && trackInfoView != null )
        {

        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if ( scrollView != null )
        	{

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
	        
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);

	}


    /**
     * Binds the playback service unless it is already bound or a bind is pending, binds the cache
     * service on every start, registers the three local receivers and refreshes the controls.
     */
    @Override
    protected void onStart()
    {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if ( !serviceBound && !bindPending )
        {

        	bindPending = true;
            // The START action with player type 0 binds AudioService, creating it if needed.
            Intent startIntent = new Intent(ACTION_START, null,
             this, AudioService.class);
            startIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection,
             Context.BIND_AUTO_CREATE);
        	
        }
		// The cache binding is made on every start and undone on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if ( audioServiceReceiver == null )
		{
		
			IntentFilter localIntentFilter = new IntentFilter(
			 "com.torbefen.fullalbum.offline.broadcast.STATE_CHANGED");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.broadcast.POSITION_CHANGED");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.broadcast.TRACK_CHANGED");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.broadcast.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{

				localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);

			}
			
		}
		
		if ( setRingtoneReceiver == null )
		{
		
			IntentFilter localIntentFilter = new IntentFilter(
			 "com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.SetRingtoneService.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{

				localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);

			}
			
		}
		
		if ( playlistManagerReceiver == null )
		{

			IntentFilter localIntentFilter = new IntentFilter("com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter.addAction("com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);

		}

		refreshPlaybackUi();

    }


	/**
	 * An expandable playlist is saved on each stop unless a save is already running. The sync task
	 * is cancelled, both services are unbound and the receivers are removed.
	 */
	@Override
	protected void onStop()
    {

        super.onStop();
    
		// Save the playlist if it is still expandable
		if (playlistExpandable) {
			if (!Audio500567_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if ( cacheSyncTask != null )
		{
			
			cacheSyncTask.cancel(true);
			
			cacheSyncTask = null;
			
		}
		
		if ( serviceBound || bindPending )
		{

			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;

		}
		unbindService(cacheConnection);
		
		if ( audioServiceReceiver != null )
		{

			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			
			audioServiceReceiver = null;

		}
		
		if ( setRingtoneReceiver != null )
		{

			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			
			setRingtoneReceiver = null;

		}
		
		if ( playlistManagerReceiver != null )
		{

			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			
			playlistManagerReceiver = null;

		}
		
		// Dropping these references makes the next setTrackTitle and refreshPlaybackUi look the
		// views up again.
		trackTitleView = null;
		
		seekBar = null;
        
		hideRefreshMenu();

    }


    /**
     * When the service holds this playlist, the seek bar is enabled and filled from the service's
     * position and duration, the seek listener is attached and progressUpdater starts if playback
     * is running. In every other case the controls reset to zero with the no_track title, blinking
     * stops and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
    
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null )
		{

			if ( audioService != null && isServicePlayingPlaylist() )
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Set title if not already set
					if ((trackTitleView == null) || (statusText == null) ||
					 statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					// Set current time
					int position = audioService.getPosition();
					// -1 marks an unknown position and shows 0:00.
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Set total time
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Start updating seek bar
					if ( audioService.isPlaying() ) seekBar.postDelayed(progressUpdater, 1000);

				} else {
					seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener seekBarClickListener = 
						new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
					
							// Only drags by the user seek, and the service is moved only while it
							// holds this playlist; the time label follows the drag either way.
							if ( fromUser && audioService != null )
							{

								if ( isServicePlayingPlaylist() )
								{

									audioService.seekTo(progress);

								}
					
								setCurrentTime(TimeFormatter.format(progress));
								
							}
							
						}
					
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
					
						}
					
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
					
						}
					
					
					}
				 ;
					
				seekBar.setOnSeekBarChangeListener(seekBarClickListener);
					
				updatePlayPauseButtons(audioService.isPlaying());

			}
			else
			{

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();
				
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if ( listAdapter != null ) listAdapter.notifyDataSetChanged();
				
			}
			
		}
		
    }


	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved list position. With a service present, a pending auto-play track is played only
	 * if the service is stopped, or paused on another playlist. For example, track 3 with the
	 * service paused on this same playlist is not played, but autoPlayTrack still resets to -1.
	 */
	void refreshAdapter()
	{

		if ( recyclerView == null )
		{
			
			return;
			
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
			 new PlaylistAdapter(
			  this,
			  this,
			  this,
			  playlist,
			  R.layout.audio_list_row_audio500567
			 )
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) adapter.setPlaylist(playlist);
		}

		// listIndex is written by savePlaybackState to this activity's own preferences, not to the
		// getPrefs file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isActiveTrack)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (!refreshPending) {

				// With nothing to start, the method returns before refreshPending is touched.
				return;
			} else {
				boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isActiveTrack)) {
					playTrack(0);
				}
			}

			refreshPending = false;
		}
	}


	/** 
	 * Loads the Playlist
	 * 
	 * @param maxAge Maximum age of the Playlist in milliseconds
	 */
	private void loadPlaylist(long maxAge)
	{
		
        // Asks the manager to load the saved playlist file when it is no older than maxAge. The
        // result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent playlistManagerIntent = new Intent(
				"com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.action.LOAD",
				null, this, Audio500567_PlaylistManager.class);
		playlistManagerIntent.putExtra(
		 "com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME",
		 "Audio500567_playlist.json");
		playlistManagerIntent.putExtra(
		 "com.torbefen.fullalbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
		 maxAge);
    	startService(playlistManagerIntent);
    	
	}


	/**
	 * Shows the track info dialog for an item.
	 * 
	 * @param audioItem the item whose info is shown.
	 * @param cast the Shoutcast stats for the item, or null/empty
	 *    if not available.
	 */
	void showTrackInfo(final AudioItem audioItem,
	 final ShoutcastInfo cast)
	{
	
		// clean up the state we use to control the task and dialog
		trackInfoTask = null;
		// Both fields are cleared first, so a cancel arriving later finds no task to stop.
		pendingTrackInfoItem = null;
		
		if ( handler != null )
		{

			// Posting to the main-thread handler lets metadata callbacks from any thread touch the
			// dialogs.
			handler.post(
			 new Runnable()
			 {

			 	@Override
			 	public void run()
			 	{
			 
			 		removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

			 		// Without stats from the server, only the item title is shown. Otherwise a
			 		// status line, current and unique listeners, peak, maximum and bitrate are
			 		// joined with the platform line separator.
			 		if (cast != null && cast != ShoutcastInfo.empty())
			 		{
					 
			 			String br = System.getProperty("line.separator");
					
			 			// A stream title from the Shoutcast info is added to the title across two lines.
			 			if (cast.getTitle().length() > 0)
			 				trackInfoTitle = audioItem.title + br + br + cast.getTitle();
			 			else            		
			 				trackInfoTitle = audioItem.title;
					
			 			// drop the metadata into a field that we'll show under the shoutcast heading.
			 			trackInfoShoutcast =
			 			 ((cast.status != 0)
			 			 ? 
			 			 getString(R.string.metadata_status_online)
						 : 
			 			 getString(R.string.metadata_status_offline))
						+
			 			br +
					
			 			getString(R.string.metadata_current_listeners,
			 			 cast.currentListeners, cast.uniqueListeners)
			 			+
			 			br +
					
			 			getString(R.string.metadata_peak_listeners, cast.peakListeners)
			 			+
			 			br +
					
			 			getString(R.string.metadata_max_listeners, cast.maxListeners)
			 			+
			 			br +
					
			 			getString(R.string.metadata_bitrate, cast.bitrate);
					
			 		}
			 		else
			 		{
			 			trackInfoTitle = audioItem.title;
			 			
			 			trackInfoShoutcast = "";
			 			
			 		}
			 		
			 		// This path has no tag data, so artist, album and year are blanked and those
			 		// rows are hidden.
			 		trackInfoArtist = "";
			 		
			 		trackInfoAlbum = "";
			 		
			 		trackInfoYear = "";
					
			 		trackInfoDescription = audioItem.description;

			 		trackInfoScrollY = 0;

					showingTrackInfo = true;
			 		showDialog(GETTING_TRACK_INFO_DVC_DIALOG_ID);
					
			 	}
			 	
			 }
			);
			
		}
		
	}


	/**
	 * The playlist is handed over through setLoadedPlaylist, then the SAVE action is started with
	 * the playlist file name.
	 */
	private void savePlaylist()
    {

		Intent playlistManagerIntent = new Intent(
				"com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.action.SAVE",
				null, this, Audio500567_PlaylistManager.class);
		playlistManagerIntent.putExtra(
		 "com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME",
		 "Audio500567_playlist.json");
		Audio500567_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(playlistManagerIntent);
    	
    }


	/**
	 * Brings the service's playlist in line with a newly loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{

		// If the service already holds a playlist that differs from the activity's playlist
		// (callers set that field to newPlaylist first), it is replaced only when it has the same
		// identity. The current track is carried over by item, then by URL: a current item found
		// at index 6 of the new list makes 6 the new current index. If the identity differs, the
		// method returns and the service keeps its own list.
		if ( audioService != null && newPlaylist != null )
		{

			Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null )
			{

				Playlist.prepare();

				if ( !serviceList.isEqualTo(playlist) )
				{

					if ( !serviceList.isSameAs(newPlaylist) ) return;

					int currentTrack = serviceList.getCurrentIndex();
					if ( currentTrack == -1 || !AudioItem.tracksMatch(serviceList.getItem(currentTrack), audioService.getCurrentItem()) )
					{

						AudioItem currentAudioItem = audioService.getCurrentItem();
						if ( currentAudioItem != null )
						{
							currentTrack = newPlaylist.indexOf(currentAudioItem);
							if ( currentTrack == -1 ) currentTrack = newPlaylist.indexOf(currentAudioItem.url);
						}
						else
						{
							currentTrack = -1;
						}

					}

					if ( newPlaylist.isValidIndex(currentTrack) ) newPlaylist.setCurrentIndex(currentTrack);

				}

				// The service's playback state is copied, so the new list reports the same state.
				newPlaylist.playbackState = audioService.getPlaybackState();

			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;

		}

	}


	/**
	 * Returns false without a cache service or a url; otherwise it checks the path the cache
	 * service gives for the url.
	 */
	private boolean isCachedFilePresent(String url)
	{

		// False when the cache service is not bound or the URL is null or empty; otherwise true
		// only if the cache path exists as a file.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getCachePath(url)).exists();

	}


	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * service's playback state, off the main thread. Its Boolean result says whether the list must
	 * be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Audio500567 activity;

		
		@Override
		protected final void onCancelled()
		{

			return;
			
		}

		
		@Override
		protected final Object doInBackground(Object ... params)
		{

			boolean updateList = false;
			
			Playlist playlist = activity.playlist;
			
			if ( playlist != null && activity.audioCacheService != null )
			{
			
				AudioCacheService cacheService = activity.audioCacheService;
				
				boolean isNetworkWiFi = ConnectivityUtils.canUseCache();
			
				boolean isNetworkUp = ConnectivityUtils.isAvailable();
				
				AudioService service = activity.audioService;
				
				if ( service != null )
				{
				
					// isMatch says whether the service holds this playlist. AudioItem.empty()
					// fills in as the current item otherwise, and isMatch being false also blocks
					// the playback-state updates below.
					boolean isMatch = playlist.isSameAs(service.getPlaylist());
					
					AudioItem currentItem = (isMatch ? service.getCurrentItem() : AudioItem.empty());
					
					int size = playlist.size();
					
					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// early.
					for ( int j=0; j<size && !isCancelled(); j++ )
					{
					
						AudioItem audioItem = playlist.getItem(j);
						
						if ( audioItem != null )
						{
						
							String url = audioItem.url;
							
							boolean isMatchingItem = audioItem.matches(currentItem); 
							
							if ( cacheService.isTracked(url) )
							{
							
								CacheItem cacheItem = cacheService.getCacheItem(url);
								
								if ( cacheItem.downloaded )
								{
								
									// exists is false whenever the cache cannot be used, so then
									// every downloaded record is marked not downloaded.
									boolean exists = isNetworkWiFi && activity.isCachedFilePresent(url);
									
									if ( !exists )
									{

										cacheService.setInProgress(url, false);
								
										updateList = true;
										
									}
									
								}
								else if ( cacheItem.state == CacheItemState.DOWNLOADED )
								{
								
									boolean exists = isNetworkWiFi && activity.isCachedFilePresent(url);
									
									if ( exists )
									{

										cacheService.setInProgress(url, true);
								
									}
									else
									{
										
										cacheService.setItem(url, CacheItemState.NONE);
										
									}
									
									updateList = true;
									
								}
								
				            	CacheItemState state = cacheItem.state;
				            	
				            	// Queued items start downloading only while the network is up, and
				            	// never for live or uncacheable items.
				            	if ( isNetworkUp && state == CacheItemState.QUEUED )
				            	{

									if ( audioItem.canCache() && !audioItem.source.isLiveStream() )
									{

										cacheService.startDownload(audioItem.url);
										
									}
									
				            	}
				            	else if ( state == CacheItemState.PLAYING || state == CacheItemState.STREAMING )
				            	{

									// Rows still marked playing or streaming are set to STOPPED
									// unless they are the service's current item on this playlist.
									if ( !isMatchingItem || !isMatch )
									{
										
										cacheService.setItem(url, CacheItemState.STOPPED);
										
										updateList = true;
										
									}
									
				            	}
								
							}
							
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live service state; a stopped service leaves it as it is.
							if ( isMatch && isMatchingItem )
			            	{
			            		
			            		if ( service.isPlaying() )
			            		{
			            			
			            			if ( service.isStreaming() ) cacheService.setItem(url, CacheItemState.STREAMING);
			            			else cacheService.setItem(url, CacheItemState.PLAYING);

			    					updateList = true;
			            			
			            		}
			            		else if ( service.isPaused() )
			            		{
			            			
			            			cacheService.setItem(url, CacheItemState.PAUSED);

			    					updateList = true;
			            			
			            		}
			            		
			            	}
							
						}
						
					}
					
				}
				else
				{

					// Without a bound playback service, only the file-presence checks run.
					int size = playlist.size();
					
					for ( int j=0; j<size && !isCancelled(); j++ )
					{
					
						AudioItem audioItem = playlist.getItem(j);
						
						if ( audioItem != null )
						{
						
							String url = audioItem.url;
							
							if ( cacheService.isTracked(url) )
							{
							
								CacheItem cacheItem = cacheService.getCacheItem(url);
								
								if ( cacheItem.downloaded )
								{
								
									boolean exists = isNetworkWiFi && activity.isCachedFilePresent(url);
									
									if ( !exists )
									{

										cacheService.setInProgress(url, false);
								
										updateList = true;
										
									}
									
								}
								else if ( cacheItem.state == CacheItemState.DOWNLOADED )
								{
								
									boolean exists = isNetworkWiFi && activity.isCachedFilePresent(url);
									
									if ( exists )
									{

										cacheService.setInProgress(url, true);
								
									}
									else
									{
										
										cacheService.setItem(url, CacheItemState.NONE);
										
									}
									
									updateList = true;
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
			return new Boolean(updateList);
			
		}

		
		@Override
		protected final void onPostExecute(Object result)
		{

			Boolean updateList = (Boolean) result;
			
			// The adapter is touched only here, on the main thread, and only if the task was not
			// cancelled and some record changed.
			if ( !isCancelled() && updateList.booleanValue() )
			{
			
				if ( activity.recyclerView != null )
				{
				
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null ) adapter.notifyDataSetChanged();
					
				}
				
			}
			
			return;
			
		}
		
	}


	/**
	 * Returns false for a null URL or for the URL stored in lastBadHtml.
	 */
	private boolean isNewHtml(String url)
	{
		
		return (url != null && !url.equals(lastBadHtml));
		
	}


    /**
     * With a title, the present tags are added in brackets in the order album, artist, year. Title
     * "Song" with only artist "Band" gives "Song (Band)". Streams add their URL, an untitled item
     * uses only its URL, and a null item gives an empty string. The result is wrapped in the
     * listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
		String trackInfo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean usesAlbum = (album != null) && (album.length() > 0);
				boolean usesArtist = (artist != null) && (artist.length() > 0);
				boolean usesYear = (year != null) && (year.length() > 0);
				
				trackInfo = title;
				
				if ( usesAlbum || usesArtist || usesYear ) {
					trackInfo += " (";
					if ( usesAlbum ) {
						trackInfo += album;
						if ( usesArtist ) trackInfo += ", " + artist;
						if ( usesYear ) trackInfo += ", " + year;
					} else if (usesArtist) {
						trackInfo += artist;
						if ( usesYear ) trackInfo += ", " + year;
					} else if (usesYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				
				if ( audioItem.isStream() ) {
					if ( trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += audioItem.url;
				}
			} else {
				String streamUrl = audioItem.url;
				if ( (streamUrl != null) && (streamUrl.length() > 0) ) {
					trackInfo = audioItem.url;
				}
			}
		}
		
		String text = getString(R.string.listening_to, trackInfo);
		
		return text;
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		
		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			
			if ( "com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.torbefen.fullalbum.offline.SetRingtoneService.ERROR".equals(action) )
			{
			}
			
		}
		
		
	}


	/**
	 * Applies playlists sent back by the manager. Loaded or expanded lists take the stored shuffle
	 * and repeat modes and are synced to the service. A missing saved list triggers expansion, and
	 * an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{


		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// serviceReady is decided against the old playlist, before the field is replaced
				// below.
				boolean serviceReady = false;
				if ( audioService != null ) {
					if (audioService.getPlaylist() == null) {
						serviceReady = true;
					} else if (audioService.getPlaylist().isSameAs(playlist)) {
						serviceReady = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio500567_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Make sure any changes are immediately reflected in the
					// user interface.
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is saved at once, so the file holds the modes just
					// applied.
					savePlaylist();
					
					if ( serviceReady )
					{

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						
					}

					refreshPlaybackUi();
					
					if ( audioService != null && isServicePlayingPlaylist()
					 && audioService.getPlaybackState() == PlaybackState.Paused )
					{

						// Restarts the blinking time when the service is paused on this playlist.
						startTitleBlink();
						
					}
					
				}
				
				return;
				
			}
			else if ( "com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// If there is no usable saved copy, the list is built again from the resources.
				expandPlaylist();
				
				return;
				
			}
			else if ( "com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean serviceReady = false;
				if ( audioService != null ) {
					if (audioService.getPlaylist() == null) {
						serviceReady = true;
					} else if (audioService.getPlaylist().isSameAs(playlist)) {
						serviceReady = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio500567_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Make sure any changes are immediately reflected in the
					// user interface.
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if ( serviceReady )
					{

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						
					}
					
				}

				// The spinner stops once expansion delivers, even if no playlist came back.
				hideRefreshMenu();
				
				return;

			}
			else if ( "com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
			
				String statusAsString = intent.getStringExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.STATUS");
				if ( statusAsString != null )
				{
					
					// The status name is parsed with valueOf, so it must match a PlaylistStatus
					// constant exactly.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusAsString);
					switch ( playlistStatus )
					{
						
						case ERROR_EXPANDING: hideRefreshMenu(); return;
						default: return;
					}
					
				}
			
			}
			
		}
		
		
		
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{


		@Override
		public void onReceive(Context context, Intent intent)
		{
			
		}
		
	}


	/**
	 * Broadcasts are ignored entirely unless the service holds this playlist. State changes update
	 * the buttons, seek bar and title and then redraw the list; other actions update the position,
	 * title or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{


		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();
			if ( !isServicePlayingPlaylist() ) return;
			if ( "com.torbefen.fullalbum.offline.broadcast.STATE_CHANGED".equals( action ) )
			{

				String stateAsString = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.STATE");
				// The STATE extra must name a PlaybackState constant.
				switch ( PlaybackState.valueOf( stateAsString ) )
				{

					case Preparing:
					{

						if ( audioService != null ) setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if ( seekBar != null ) seekBar.setProgress(0);
						setCurrentTime("0:00");

						break;

					}

					case Stopped:
					{

						if ( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if ( seekBar != null ) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// Clear out the current item info unless it is the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					}

					case Playing:
					{

						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();

						break;

					}

					case Paused:
					{

						updatePlayPauseButtons(false);
						
						startTitleBlink();
						
						break;

					}

					default:
					{

						break;

					}

				}
				
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if ( listAdapter != null ) listAdapter.notifyDataSetChanged();
				return;
				
			}

			if ( "com.torbefen.fullalbum.offline.broadcast.POSITION_CHANGED".equals( action ) )
			{

		        if ( seekBar != null )
		        {

			        int position = intent.getIntExtra("com.torbefen.fullalbum.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
	
					setCurrentTime(TimeFormatter.format(position));

				}
				
				return;
				
			}
			
			if ( "com.torbefen.fullalbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				
				String text = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track text. A non-empty text is blanked while the
				// service is stopped and the title is not the placeholder.
				if ((text != null) && (text.length() != 0)) {
					// While stopped, clear out the current item info unless it is the "no track" text.
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
					 && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				
				return;
			}
			
			if ( "com.torbefen.fullalbum.offline.broadcast.TRACK_CHANGED".equals( action ) )
			{
				
				return;

			}
			
			if ( "com.torbefen.fullalbum.offline.broadcast.ERROR".equals( action ) )
			{

				String error = intent.getStringExtra("com.torbefen.fullalbum.offline.extra.ERROR_MESSAGE");
				// Error messages replace the title; a missing message changes nothing.
				if ( error != null ) setTrackTitle(error);
				
				return;

			}
			
		}
		
		
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio500567_activity_title);
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	/**
	 * Play gives the service this playlist and starts the playlist's current index, or 0 without a
	 * playlist. Prev and next go to the service while it holds this playlist, and otherwise only
	 * move the local current index and redraw the list. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View v) {
		if ( v != null ) {
			int id = v.getId();

			if ( id == R.id.play ) {
				if ( audioService != null) {
					// Set active playlist on Service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.torbefen.fullalbum.offline.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					
				}
			}

			else if ( id == R.id.pause ) {
				if ( audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}

            else if ( id == R.id.stop ) {
                if ( audioService != null) {
                	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

			else if ( id == R.id.prev ) {
				if ( isServicePlayingPlaylist() ) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if ( playlist != null ) {
						playlist.previous();

						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if ( id == R.id.next ) {
				if ( isServicePlayingPlaylist() ) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if ( playlist != null ) {
						playlist.advance(PlaylistTrigger.MANUAL);

						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if ( listAdapter != null ) listAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if ( id == R.id.indicator_shuffle ) {
				ShuffleMode shuffleMode = getShuffleMode(); 
				if ( shuffleMode == ShuffleMode.SEQUENTIAL ) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if ( id == R.id.indicator_repeat ) {
				RepeatMode repeatMode = getRepeatMode(); 
				/* Cycle between OFF, ONE_TRACK, ALL_TRACKS */
				switch ( repeatMode ) {

				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default: {
					break;
				}
				}
			}
		}
	}


	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playback is on and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{

		boolean isViewablePlaying = (isPlaying && isServicePlayingPlaylist());

		if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
		if ( playButton != null )
		{

			if ( isViewablePlaying ) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
			
		}
		
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
		if ( pauseButton != null )
		{

			if ( isViewablePlaying ) pauseButton.setVisibility(View.VISIBLE);
			else  pauseButton.setVisibility(View.GONE);


		}
		
	}


	/**
	 * True whenever the service is bound and holds a playlist that isSameAs the local one,
	 * whatever its playback state.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}


	private void startTitleBlink() {
		if (titleBlinkTimer != null) {
			titleBlinkTimer.start();
		}
	}


	/**
	 * The time label is forced visible after stopping, because the timer may stop while the label
	 * is hidden. Nothing happens while the label is not yet found.
	 */
	void stopTitleBlink() {
		if ((titleBlinkTimer != null) && (currentTimeView != null)) {
			titleBlinkTimer.stop();
			// need to do this because sometimes the timer gets stopped
			// in the off state, so we always set the "on" state when
			// we're done blinking.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Android 6.0 (API 23) and later need Settings.System.canWrite; older versions are always
	 * treated as allowed.
	 */
	private boolean canWriteSettings()
	{

		boolean result = true;

		/* Android 6.0 added the new WRITE_SETTINGS permission. */
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{

			result = Settings.System.canWrite(this);

		}

		return result;

	}
	
	/**
	 * Stores the request before asking. OK opens the system write-settings screen for this
	 * package, whose result returns to onActivityResult with REQUEST_WRITE_SETTINGS; cancel or the
	 * negative button clears the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int ringtoneType)
	{

		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id)
			{

				switch ( id )
				{

					case DialogInterface.BUTTON_POSITIVE:
					{

						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.torbefen.fullalbum.offline"));
						startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
						break;

					}

					default:
					{

						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

					}

				}
				
			}

			
		},
		
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{

				pendingRequestCode = -1;
				pendingRingtoneType = -1;
				
			}
			
			
		});

	}


	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{

		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
		 .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

	}


	/**
	 * Returns true if no telephony manager is available; only a phone type of NONE gives false.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Without a telephony system, we can't set your ringtone.
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
		else
		{
			return true;
		}
	}


	/**
	 * Stores the request, then either shows a rationale dialog or asks for WRITE_EXTERNAL_STORAGE
	 * with the request code as the permission code, so onRequestPermissionsResult can map 1, 2 or
	 * 3 back to a ringtone type. If storage access is already granted, the ringtone is set at once
	 * and the request cleared.
	 */
	private void requestRingtonePermission(final int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		 != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write files to their device
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id)
					{

						switch ( id )
						{

							case DialogInterface.BUTTON_POSITIVE:
							{

								ActivityCompat.requestPermissions(Audio500567.this,
								 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								 pendingRequestCode);
								break;

							}

							default:
							{

								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							}

						}
						
					}

					
				},
				
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{

						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						
					}
					
					
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch ( requestCode )
			{

				case 1:
				{

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				}

				case 2:
				{

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				}

				case 3:
				{

					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;

				}

			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}


	/**
	 * Expands the refresh action view when the item exists; otherwise it records the request for
	 * onCreateOptionsMenu to replay.
	 */
	void showRefreshMenu()
	{
	
		if ( refreshMenuItem != null )
		{

			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;

		}
		else progressStartPending = true;

	}


	private void hideRefreshMenu()
	{
		
		if ( refreshMenuItem != null ) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		progressStartPending = false;
		
	}


	/**
	 * The manager is seeded with an empty playlist that carries this screen's id and modes. The
	 * EXPAND action then passes the four resource array ids and asks for a save afterwards, and
	 * the spinner shows until PLAYLIST_EXPANDED or an error arrives.
	 */
	private void expandPlaylist()
	{

        Intent intent = new Intent("com.torbefen.fullalbum.offline.Audio500567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500567_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Audio500567/playlist_938385_647135_500567";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio500567_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500567_track_files);
		intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500567_track_titles);
		intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500567_track_descriptions);
		intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500567_track_types);
		intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.FILENAME", "Audio500567_playlist.json");
		intent.putExtra("com.torbefen.fullalbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		
        showRefreshMenu();
        
	}
	

	/**
	 * Needs mounted external storage, a valid position and a playlist. Live streams are refused,
	 * and the ringtone type is refused on devices without phone support. The item, folder and type
	 * are then handed to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
	
		// Setting a ringtone requires mounted external storage.
		String state = Environment.getExternalStorageState();
		
		if ( Environment.MEDIA_MOUNTED.equals(state) )
		{

			if ( playlist != null )
			{

				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			
				if ( audioItem != null )
				{

					if ( audioItem.source.isLiveStream() )
					{
					
						String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)); 
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();

						return;
						
					}
					
					if ( !isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torbefen.fullalbum.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					
					startService(intent);
									
				}
				else
				{

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				}

			}
			else
			{

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			}
			
		}
		else
		{

			String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)); 
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();

		}

	}

	
	@Override
	public void onDelayedAdLoad()
	{

		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, contentAdLayout);
		
	}

	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		
		String type;
		
        switch ( ringtoneType )
        {

            case RingtoneManager.TYPE_NOTIFICATION:
            {

                type = getString(R.string.notification_sound);
                break;

            }

            case RingtoneManager.TYPE_ALARM:
            {

                type = getString(R.string.alarm_sound);
                break;

            }

            case RingtoneManager.TYPE_RINGTONE:
            {

                type = getString(R.string.ringtone);
                break;

            }

            default:
            {

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            }

        }
        
        return type;
    }
	

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores the mode
	 * name under "REPEAT_MODE". A toast appears only when an announcement is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String announcement) {
		if ( audioService != null )
		{

			audioService.setRepeatMode(repeatMode);
			
        }

		Playlist playlist = this.playlist;
		if ( playlist != null )
		{

			playlist.repeatMode = repeatMode;
			
		}

        updateRepeatIndicator(repeatMode);
        
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{

			editor = prefs.edit();
			if ( editor != null )
			{
				
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				
			}
			
		}

		if ( announcement != null && announcement.length() > 0 ) showToast(announcement);
	}


	/**
	 * Always yields "audio_event".
	 */
	private static String analyticsEventName()
	{

		return "Audio".toLowerCase() + "_event";
		
	}
	

	/**
	 * The view is looked up lazily, so a reference cleared in onStop or playTrack is found again
	 * here.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}


	private void setCurrentTime(String time) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(time);
		}
	}


	private void setTotalTime(String time) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}


	/**
	 * Sets the local current index and reads the row from the adapter. Nothing is started without
	 * both an item and a service. Clearing trackTitleView makes refreshPlaybackUi write the new
	 * title; if the service is not bound, binding again delivers the update through the connection
	 * instead.
	 */
	private void playTrack(int track) {
		if ( playlist != null) {
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (listAdapter != null) {
			selectedItem = (AudioItem) listAdapter.getItem(track);
		}

		if (selectedItem != null && audioService != null) {
			// Set active playlist on Service
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.torbefen.fullalbum.offline.extra.TRACK_INDEX", track);
			startService(serviceIntent);

			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The local list is shuffled when shuffle is switched on. The service's list is shuffled too,
	 * unless it already has the same tracks as the local one. The mode name is stored under
	 * "PLAYLIST_MODE".
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String announcement)
	{

		Playlist playlist = this.playlist;
		if ( playlist != null )
		{
		 	playlist.shuffleMode = shuffleMode;
		 	if ( shuffleMode == ShuffleMode.SHUFFLE ) playlist.shuffle();
		}
		
		playlist = audioService != null ? audioService.getPlaylist() : null;
		
		if ( playlist != null )
		{
		
			playlist.shuffleMode = shuffleMode;
			
			if ( shuffleMode == ShuffleMode.SHUFFLE )
			{

				boolean sameList = false;

				if ( this.playlist != null )
				{
					
					sameList = playlist.hasSameTracks(this.playlist);
					
				}
				
				if ( !sameList ) playlist.shuffle();
				
			}
			
		}

		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{

			editor = prefs.edit();
			if ( editor != null )
			{
				
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				
			}
			
		}

		if ( announcement != null && announcement.length() > 0 ) showToast(announcement);
	}


    /**
     * OFF uses the inactive colour and the plain icon. ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS the plain icon, both tinted with the active colour by the final filter.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int drawable = R.drawable.ic_repeat_black_24dp;
			int color = -1;
			switch ( repeatMode )
			{

				/* Repeating is off. */
				case OFF:
				{

					color = inactiveColor;
					break;

				}

				/* Repeat one track. */
				case ONE_TRACK:
				{

					color = activeColor;
					drawable = R.drawable.ic_repeat_one_black_24dp;
					break;

				}

				/* Repeat every track. */
				case ALL_TRACKS:
				{

					drawable = R.drawable.ic_repeat_black_24dp;
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				}

				default:
				{

					color = inactiveColor;
				}

			}
			Drawable newDrawable = getResources().getDrawable(drawable);
			imageView.setImageDrawable(newDrawable);
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


    /**
     * SHUFFLE only changes the tint and keeps the current image; every other mode resets to the
     * plain icon in the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * Reads the stored name with OFF as its default, and valueOf throws on an unknown name. The
	 * fallback to the playlist, then the service, then OFF runs only when no preferences object is
	 * returned.
	 */
	private RepeatMode getRepeatMode()
	{

		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
	    {

	    	String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

			repeatMode = RepeatMode.valueOf(repeatModeName);
			
	    }

        if ( repeatMode == null )
    	{
    	
	    	if ( playlist != null ) return playlist.repeatMode;
	        if ( audioService != null ) return audioService.getRepeatMode();
	
	        repeatMode = RepeatMode.OFF;
	        
    	}
        
        return repeatMode;
        
	}


	/**
	 * Same lookup for the shuffle mode, with SEQUENTIAL as the default and the last fallback.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}


	/**
	 * Modes live in this named file, while the list position and playback state go to
	 * getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.torbefen.fullalbum.offline.AudioActivity",
		 Context.MODE_PRIVATE);
	}


    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state and current index.
     */
    private void savePlaybackState()
    {

    	if ( layoutManager != null )
        {

		    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (firstVisibleItemPosition == -1) {
		    	firstVisibleItemPosition = 0;
			}
		    // Save preferences for this activity
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    SharedPreferences.Editor editor;
		    if ( prefs != null )
		    {

				editor = prefs.edit();
                if ( editor != null )
				{

					editor.putInt("listIndex", firstVisibleItemPosition);

					if ( playlist != null )
					{
						
						editor.putString("playerState", playlist.playbackState.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
						
					}

					editor.commit();
                    
                }
                
            }

        }

    }

    /**
     * -1 takes the active colour from the toolbar theme's text colour; any other value is used as
     * given. The inactive colour is derived from the active one when the theme resolves and equals
     * it otherwise. Play, pause, prev, next and the time texts get the active colour, and shuffle
     * and repeat the inactive one.
     */
    private void applyThemeColors(int color)
 	{
 	 	if (color == -1) {
			int theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context context = ThemeUtils.createThemedContext(this, theme);
				color = ThemeUtils.getTextColor(context);

				activeColor = color;
			}
		}  else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int theme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context context = ThemeUtils.createThemedContext(this, theme);
			inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		playButton = (ImageView) findViewById(R.id.pause);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * Paints the music controls bar with the toolbar colour.
	 */
	private void setToolbarColor(int color)
	{
		toolbarColor = color;

		LinearLayout controlButtons = (LinearLayout) findViewById(R.id.music_controls);
		if (controlButtons != null) {
			controlButtons.setBackgroundColor(toolbarColor);
		}
	}


	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private void showToast(String message) {
		if ( message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	@Override
	protected void onToolbarSwatchReady(int color, int accentColor)
	{
		// -1 leaves the bar colour as it is, while the accent colour is always applied.
		if ( color != -1 ) setToolbarColor(color);
		applyThemeColors(accentColor);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Each tick flips the current-time label between visible and invisible.
	 */
	private BlinkController titleBlinkTimer = new BlinkController(
	 new Runnable() {

		 @Override
		 public void run() {
			 if (currentTimeView != null) {
				 currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				 titleBlinkVisible = !titleBlinkVisible;
			 }
		 }
	});

	/**
	 * On connect, the cache file "audio_cache.dat" is selected and "Audio500567_cache.dat" is
	 * merged into it. Then a sync task starts, so each new binding reconciles the list with the
	 * cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFromFile("Audio500567_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio500567.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Audio500567.this.cacheBound = false;
			Audio500567.this.cacheControl = null;
		}
		
		
	};

	/**
	 * Runs on the seek bar's thread. It shows the service position and queues itself again after
	 * 1000 ms only while the service is playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			AudioService audioService = Audio500567.this.audioService;
			if ( audioService != null ) {
				SeekBar seekBar = Audio500567.this.seekBar;
				if ( seekBar != null ) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Queue up the seek bar for the next update if still playing
					if ( audioService.isPlaying() ) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	/**
	 * Semi-opaque white is used until applyThemeColors replaces both colours.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private AudioService audioService;
	
	/**
	 * bindPending stops onStart from binding twice while a connection is still on its way; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound     = false;
	private boolean bindPending		 = false;
	
	private TextView trackTitleView;

	/**
	 * Each flag gates one context-menu entry or the share action; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private LocalBroadcastManager localBroadcastManager;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound		 = false;
	private AudioCacheControl cacheControl;
	
	private boolean titleBlinkVisible = false;

	private View trackInfoView;
	
    /**
     * Created with the activity on the main thread; background callbacks post dialog work through
     * it.
     */
    private final Handler handler = new Handler();   // handler for the main thread

    /**
     * These are the dialog ids that onCreateDialog and onPrepareDialog switch on.
     */
    static final int GETTING_TRACK_INFO_DVC_DIALOG_ID = 2;
    
    /**
     * Ids for the progress dialog (3) and for the track info result dialog (2).
     */
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    

    /**
     * Group ids for the track context menu. Groups 1 to 4 and 14 and 15 are written as plain
     * numbers where they are used.
     */
    private interface ContextMenuCategories
    {

    	int TRACK_INFO = 6;
		int PLAY_NOW = 11;
    	int DOWNLOAD_TRACK = 12;
		int DEQUEUE_TRACK = 13;
		int PAUSE_TRACK = 16;
		int STOP_TRACK = 17;
		int RESET_TRACK = 18;
		int DELETE_TRACK = 19;

    }
    
    /**
     * Action used when binding AudioService in onStart.
     */
    private static final String ACTION_START		    = 
			"com.torbefen.fullalbum.offline.audio.action.START";
    
	/**
	 * Keeps the service reference and refreshes the controls on connect. A non-empty service
	 * playlist with the same identity replaces the local one, keeping the service's current track;
	 * a missing or empty service playlist gets the local one instead. A different non-empty
	 * playlist is left untouched. A pending auto-play track or refresh is then started.
	 */
	private ServiceConnection playbackConnection		= 
			new ServiceConnection()
	{
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{

			ServiceBinder binder = (ServiceBinder) service;
			
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

            if ( audioService != null && isServicePlayingPlaylist()
             && audioService.getPlaybackState() == PlaybackState.Paused )
            {

            	startTitleBlink();
            
            }
            
            if ( playlist != null && audioService != null ) {         	
            	Playlist actionPlaylist = audioService.getPlaylist();
            	if ( actionPlaylist != null && actionPlaylist.size() != 0 ) {
            		if ( playlist.isSameAs(actionPlaylist) )
            		{

                    	playlist = actionPlaylist;

            			audioService.startIndex = 0;
                    	audioService.setAutoPlay(false);

                    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) adapter.setPlaylist(actionPlaylist);
						
            		}
            	} else {
            		// Sync the service's playlist with the local copy
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
                	audioService.setAutoPlay(false);
                }
            	
				if ( autoPlayTrack >= 0 )
				{
			    	
					playTrack(autoPlayTrack);
				
					autoPlayTrack = -1;
					refreshPending = false;
				
				}
				else if ( refreshPending )
				{
				    	
					playTrack(0);
			
					refreshPending = false;

				}
            	
            }

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{

			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
			
		}
		
		
	};
	
    
}
