/*
 * Shows one podcast's track list as an Android list activity, playing tracks through a bound
 * AudioService and downloading them through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or, when the track list can expand, asks
 * Podcast14398_PlaylistManager to load or expand it. That result comes back as a broadcast, and
 * PlaylistManagerReceiver turns it into the playlist field and a refreshed adapter. onStart binds
 * both services and registers four receivers, and onStop saves, unbinds and unregisters them; the
 * playlist reaches the manager and the episode activity through the manager's static
 * setPlaylist/getPlaylist holder. Track info is a chain: the context menu stores pendingTrackItem
 * and shows the wait dialog, onPrepareDialog starts a loader, and the loader's listener fills the
 * trackInfo fields and swaps in the info dialog.
 */
package com.ralvedex.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is also the click handler for the player controls: onClick dispatches on the view
 * id (play, pause, stop, prev, next and the two indicator boxes). A list row position becomes a
 * playlist index by adding playlistOffset, both in the context menu code and in onListItemClick.
 */
public class Podcast14398 extends SherlockListActivity implements View.OnClickListener
{
    // Preferred display rotation
    private int displayRotation = -1;
    
    // Are we currently retaining the configuration?
    private boolean retainingConfig = false;
    
    // State/position of scrollable list - used to position list
    private Parcelable listState;
    
    // The options menu
    private MenuItem refreshMenuItem;
    /**
     * True means the refresh spinner should appear as soon as the options menu exists.
     * showRefreshProgress sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * applies it. It is saved and restored under "StartProgressWhenActionReady", so a spinner
     * started before a rotation comes back afterwards.
     */
    private boolean refreshInProgress;
    
    // Need to manually refresh items; if this is false, don't bother.
    private boolean refreshNeeded;
    
    // Can we expand the playlist?
    private boolean playlistExpandable;
    
    // The ID of the current theme 
    int themeId = -1; 
    
    // Used to manage the background
    private ImageView backgroundImage;
    
    // Current status text
    private String statusText;
    
    // Context menu groups
    private static final int CONTEXTMENU_RINGTONE   = 1;
    /**
     * Each constant is a menu group id. onCreateContextMenu adds items with the row position as
     * the item id, and onContextItemSelected switches on the group. The values must stay distinct,
     * or one action would run another's branch; a group not listed there falls to the default
     * branch and is handed to super.
     */
    private static final int CONTEXTMENU_NOTIFICATION = 2;
    private static final int CONTEXTMENU_ALARM      = 3;
    private static final int CONTEXTMENU_SHARE      = 4;
    private static final int CONTEXTMENU_TRACK_INFO = 6;
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_STREAM = 14;
    private static final int CONTEXTMENU_PLAY_LOCAL = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_REWIND = 18;
    private static final int CONTEXTMENU_DELETE_LOCAL = 19;

    // Play mode: stream or download
    private PlayMode streamMode = PlayMode.STREAM;
    
    /**
     * Gates the "download and play" and "download" entries in the context menu for remote tracks
     * that are not cached; cancel, stream, pause, stop and rewind entries do not depend on it.
     */
    private static boolean showCacheActions = true;
    
    // Supplies the action bar title
    private static ActionBarHelper sharedHelper = new ActionBarHelper();
    
    // Keep track of any pending toasts so they don't overlap
    private Toast toast = null;
        
    // View for showing track info
    private View trackInfoView;
        
    // Are we showing the track info?
    boolean showingTrackInfo;
    
    // Fields for restoring track info
    String trackInfoTitle;
    /**
     * These six strings are filled by Mp3TrackInfoListener, read by onPrepareDialog for dialog 2,
     * and written to and read back from the instance state bundle, so an open track info dialog
     * shows the same text after the activity is recreated.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    // Position to restore track info scroller
    int trackInfoScrollY;
    
    // Getting track info for this track item
    AudioItem pendingTrackItem;
    
    // Is there a playlist to restore?
    boolean restorePending;
    
    // Async task to get metadata/info for a track
    @SuppressWarnings("deprecation")
	LoadTrackTask trackInfoLoader;
    
    // Task started once the audio cache has been loaded
    CacheLoadTask trackInfoTask;
    
    // Offset within playlist - might be nonzero when past items are pruned.
    private int playlistOffset;
    
    // The playlist
    Playlist playlist;
    
    // Listener for the list adapter
    AdapterListener adapterListener;
        
    // The audio service
    AudioService audioService;
    /**
     * serviceBound and bindingInProgress together stop a second bindService while a bind is
     * pending or done. bindAudioService and playTrack set bindingInProgress; AudioServiceConnector
     * and onStop clear both.
     */
    boolean serviceBound;
    private boolean bindingInProgress;
    
    // The audio cache
    AudioCacheService audioCacheService;
    /**
     * Same pair for the cache service: onStart sets audioCacheBinding before bindService,
     * AudioCacheConnector flips it to bound, and onStop clears both after unbindService.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;

    // Supported ringtone options
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates its group in onContextItemSelected; while a flag is false, a selection in
     * that group does nothing but is still reported as handled.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    
    // Can we share the list?
    private boolean shareEnabled = true;
    
    // Can we share by showing the share provider icon?
    private boolean shareActionEnabled = false;
    
    // Unused flag
    boolean unusedFlag = false;
    
    // The seek bar
    SeekBar seekBar;
    
    // The "time current" view
    TextView currentTimeView;

    // The track title view
    private TextView trackTitleView;
    
    // Receiver for audio service intents
    private AudioServiceReceiver audioServiceReceiver;
    
    // Receiver for audio cache service intents
    private AudioCacheServiceReceiver audioCacheReceiver;
    
    // Receiver for ringtone settings 
    private SetRingtoneReceiver ringtoneReceiver;
    
    // Receiver for playlist status
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Dispatch messages/intents on the UI thread
    private final Handler uiHandler = new Handler();

    // Connection to the audio service
    private ServiceConnection audioServiceConnection = new AudioServiceConnector(this);

    // Connection to the audio cache service
    private ServiceConnection audioCacheConnection = new AudioCacheConnector(this);

    /**
     * The updater's callback is ListUpdateListener, which only calls notifyDataSetChanged on the
     * current adapter, so each tick redraws the rows from the playlist and cache state they
     * already hold.
     */
    private ListUpdater sourceLoader = 
        new ListUpdater( new ListUpdateListener(this) );

    /**
     * ProgressRunnable reposts itself on uiHandler every 1000 ms while the service reports playing
     * and seekBar is set, so the loop ends by itself once playback stops or onStop clears seekBar.
     */
    Runnable progressUpdater = new ProgressRunnable(this); 

    // ----------------------------------------------------
    // UI utility methods
    // ----------------------------------------------------
    
    // Build a description of a (variable) MP3/Shoutcast track
    private String describeTrack(AudioItem item)
    {
    	// Builds "title (artist, album, date) uri" and wraps it in the listening_to string. For
    	// example, title "Ep 1", artist "A", no album and a parseable date give "Ep 1 (A, <short
    	// date>) " followed by the uri. A null item or a track with neither title nor uri leaves
    	// desc empty, but the listening_to wrapper is still applied.
    	String desc = "";
    	
    	if (item != null)
    	{
	    	String name = item.getTitle();
	    	if (name != null && name.length() > 0)
	    	{
	    		String artistName = item.getArtist();
	    		String albumTitle = item.getAlbum();
	    		String date = item.getDate();
	    		
	    		boolean hasArtist = (artistName != null && artistName.length() > 0);
	    		boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
	    		// The date counts only when DateParser can parse it, so an unreadable date string
	    		// is dropped rather than shown raw; each branch below parses it again to format
	    		// it.
	    		boolean hasDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);
	    		
	    		// The parenthesised part is added only when at least one of artist, album or date
	    		// is present; otherwise the bare title is used.
	    		if (hasArtist || hasAlbum || hasDate)
	    		{
	    			String info = name + " (";
	    			// Artist comes first, then album, then date, each after ", ". When the artist
	    			// is missing, the album opens the parentheses; when both are missing, the date
	    			// does.
	    			if (hasArtist)
	    			{
	    				info += artistName;
	    				if (hasAlbum)
	    					info += ", " + albumTitle;
	    				
	    				if (hasDate)
	    				{
	    			        Date fileDate = DateParser.parse(date);
	    			        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short date in the
	    			        // device locale, with no time of day.
	    			        String fileDateStr = DateUtils.formatDateTime(this, fileDate.getTime(), 
	    			        		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
	    			        info += ", " + fileDateStr;
	    				}
	    			}
	    			else if (hasAlbum)
	    			{
	    				info += albumTitle;
	    				
	    				if (hasDate)
	    				{
	    			        Date fileDate = DateParser.parse(date);
	    			        String fileDateStr = DateUtils.formatDateTime(this, fileDate.getTime(), 
	    			        		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
	    			        info += ", " + fileDateStr;
	    				}
	    			}
	    			else if (hasDate)
	    			{
	    		        Date fileDate = DateParser.parse(date);
	    		        String fileDateStr = DateUtils.formatDateTime(this, fileDate.getTime(), 
	    		        		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
	    		        info += fileDateStr;
	    			}
	    			
	    			info += ")";
	    			name = info;
	    		}
	    		
	    		// name is non-empty here, so it always gets a trailing space before the uri.
	    		desc = ((name.length() > 0) ? name + " " : name) + item.getUri();
	    	}
	    	else
	    	{
		    	// Without a title, the description falls back to the uri alone.
		    	String trackName = item.getUri();
		    	if (trackName != null && trackName.length() > 0)
		    		desc = item.getUri();
	    	}
    	}
    	
        return getString(R.string.listening_to, desc);
    }
    
    /**
     * index is a playlist index (the caller has added playlistOffset). The checks run in order:
     * external storage mounted, playlist present, item found, not a live stream, and not a
     * ringtone on a device without telephony. Each failure shows a long toast. On success,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type as
     * extras; its RINGTONE_SET and ERROR broadcasts come back to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) 
    {
        String state = Environment.getExternalStorageState();
        boolean hasExternalStorage = (Environment.MEDIA_MOUNTED.equals(state));
        if (hasExternalStorage)
        {
        	if (playlist != null)
        	{
        		// Set the selected track as Ringtone? Notification sound? Alarm sound?
        		
        		AudioItem item = null;
        		if (playlist.isValidIndex(index))
        			item = playlist.getItem(index);
        		
    			if (item != null)
    			{
            		if (item.getTrackType().isLiveStream())
            		{
            			// Can't use a live stream for ringtone, notification, or alarm
            			String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, 
                        		getString(R.string.unable_to_set_live_stream, typeName),
                        		Toast.LENGTH_LONG).show();
            		}
            		else
            		{
                        boolean onWifi = false;
                        TelephonyManager ts = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // PHONE_TYPE_NONE means the device has no telephony radio. Only
                        // TYPE_RINGTONE is refused in that case; notification and alarm sounds
                        // still go to the service.
                        if (ts != null && ts.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                        	onWifi = true;
                        
                        if (onWifi && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, 
                            		R.string.unable_to_set_ringtone_on_wifi,
                            		Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Work is handed to a started service, so the copy and the ringtone
                            // update continue even if this activity stops before they finish.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
            		}
    			}
    			else
    			{
                    Toast.makeText(this, 
                    		R.string.error_could_not_get_selected_item,
                    		Toast.LENGTH_LONG).show();
    			}
        	}
        	else
        	{
                Toast.makeText(this, 
                		R.string.error_no_playlist,
                		Toast.LENGTH_LONG).show();
        	}
        }
        else // no external storage
        {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, 
            		getString(R.string.unable_to_set_no_external_storage, typeName), 
            		Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * On the first call this creates the PlaylistAdapter; later calls reuse it and give it the new
     * playlist and, once bound, the cache service. It then scrolls to the position saved by
     * saveListPosition, and when restorePending is set it starts track 0 if the service is stopped
     * or paused on another playlist. A null listView skips everything.
     */
    private void updateListAdapter(ListView listView)
    {
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService, 
						R.layout.podcast_list_row_podcast14398);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					// The cache service may not be bound yet; AudioCacheConnector hands it to the
					// adapter when the bind completes.
					if (audioCacheService != null)
						adapter.setAudioCacheService(audioCacheService);
				}
			}
			
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
                // Both keys default to 0, so with no saved position the list opens at its first
                // row.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // setSelectionFromTop puts row listIndex listTop pixels below the top edge, the
                // inverse of what saveListPosition records.
                getListView().setSelectionFromTop(listIndex, listTop);
	        }
				
			// Are we playing the restored playlist?		
			if (restorePending && playlist != null && audioService != null)
			{
				boolean isThisSoundBoard = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts from track 0 when nothing is playing, or when the paused player
				// belongs to a different playlist; a paused player already on this list is left
				// paused.
				if (audioService.isStopped() || (audioService.isPaused() && !isThisSoundBoard))
					playTrack(0);
				
				restorePending = false;
			}
		}
		
    }
    
    /**
     * Applies the mode to the service and the playlist, each only if present, then stores the enum
     * name under "REPEAT_MODE" in the "com.ralvedex.maha.SoundBoardActivity" preferences. A null
     * or empty toastPrompt skips the toast, which is how the options menu changes the mode
     * silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastPrompt)
    {
    	// Save the new repeat mode
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	
    	if (playlist != null)
    		playlist.setRepeatMode(repeatMode);
    	
		SharedPreferences prefs = getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String repeatModeStr = repeatMode.name();
				editor.putString("REPEAT_MODE", repeatModeStr);
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}
		
		// Let the user know when repeating is toggled
		if (toastPrompt != null && toastPrompt.length() > 0)
		{
			if (toastPrompt != null && toastPrompt.length() > 0)
			{
				// A single Toast is created lazily and reused: showing it again with new text
				// replaces the message, so fast taps on the repeat box do not queue a chain of
				// toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				
				if (toast != null)
				{
					toast.setText(toastPrompt);
					toast.show();
				}
			}
		}
    }
    
    /**
     * statusText keeps the text so onSaveInstanceState can carry it across recreation. The
     * TextView is looked up lazily and cached; playTrack and onStop reset the cache to null so the
     * next call finds the view again.
     */
    private void showTrackTitle(String title)
    {
    	statusText = title;
    	
    	if (trackTitleView == null)
        	trackTitleView = (TextView) findViewById(R.id.track_title);
    	
    	if (trackTitleView != null)
    		trackTitleView.setText(title);

    }
    
    /**
     * index is used both as the playlist index and as the adapter position. The steps are: mark
     * the track current, hand this playlist to the service, ask it to play when ready, then send
     * the service's play action with the index. If the cache has a stored value of 0 or more for
     * the uri, it goes along as SEEK_TO; for example, a stored 45000 adds SEEK_TO 45000. Nothing
     * is sent when the item or the service is missing.
     */
    final void playTrack(int index)
    {
    	if (playlist != null)
    		playlist.setCurrentIndex(index);
    	
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null)
        	if (audioService != null)
        	{
        		// The service must hold this playlist before the play intent arrives, or
        		// TRACK_INDEX would pick a track from whatever list it was playing before.
        		audioService.setPlaylist(playlist);
        		audioService.refresh();

                audioService.setPlayWhenReady(true);

        		// First start the player
        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", index);
                
                // If there is already a track cached, the play position can be set
                if (audioCacheService != null)
                {
                    int savedPosition = audioCacheService.getItemCode(item.getUri());
                    if (savedPosition >= 0)
                    {
                        intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", savedPosition);
                    }
                }
                
                // The service is started as well as bound, so under Android's rules it keeps
                // running after this activity unbinds in onStop.
                startService(intent);
                
                // Clearing the cached title view makes the next showTrackTitle look it up again.
                trackTitleView = null;

                // Bind to the service
                if (!serviceBound && !bindingInProgress)
                {
                	bindingInProgress = true;
                	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
        	}
    }
        
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
    	String typeName;
    	switch (ringtoneType)
    	{
    		case RingtoneManager.TYPE_ALARM:
    			typeName = getString(R.string.alarm_sound);
    			break;
    			
    		case RingtoneManager.TYPE_NOTIFICATION:
    			typeName = getString(R.string.notification_sound);
    			break;
    			
    		case RingtoneManager.TYPE_RINGTONE:
    			typeName = getString(R.string.ringtone);
    			break;
    			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return typeName;
    }
    
    /**
     * Builds an empty playlist (name, mode, order and episode activity, but no tracks) and stores
     * it in the manager's static holder. The EXPAND intent then gives the manager the resource ids
     * of the four track arrays, the JSON file name and SAVE_AFTER_EXPANDING. The field playlist is
     * not touched here; it is replaced when PLAYLIST_EXPANDED arrives at PlaylistManagerReceiver,
     * which also hides the spinner shown at the end.
     */
    final void expandPlaylist()
    {
    	// Kick off the background service to expand the playlist
        Intent intent = new Intent("com.ralvedex.maha.Podcast14398.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Podcast14398_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this); 
        // This local shadows the field, so the list on screen stays in use until the manager
        // reports back.
        Playlist playlist = builder
        		.setName("Podcast14398/podcast_playlist_499822_495624_14398")
        		.setMode(PlaylistMode.MANUAL)
        		.setShuffleMode(getPlayOrder())
        		.setRepeatMode(RepeatMode.OFF)
        		.setEpisodeActivity("com.ralvedex.maha.Podcast14398_Episode")
        		.build();
        // If the builder yields nothing, the user gets a toast and the adapter is rebuilt from the
        // current field, which also reapplies the saved scroll position.
        if (playlist != null)
        {
        	Podcast14398_PlaylistManager.setPlaylist(playlist);
 
        	intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILES_RES_ID", 
        			R.array.Podcast14398_track_files);
        	intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TITLES_RES_ID", 
        			R.array.Podcast14398_track_titles);
        	intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        			R.array.Podcast14398_track_descriptions);
        	intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
        			R.array.Podcast14398_track_types);
    		intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", 
    				"Podcast14398_playlist.json");
    		intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
    				true);
        	startService(intent);
        	
        	// Set the refresh action to show progress until we know the 
        	// results of expanding the playlist
        	showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, 
            		R.string.unable_to_expand_playlist,
            		Toast.LENGTH_LONG).show();

            ListView listView = getListView();
            if (listView != null)
            	updateListAdapter(listView);
        }
    }
    
    // Always sequential; the fallbacks below are never reached
    final ShuffleMode getPlayOrder()
    {
    	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    	
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
    }
    
    /**
     * Records the first visible row and its top pixel offset. For example, row 12 scrolled up by
     * 30 pixels stores listIndex 12 and listTop -30, which updateListAdapter feeds back to
     * setSelectionFromTop. When a playlist exists, its player state name and current index are
     * stored too. It is called from onPause and before a manual refresh.
     */
    private void saveListPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        // With no child views (an empty list), the offset is 0.
        int listTop = (itemView == null) ? 0 : itemView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null)
                {
                	PlayerState playerState = playlist.getPlayerState();
                	editor.putString("playerState", playerState.name());
                	editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this one, per isSamePlaylist.
     */
    final boolean isPlayingPlaylist()
    {
    	boolean active = false;
    	if (audioService != null && playlist != null)
    	{
			active = playlist.isSamePlaylist(audioService.getPlaylist());
    	}
    	
    	return active;
    }
    
    // Whether the cache holds a downloaded file for this track
    boolean isTrackDownloaded(String uri)
    {
    	// False for a null or empty uri or an unbound cache; otherwise it checks that a file
    	// exists at the path the cache service gives for the uri.
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    // Keep the service's current track in step with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Skips everything when the service is unbound or the new list is null. When the service
        // holds a different object with the same identity as newPlaylist, the playing track is
        // located in the new list: the service list's current index is reused when its item there
        // matches the service's current item; otherwise the item is searched for, then its uri. An
        // invalid result leaves newPlaylist's index as it was. For example, service index 3
        // holding the playing item gives current index 3 in the new list.
        if (audioService != null && newPlaylist != null) 
        {
            Playlist servicePlaylist = audioService.getPlaylist();
        	if (servicePlaylist != null)
        	{
        		Playlist.checkState();
                // When the service already holds this exact list object, no search is needed and
                // only the player state is copied.
                if (!servicePlaylist.equals(playlist)) 
                {
                	// A service playing another podcast is left alone: the method returns before
                	// handing over newPlaylist, so that playback is not replaced.
                	if (!servicePlaylist.isSamePlaylist(newPlaylist))
                		return;
                	
                    int indexInNewList = servicePlaylist.getCurrentIndex();
                    if (indexInNewList == -1 
                    		|| !AudioItem.isSameAs(servicePlaylist.getItem(indexInNewList), 
                    				audioService.getCurrentItem())) 
                    {
                    	AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null)
                        {
                            // Search by item first; if the item is not in the new list, the uri
                            // match finds a track whose object changed after a reload.
                            indexInNewList = newPlaylist.indexOf(nowPlayingItem);
                            if (indexInNewList == -1)
                            {
                                // Fall back to comparing by track name
                            	String nowPlayingName = nowPlayingItem.getUri();
                                indexInNewList = newPlaylist.indexOfUri(nowPlayingName);
                            }
                        }
                        else
                        	indexInNewList = -1;
                    }
                    
                    if (newPlaylist.isValidIndex(indexInNewList))
                    	newPlaylist.setCurrentIndex(indexInNewList);
                }
                
                // The playlist gets the service's state so the context menu, which reads
                // playlist.getPlayerState, shows play, pause and stop correctly.
                newPlaylist.setPlayerState(audioService.getState());
            }

            // When the service had no playlist, it receives this one anyway.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    
    /**
     * Text for ACTION_SEND, chosen in order. First, if the service is active, its now-playing text
     * inside listening_to (skipped when it equals the no_track string), followed by the current
     * item's uri. Next, when nothing is active, describeTrack of the playlist's current track.
     * Last, listening_to with the themed app title.
     */
    private Intent createShareIntent()
    {
        boolean isActive = false;
        String desc = "";
        if (audioService != null)
        {
            isActive = audioService.isActive();
	        if (isActive)
	        {
	        	String playerInfo = audioService.getNowPlayingText();
	        	if (playerInfo != null && playerInfo.length() > 0 
	        			&& !playerInfo.equals(getString(R.string.no_track)))
	        	{
                	desc = getString(R.string.listening_to, playerInfo);
	        	}
	        	
	        	AudioItem item = audioService.getCurrentItem();
	        	if (item != null)
	        	{
	        		// When there is no now-playing text, the description is just the uri, with no
	        		// leading space.
	        		desc = (desc.length() > 0) ? desc + " " : "";
	        		desc += item.getUri(); 
	        	}
	        }
        }

        if (!isActive)
        {
    		// Index -1 means no current track, so this step is skipped and the title fallback
    		// below may apply.
    		if (playlist != null && playlist.getCurrentIndex() != -1)
    		{
    			String trackInfo = describeTrack(playlist.getCurrentItem());
    			desc = trackInfo;
    		}
        }
        
        if (desc.length() == 0)
        {
        	desc = getString(R.string.listening_to, 
        			ActionBarHelper.getTitle(this, themeId));
        }
        
        // Now format the desc for sharing
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, desc);

        return sendIntent;
    }
    
    /**
     * Shows the spinner on the refresh item if it exists and clears the pending flag, since the
     * spinner is now on screen. Otherwise it sets the flag so onCreateOptionsMenu can apply it
     * later.
     */
    private void showRefreshProgress()
    {
    	if (refreshMenuItem != null)
    	{
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshInProgress = false;
    	}
    	else
    		refreshInProgress = true;
    }
    
    /**
     * Clears both the spinner view and the pending flag, so a menu built later does not start a
     * stale spinner.
     */
    final void hideRefreshProgress()
    {
    	if (refreshMenuItem != null)
    	{
    		refreshMenuItem.setActionView(null);
    	}
    	
    	refreshInProgress = false;
    }
    
    /**
     * Stores this playlist in the manager's static holder before starting the SAVE action, so the
     * service finds it when it handles the intent; the file name must match the one loadPlaylist
     * reads.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.ralvedex.maha.Podcast14398.PlaylistManager.action.SAVE", null, 
                this, Podcast14398_PlaylistManager.class);

        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", 
				"Podcast14398_playlist.json");

        Podcast14398_PlaylistManager.setPlaylist(playlist);
    	startService(intent);
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist. maxAgeMillis is passed as MAX_AGE_MILLISECS; onCreate passes
     * one day, or 0 while track info is being restored, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
    	// Kick off the background service to load the playlist
        Intent intent = new Intent("com.ralvedex.maha.Podcast14398.PlaylistManager.action.LOAD", null, 
                this, Podcast14398_PlaylistManager.class);

        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", 
				"Podcast14398_playlist.json");
        
        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        		maxAgeMillis);

    	startService(intent);
    }
    
    // Bind to the audio service
    final void bindAudioService()
    {
		// Guarded by the bound and binding flags, so repeated onStart calls, or a cache autoplay
		// while a bind is pending, do not stack connections. PLAYER_TYPE 2 is the same value the
		// play and autoplay intents send.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			
			Intent intent = new Intent("com.ralvedex.maha.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
    }
    
    // ----------------------------------------------------
    // Activity override methods
    // ----------------------------------------------------
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
    	// The hooks run before super, because super.onBackPressed finishes the activity.
    	ActivityHooks.onBackPressed(this);
    	
    	super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) 
    {
        if (view == null) 
        {
            return;
        }
        
        int id = view.getId();

        if (id == R.id.play) 
        {
        	// Play gives the service this playlist first, then asks it to play the playlist's
        	// current index, or 0 when there is no playlist.
        	if (audioService != null)
        	{
        		audioService.setPlaylist(playlist);
        		audioService.refresh();

        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null)
                	intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", playlist.getCurrentIndex());
                else
                	intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", 0);
                intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                
            	startService(intent);
        	}
        }
        else if (id == R.id.pause) 
        {
        	// Pause and stop are sent to whatever the service is playing, even if it belongs to
        	// another playlist.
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
        	// When the service plays this list, previous goes to the service. Otherwise only the
        	// playlist's current index moves and the adapter redraws, so the highlighted row
        	// changes without starting playback.
        	if (isPlayingPlaylist())
        	{
        		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            	startService(intent);
        	}
        	else // update state only
        	{
        		if (playlist != null)
        		{
        			playlist.previous();

    	            BaseAdapter adapter = (BaseAdapter) getListAdapter();
    	            if (adapter != null)
    	            	adapter.notifyDataSetChanged();
        		}
        		else
        		{
                    Toast.makeText(this, 
                    		R.string.error_no_playlist,
                    		Toast.LENGTH_LONG).show();
        		}
        	}
        }
        else if (id == R.id.next) 
        {
        	if (isPlayingPlaylist())
        	{
        		Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
            	startService(intent);
        	}
        	else // update state only
        	{
        		if (playlist != null)
        		{
        			// AdvanceMode.MANUAL marks this as a user skip rather than the automatic
        			// advance at the end of a track.
        			playlist.next(AdvanceMode.MANUAL);
        			
    	            BaseAdapter adapter = (BaseAdapter) getListAdapter();
    	            if (adapter != null)
    	            	adapter.notifyDataSetChanged();
        		}
        		else
        		{
                    Toast.makeText(this, 
                    		R.string.error_no_playlist,
                    		Toast.LENGTH_LONG).show();
        		}
        	}
        }
        else if (id == R.id.indicator_shuffle_box)
        {
        	// Toggle shuffle 
        	ShuffleMode shuffleMode = getPlayOrder();
        	if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
        		shuffleMode = ShuffleMode.SHUFFLE;
                String mode = getString(R.string.audio_shuffle_is_on);
            }
        	else
            {
        		shuffleMode = ShuffleMode.SEQUENTIAL;
                String mode = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat_box)
        {
        	// Toggle repeat mode
        	RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
        	
            // Each tap moves one step round OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast.
            // With no playlist, the current mode counts as OFF, so the tap selects ONE_TRACK,
            // which is still sent to the service and stored in preferences.
            switch (repeatMode)
            {
                case OFF:
                {
                	// Change "Repeat is Off" mode to "Repeat the current track"
                	setRepeatMode(RepeatMode.ONE_TRACK,
        					getString(R.string.repeating_current_song));
                	break;
                }
                case ONE_TRACK:
                {
                	// Change from "Repeat the current track" to "Repeat all tracks"
                	setRepeatMode(RepeatMode.ALL_TRACKS,
        					getString(R.string.repeating_all_songs));
                	break;
                }
                case ALL_TRACKS:
                {
                	// Change from "Repeat all tracks" to "Repeat is Off"
                	setRepeatMode(RepeatMode.OFF, 
        					getString(R.string.repeat_is_off));
                	break;
                }
                default:
                	break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) 
    {
        boolean handled = false;
        // The item id holds the list position, not the playlist index, and -1 marks a submenu
        // header, which goes to super.
        int offset = item.getItemId();
        if (offset != -1) // if not submenu header
        {
        	int groupId = item.getGroupId();
        	// Adds the offset back, as onCreateContextMenu did. For example, offset 5 and row 2
        	// give playlist index 7.
        	int index = offset + playlistOffset;
            switch (groupId)
            {
                case CONTEXTMENU_RINGTONE:
                {
                	if (ringtoneAllowed)
                		setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                	
                    break;
                }
                
                case CONTEXTMENU_NOTIFICATION:
                {
                	if (notificationAllowed)
                		setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                
                case CONTEXTMENU_ALARM:
                {
                	if (alarmAllowed)
                		setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                
                case CONTEXTMENU_SHARE:
                {
                    Intent sendIntent = null;
                	// Share builds its text from describeTrack of the selected row rather than the
                	// current track, and starts the chooser only after an item is found.
                	if (shareEnabled)
                	{
                    	if (playlist != null)
                    	{
                    		AudioItem trackItem = playlist.getItem(index);
                    		if (trackItem != null)
                    		{
                    			String trackInfo = describeTrack(trackItem);
                    			String shareMessage = trackInfo;
                        		
                        		// Check for default (empty) message and substitute "Listening to..."
                        		if (shareMessage.length() == 0)
                        		{
                                	shareMessage = getString(R.string.listening_to, 
                                			ActionBarHelper.getTitle(this, themeId));
                        		}
                        		
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    		}
                    		else
                    		{
                                Toast.makeText(this, 
                                		R.string.error_could_not_get_selected_item,
                                		Toast.LENGTH_LONG).show();
                    		}
                    	}
                    	else
                    	{
                            Toast.makeText(this, 
                            		R.string.error_no_playlist,
                            		Toast.LENGTH_LONG).show();
                    	}
                    	
                    	if (sendIntent != null)
                    		startActivity(sendIntent);
                	}
                	
                	break;
                }
            
        		case CONTEXTMENU_TRACK_INFO:
        		{
        			if (playlist != null)
        			{
        				AudioItem trackItem = playlist.getItem(index);
        				if (trackItem != null)
        				{
        					trackItem.getTrackType().isLiveStream();
                			// onPrepareDialog(3) reads pendingTrackItem to decide which loader to
                			// start, so it must be set before showDialog(3).
                			pendingTrackItem = trackItem;
                			// Wait-for-track-info dialog
                			showDialog(3);
        				}
        			}
        			
        			break;
        		}
        		
                case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                {
                	if (playlist != null)
                	{
                		AudioItem trackItem = playlist.getItem(index);
                		if (trackItem != null)
                		{
                    		// Only remote, non-live tracks can be downloaded. When the cache
                    		// service is bound, downloadAudio is called directly. Otherwise a
                    		// DOWNLOAD intent starts the service, with AUTOPLAY set here to true.
                    		// The "download" entry below differs only in passing false.
                    		if (trackItem.isRemote())
                    		{
                        		boolean isLiveStream = trackItem.getTrackType().isLiveStream();

                            	if (!isLiveStream)
                            	{
	                            	if (audioCacheService != null)
	                            	{
	                        	        // The last argument matches the AUTOPLAY extra of the
	                        	        // intent path: true here, false for the plain download.
	                        	        audioCacheService.downloadAudio(trackItem.getUri(), false, true);		
	                            	}
	                            	else // cache service not bound yet
	                            	{
	                                    // The application context is used because the started
	                                    // service can outlive this activity.
	                                    Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, 
	                                            getApplicationContext(), AudioCacheService.class);
	                                    intent.putExtra("com.ralvedex.maha.extra.FROM_URI", trackItem.getUri());
	                                    intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
	                                    startService(intent);
	                            	}
                            	}
                    		}
                		}
                	}
                	break;
                }
                
                case CONTEXTMENU_DOWNLOAD:
                {
                	if (playlist != null)
                	{
                		AudioItem trackItem = playlist.getItem(index);
                		if (trackItem != null)
                		{
                    		if (trackItem.isRemote())
                    		{
                        		boolean isLiveStream = trackItem.getTrackType().isLiveStream();

                            	if (!isLiveStream)
                            	{
	                            	if (audioCacheService != null)
	                            	{
	                        	        audioCacheService.downloadAudio(trackItem.getUri(), false, false); 		
	                            	}
	                            	else // cache service not bound yet
	                            	{
	                                    Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, 
	                                            getApplicationContext(), AudioCacheService.class);
	                                    intent.putExtra("com.ralvedex.maha.extra.FROM_URI", trackItem.getUri());
	                                    intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
	                                    startService(intent);
	                            	}
                            	}
                    		}
                		}
                	}
                	break;
                }
                
                case CONTEXTMENU_CANCEL_DOWNLOAD:
                {
                	// Cancel needs a bound cache service; if it is not bound, the selection is
                	// handled silently.
                	if (playlist != null && audioCacheService != null)
                	{
                		// Download is in progress and user has requested to cancel 
                		AudioItem trackItem = playlist.getItem(index);
                		if (trackItem != null)
                    		audioCacheService.cancelDownload(trackItem.getUri());
                	}
                	
                	break;
                }
                
                case CONTEXTMENU_STREAM:
                {
                	// Start a new stream
                	playTrack(index);
                	break;
                }
                
                case CONTEXTMENU_PLAY_LOCAL:
                {
                	// Play the local (cached) audio track
                	playTrack(index);
                	break;
                }
                
                case CONTEXTMENU_PAUSE:
                {
                	// Pause the selected track (if it is playing)
                	if (audioService != null && playlist != null)
                	{
                		// Pause and stop act only on the row that is the current track of the
                		// playlist the service is playing; on any other row the choice is ignored.
                		boolean isThisPodcast = playlist.isSamePlaylist(audioService.getPlaylist());
                		boolean isThisPlaying = isThisPodcast && playlist.isCurrentIndex(index);
                		if (isThisPlaying)
                		{
                			audioService.refresh();
                            audioService.setPlayWhenReady(true);
                			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                			startService(intent);
                		}
                	}
                	
                	break;
                }
                
                case CONTEXTMENU_STOP:
                {
                	// Stop the selected track (if it is playing)
                	if (audioService != null && playlist != null)
                	{
                		boolean isThisPodcast = playlist.isSamePlaylist(audioService.getPlaylist());
                		boolean isThisPlaying = isThisPodcast && playlist.isCurrentIndex(index);
                		if (isThisPlaying)
                		{
                			audioService.refresh();
                            audioService.setPlayWhenReady(true);
                			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                			startService(intent);
                		}
                	}
                	break;
                }
                
                case CONTEXTMENU_REWIND:
                {
                	// Reset the current playback position to the beginning
                	if (audioService != null && playlist != null)
                	{
                		boolean updateContextMenu = false;
                		// For the playing track, the service seeks to 0 and the cache's value for
                		// the uri is set to 0. For any other track, only the cache value is reset,
                		// and only if the cache is bound. Either way the adapter redraws, so the
                		// row and the next context menu show the reset.
                		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                		{
                			audioService.refresh();
                            audioService.setPlayWhenReady(true);
                			audioService.seekTo(0);
                			if (audioCacheService != null)
                				audioCacheService.setItemSize(playlist.getUriAt(index), 0);

                			updateContextMenu = true;
                		}
                		else // reset the position stored in the cache
                		{
                			if (audioCacheService != null)
                			{
                				audioCacheService.setItemSize(playlist.getUriAt(index), 0);
                				updateContextMenu = true;
                			}
                		}
                		
                		if (updateContextMenu)
                		{
	                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                        if (adapter != null)
	                        	adapter.notifyDataSetChanged();
                		}
                	}
                	
                	break;
                }
                
                case CONTEXTMENU_DELETE_LOCAL:
                {
                	if (playlist != null)
                	{
                		AudioItem trackItem = playlist.getItem(index);
                		if (trackItem != null)
                		{
	                		// When the cache is bound, the item is deleted directly; otherwise a
	                		// DELETE intent starts the cache service. Either way, the DELETED
	                		// broadcast later shows a toast if the uri belongs to this list.
	                		if (audioCacheService != null)
	                		{
	                	        audioCacheService.deleteItem(trackItem.getUri());		
	                		}
	                		else // cache service not bound yet
	                		{
	                			Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, 
	                					getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.ralvedex.maha.extra.FROM_URI", trackItem.getUri());
	                            startService(intent);
	                		}
                		}
                	}
                	break;
                }
                
                default:
                {
                    return super.onContextItemSelected(item);
                }
            } // switch (groupId)
            
        	// Every listed group is reported as handled, even when a guard left nothing done; only
        	// unknown groups reach super.
        	handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Look up the theme if not set yet
        if (themeId == -1) 
        	themeId = ActionBarHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Set up the theme-specific parts of the action bar (background, title, etc.)
            ActionBarHelper.setupActionBar(actionBar, false, sharedHelper.getTitle(this, "list"));

            // Set up the text and background colors, and alterable parts of the icons
            ActionBarHelper.applyTheme(this, actionBar, themeId);    
        }

        // Register the list for the context menu
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), 
                    R.drawable.podcast14398_background_image);
        }

        // Frosting will make background image less abrupt
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            // ARGB value: alpha 0x7F lays a roughly half-transparent dark grey over the background
            // image.
            frosting.setBackgroundColor(0x7F333333);
        }
        
        // Was track info being shown or fetched before we were recreated?
        boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// On recreation, the track info fields, status text and refresh flags come back from
			// the keys onSaveInstanceState wrote.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// Is a background track info task running?
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a loader was running (a pending item was saved) or the info dialog was
			// open; the playlist load below then uses an age limit of 0.
			restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		restorePending = false;
        
		// If the manager is idle and the list can expand, the saved JSON is loaded and the result
		// arrives by broadcast after onStart registers the receiver. If the list cannot expand, it
		// is built at once from the four resource arrays. If the manager is busy, only the flags
		// and spinner are set, and its broadcast fills the list later.
		if (!Podcast14398_PlaylistManager.isLoadingOrExpanding(this))
		{
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast14398_track_types, 
                    R.array.Podcast14398_track_files);
            if (playlistExpandable)
            {
            	// Track list can change dynamically, e.g. check for any new additions
            	refreshNeeded = true;
                
                // Limiting the refresh period squelches refresh requests when the 
                // last update is recent enough.
                long serverManifestUpdateFrequencyMillisecs = 24 * 60 * 60 * 1000;
                long permittedAge = (showingTrackInfo || restoringTrackInfo) 
                        ? 0 : serverManifestUpdateFrequencyMillisecs;
                
                // May return right away without doing anything
				loadPlaylist(permittedAge);
            }
            else // track names and details are in the app, so no need for expanding and/or saving/loading
            {
                PlaylistBuilder builder = new PlaylistBuilder(this); 
				playlist = builder
				            .setName("Podcast14398/podcast_playlist_499822_495624_14398")
				            .setTracks(this, R.array.Podcast14398_track_files, 
				            		R.array.Podcast14398_track_titles, 
                    		        R.array.Podcast14398_track_descriptions, 
		                            R.array.Podcast14398_track_types
                    		)
                    		.setMode(PlaylistMode.MANUAL)
                    		.setShuffleMode(getPlayOrder())
                    		.setRepeatMode(RepeatMode.OFF)
                    		.setEpisodeActivity("com.ralvedex.maha.Podcast14398_Episode")
                            .build();
                
				updateListAdapter(listView);
            }
		}
		else // playlist manager is already loading or expanding
		{
			// Only on a fresh start: after recreation the expandable and refresh flags were
			// already restored from the bundle.
			if (savedInstanceState == null)
			{    
	    		// Set the refresh action for when the action bar 
	    		// is created (i.e., when onCreateOptionsMenu() is called).
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast14398_track_types, 
                        R.array.Podcast14398_track_files);
	        	refreshNeeded = playlistExpandable;
			}
			// Only an expansion shows the spinner; a load or save in progress does not.
			if (Podcast14398_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// The hardware volume keys change the music stream while this activity is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityHooks.onCreate(this, contentLayout);
        
        ThemeHelper.apply(this);
        
        // Get the initial display rotation (note that this may change over 
        // the lifetime of the running activity)
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded once, at creation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
			displayRotation = display.getRotation();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The header and every entry use this playlist index for their checks, but entries carry
        // info.position as their id; onContextItemSelected adds the offset back.
        int index = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
	        AudioItem item = playlist.getItem(index);
	        if (item != null)
	            menu.setHeaderTitle(item.getTitle());
	        else
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        
	        // Can only support the audioCacheService items if it's bound
	        if (audioCacheService != null)
	        {
		        // This branch covers remote tracks not yet in the cache. The else branch covers
		        // cached tracks and tracks that are local or not remote.
		        if (item != null && item.isRemote() && !item.isLocal() 
		        		&& !audioCacheService.isCached(item.getUri())) 
		        {
		            // Download entries are hidden while the track is queued, downloading,
		            // downloaded or playing.
		            if (showCacheActions)
		            {
		                String uri = item.getUri();
		                boolean showDownload = true;
		                if (audioCacheService != null)
		                {
		                    CacheStatus status = audioCacheService.getStatus(uri);
		                    if (status == CacheStatus.QUEUED 
		                            || status == CacheStatus.DOWNLOADING 
		                            || status == CacheStatus.DOWNLOADED 
		                            || status == CacheStatus.PLAYING)
		                    {
		                        showDownload = false;
		                    }
		                }
		                
		                if (showDownload)
		                {
		                    String mediaUri = item.getUri();
		                    CacheStatus cacheStatus = audioCacheService.getStatus(mediaUri);
		                    // "Download and play" is dropped while the track is streaming; the
		                    // plain download remains.
		                    if (cacheStatus != CacheStatus.STREAMING)
		                    {
			                    menu.add(CONTEXTMENU_DOWNLOAD_AND_PLAY, info.position, 0,
			                        R.string.audio_context_menu_download_and_play);
		                    }
		                    
	                        menu.add(CONTEXTMENU_DOWNLOAD, info.position, 0, 
	                            R.string.audio_context_menu_download);
		                }
		            }
		
	                String downloadUri = item.getUri();
                    boolean isDownloadInProgress = false;
	                if (audioCacheService != null)
	                {
	                    CacheStatus downloadStatus = audioCacheService.getStatus(downloadUri);
	                    isDownloadInProgress = (downloadStatus == CacheStatus.DOWNLOADING);
	                }
	                
	                // Cancel appears only while the status is DOWNLOADING, not while queued.
	                if (isDownloadInProgress)
	                {
	                    menu.add(CONTEXTMENU_CANCEL_DOWNLOAD, info.position, 0, 
	                        R.string.audio_context_menu_cancel_download);
	                }
	                
	                String mediaUri = item.getUri();
	                boolean showStream = true;
	                if (audioCacheService != null)
	                {
	                    CacheStatus status = audioCacheService.getStatus(mediaUri);
	                    // Stream is hidden while streaming, downloading, downloaded or playing.
	                    if (status == CacheStatus.STREAMING 
	                            || status == CacheStatus.DOWNLOADING 
	                            || status == CacheStatus.DOWNLOADED 
	                            || status == CacheStatus.PLAYING)
	                    {
	                        showStream = false;
	                    }
	                }
	
	                if (showStream)
	                {
	                    menu.add(CONTEXTMENU_STREAM, info.position, 0, 
	                        R.string.audio_context_menu_stream);
	                }

	                // isPlaying means this row is the current track of the list the service plays.
	                // For example, if the service plays this podcast at index 4, only row 4 (after
	                // the offset) gets pause and stop.
	                boolean isPlaylist = (audioService != null 
	                        && playlist.isSamePlaylist(audioService.getPlaylist()));
	                boolean isPlaying = (isPlaylist && playlist.isCurrentIndex(index));
                    
                    // Pause needs active playback; stop also appears when paused. Rewind appears
                    // for the current track when the service position is above 0. For other rows,
                    // it appears when the cache holds a value above 0 for the uri.
                    if (isPlaying && audioService.isPlaying())
                    {
                        menu.add(CONTEXTMENU_PAUSE, info.position, 0, 
                                R.string.audio_context_menu_pause);
                    }
                    
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(CONTEXTMENU_STOP, info.position, 0, 
                                R.string.audio_context_menu_stop);
                        
                        // can rewind (reset) the saved play position
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(CONTEXTMENU_REWIND, info.position, 0, 
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getItemCode(item.getUri()) > 0) // position stored in cache
                    {
                        menu.add(CONTEXTMENU_REWIND, info.position, 0, 
                            R.string.audio_context_menu_rewind);
                    }
		        }
		        else // playlist item is either already in the cache or live stream
		        {
		            boolean isPlaylist = (audioService != null 
		                    && playlist.isSamePlaylist(audioService.getPlaylist()));
		            boolean isPlaying = (isPlaylist && playlist.isCurrentIndex(index));
                    // This branch reads the playlist's copy of the player state, which
                    // syncServicePlaylist copies from the service, rather than asking the service.
                    PlayerState playerState = playlist.getPlayerState();
		            
		            // Play is offered unless this row is the current track and the state is
		            // Playing.
		            if (!isPlaying || playerState != PlayerState.Playing)
		            {
	                    menu.add(CONTEXTMENU_PLAY_LOCAL, info.position, 0, 
	                        R.string.audio_context_menu_play);
		            }

		            if (isPlaying)
	                {
	                    // Pause is offered while Playing or Preparing, stop whenever the state is
	                    // not Stopped.
	                    if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing)
                        {
	                        menu.add(CONTEXTMENU_PAUSE, info.position, 0, 
	                            R.string.audio_context_menu_pause);
                        }
	                    
		            	if (playerState != PlayerState.Stopped)
		            	{
		            		menu.add(CONTEXTMENU_STOP, info.position, 0, 
  	                            R.string.audio_context_menu_stop);
		            	}
		            	
	                    // can rewind (reset) if the saved play position is non-zero
	                    if (audioService != null && audioService.getPosition() > 0)
	                    {
	                        menu.add(CONTEXTMENU_REWIND, info.position, 0, 
	                            R.string.audio_context_menu_rewind);
	                    }
	                }
		            else if (audioCacheService.getItemCode(item.getUri()) > 0) // position stored in cache
		            {
                        menu.add(CONTEXTMENU_REWIND, info.position, 0, 
                            R.string.audio_context_menu_rewind);
		            }
	
		            // because it is already downloaded...
		            if (item != null && audioCacheService.isCached(item.getUri())) 
		            {
		                menu.add(CONTEXTMENU_DELETE_LOCAL, info.position, 0, 
		                    R.string.audio_context_menu_delete);
		            }
		        }
	        }
	        
		    // Share is added for every valid row while shareEnabled holds, with or without the
		    // cache service.
		    if (shareEnabled)
		    {
		        menu.add(CONTEXTMENU_SHARE, info.position, 0, 
	                R.string.audio_context_menu_share);
		    }
        }
     }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// Dialog 0 comes from DialogFactory. Dialog 2 inflates a fresh trackInfoView each time it
    	// is created; removeDialog(2) on close forces that, and onPrepareDialog fills it. Dialog 3
    	// is an indeterminate wait dialog whose loader starts in onPrepareDialog. Other ids go to
    	// super.
    	Dialog dialog;
    	
    	switch (id)
    	{
	        case 0: // alert box
	        {
	        	dialog = DialogFactory.create(this);
	            break;
	        }
	
	        case 2: // track info
	        {
				LayoutInflater inflater = LayoutInflater.from(this);
	            trackInfoView = inflater.inflate(R.layout.audio_track_info, null); 
	            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoDismissListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this))
                    .create();
	            break;
	        }
	        
	        case 3: // wait for track info
	        {
	            ProgressDialog progForTrackInfoDialog = new ProgressDialog(this);
	            dialog = progForTrackInfoDialog;
	            progForTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
	            progForTrackInfoDialog.setIndeterminate(true);
	            // Back on the wait dialog cancels the loader and drops pendingTrackItem, so its
	            // result never opens dialog 2.
	            progForTrackInfoDialog.setOnCancelListener(new TrackInfoLoadCancelListener(this));
	            break;
	        }
	
	        default:
	        {
	            dialog = super.onCreateDialog(id);
	            break;
	        }
    	} // switch
    	
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // With shareActionEnabled false, the share item is removed. When enabled, the provider's
        // intent is built once here, so it keeps the now-playing text of the moment the menu was
        // created.
        if (shareActionEnabled)
        {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
	            ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
	            if (shareActionProvider != null)
	            {
		        	// Set a file containing a history of recently shared items
	                shareActionProvider.setShareHistoryFileName("share_history.xml");
		
	                // Set the share intent
	                shareActionProvider.setShareIntent(createShareIntent());
	            }
	        }
        }
        else // share not enabled
        {
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addMenuItems(menuInflater, menu, true);
        
        // The refresh item exists only when the list can expand. Keeping its reference lets
        // showRefreshProgress and hideRefreshProgress swap the spinner in and out, and a spinner
        // requested earlier is applied now.
        if (refreshNeeded)
        {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshInProgress)
	        	showRefreshProgress();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() 
    {
    	ActivityHooks.onDestroy(this);
    	super.onDestroy();
    	
    	// The loader is cancelled with interruption so a finished task cannot reach a destroyed
    	// activity through its listener.
    	if (trackInfoLoader != null)
    	{
    		trackInfoLoader.cancel(true);
    		trackInfoLoader = null;
    	}
    	
    	pendingTrackItem = null;
    	
    	audioService = null;
    	
    	// Release references to the background image
    	if (backgroundImage != null)
    	{
    	    // Clearing both drawables releases the background bitmap with the view.
    	    backgroundImage.setImageDrawable(null);
    	    backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}	
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) 
    {
    	// The clicked row becomes a playlist index. The episode activity gets that index as
    	// TRACK_INDEX and the playlist through the manager's holder, and CLEAR_TOP reuses an
    	// episode activity already in the stack.
    	int selectedIndex = position + playlistOffset;
    	if (selectedIndex >= 0)
        {
            Intent intent = new Intent(this, Podcast14398_Episode.class);
            
            // Clear any activities above an existing episode activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            intent.putExtra("TRACK_INDEX", selectedIndex);
            
            Podcast14398_PlaylistManager.setPlaylist(playlist);
            
            // The start goes through ActivityHooks with an ActivityStarter instead of a direct
            // startActivity call.
            ActivityHooks.startActivity(this, new ActivityStarter(this, intent));
        }
        
        super.onListItemClick(listView, view, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean itemHandled = false;

        switch (item.getItemId()) 
        {
            case R.id.stop: 
            {
            	if (audioService != null)
            	{
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(intent);
            	}
                
            	itemHandled = true;
                break;
            }

            case R.id.preferences:
            {
                Intent pickIntent = new Intent(this, PodcastPreferences.class);
                startActivity(pickIntent);

                itemHandled = true;
                break;
            }
            
            case R.id.refresh:
            {
            	// The scroll position is saved first so updateListAdapter can return to it when
            	// the expanded list arrives.
            	saveListPosition();
            	expandPlaylist();
                itemHandled = true;
                break;
            }
            
            case R.id.share:
            {
            	Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                itemHandled = true;
            	break;
            }
            
            case R.id.shuffle_mode_on:
            {
            	ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            	break;
            }
            
            case R.id.shuffle_mode_off:
            {
            	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            	break;
            }
            
            case R.id.repeat_mode_off:
            {
            	// The repeat entries act only when a playlist exists; without one they stay
            	// unhandled and go through the fallback chain below.
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
            	}
                break;
            }

            case R.id.repeat_mode_single:
            {
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
            	}
                break;
            }
            
            case R.id.repeat_mode_all:
            {
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
            	}
                break;
            }
            
            case R.id.goto_current_track:
            {
            	boolean isPlaylist = false;
            	int currentTrack = -1;
                
            	if (playlist != null && audioService != null)
            	{
                    isPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    currentTrack = playlist.getCurrentIndex();
            	}
                
                // Opening the current track needs both a current index and this playlist being the
                // one the service plays; otherwise a toast explains that there is no current
                // track.
                if (isPlaylist && currentTrack != -1)
                {
		            Intent intent = new Intent(this, Podcast14398_Episode.class);

		            // Clear any activities above an existing episode activity
		            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		            // Tell the Episode activity which position of the list to show.
	                intent.putExtra("TRACK_INDEX", currentTrack);
	                
	                // Give it the active playlist
	                Podcast14398_PlaylistManager.setPlaylist(playlist);
	                
	                startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, 
                                   Toast.LENGTH_LONG).show();
                }
                itemHandled = true;
                break;
            }
        }
        
        // Items not handled above go to ActionBarHelper, then to super.
        return itemHandled ? true : ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() 
    {
    	ActivityHooks.onPause(this);
    	super.onPause();
        
        // Saving in onPause covers every way of leaving, including a kill after the activity is
        // hidden.
        saveListPosition();
        
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);

    	// Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each optional
    	// section has a heading, a divider line and a text view: all three are shown when the
    	// value is non-empty and set to GONE otherwise, so no empty heading is left. A missing
    	// title shows the track_has_no_title string instead.
    	if (id == 2) // track info
    	{
    		if (showingTrackInfo && trackInfoView != null)
    		{
		        String sentinelValue = getString(R.string.track_has_no_title);
		        
	            // Item title header
	            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleTextView != null)
	            {
	                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	                    titleTextView.setText(trackInfoTitle);
	                else
	                    titleTextView.setText(sentinelValue);
	            }
	            
	            // Artist
	            String artist = trackInfoArtist;
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    		TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	    		if (artist != null && artist.length() > 0)
	    		{
	    			if (artistHeading != null)
	    				artistHeading.setVisibility(View.VISIBLE);

	    			if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

	    			if (artistTextView != null)
	    			{
		    			artistTextView.setText(artist);
		    			artistTextView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else // no artist available for this track
	    		{
	    			if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
	            
	            // Album
	            String album = trackInfoAlbum;
	    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    		View albumLine = trackInfoView.findViewById(R.id.album_line);
	    		TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
	    		if (album != null && album.length() > 0)
	    		{
	    			if (albumHeading != null)
	    				albumHeading.setVisibility(View.VISIBLE);

	    			if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

	    			if (albumTextView != null)
	    			{
		    			albumTextView.setText(album);
		    			albumTextView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else // no album available for this track
	    		{
	    			if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
	
	            // Year
	            String year = trackInfoYear;
	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    		View yearLine = trackInfoView.findViewById(R.id.year_line);
	    		TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
	    		if (year != null && year.length() > 0)
	    		{
	    			if (yearHeading != null)
	    				yearHeading.setVisibility(View.VISIBLE);

	    			if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

	    			if (yearTextView != null)
	    			{
		    			yearTextView.setText(year);
		    			yearTextView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else // no year available for this track
	    		{
	    			if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }	                
		
	            // Shoutcast 
	            String shoutcast = trackInfoShoutcast;
	    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    		TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (shoutcast != null && shoutcast.length() > 0)
	    		{
	    			if (shoutcastHeading != null)
	    				shoutcastHeading.setVisibility(View.VISIBLE);

	    			if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

	    			if (shoutcastTextView != null)
	    			{
		    			shoutcastTextView.setText(shoutcast);
		    			shoutcastTextView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else // no shoutcast available for this track
	    		{
	    			if (shoutcastHeading != null)
	    				shoutcastHeading.setVisibility(View.GONE);

	    			if (shoutcastLine != null)
	    				shoutcastLine.setVisibility(View.GONE);

	    			if (shoutcastTextView != null)
	    				shoutcastTextView.setVisibility(View.GONE);
                }	                
	            
	            // Description
	            String description = trackInfoDescription;
	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    		TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
	    		if (description != null && description.length() > 0)
	    		{
	    			if (descriptionHeading != null)
	    				descriptionHeading.setVisibility(View.VISIBLE);

	    			if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

	    			if (descriptionTextView != null)
	    			{
		    			descriptionTextView.setText(description);
		    			descriptionTextView.setVisibility(View.VISIBLE);
		    			
		    			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null)
		    			{
		    				final ScrollView sv = scrollView;
		    				// The scroll is posted so it runs after layout, when the scroll view
		    				// knows its content height; scrolling earlier could be clamped to 0.
		    				sv.post(new TrackInfoScrollRestorer(this, sv));
		    			}
	    			}
	    		}
	    		else // no description available for this track
	    		{
	    			if (descriptionHeading != null)
	    				descriptionHeading.setVisibility(View.GONE);

	    			if (descriptionLine != null)
	    				descriptionLine.setVisibility(View.GONE);

	    			if (descriptionTextView != null)
	    				descriptionTextView.setVisibility(View.GONE);
                }	                
    		}
    	}
    	else if (id == 3) // wait for track info
    	{
        	// Picks the loader for the pending item: a text task for live streams, an asset task
        	// for tracks in the APK, or a remote task for the rest. All of them report to a
        	// listener that fills the fields and opens dialog 2. Because managed dialogs are
        	// prepared again after recreation, a pendingTrackItem restored in onCreate restarts
        	// its loader here.
        	AudioItem item = pendingTrackItem;
        	if (item != null)
        	{
                if (item.getTrackType().isLiveStream())
                {
                    // Live stream
                    pendingTrackItem = item;
                    String uri = item.getUri();
                    TextTrackInfoListener listener =
                            new TextTrackInfoListener(this, item); 
                    TextTrackTask textTask = new TextTrackTask(listener);
                    trackInfoLoader = textTask;
                    textTask.execute(uri);
                }
                else // MP3 file (cached or not)
                {
                    pendingTrackItem = item;
                    Mp3TrackInfoListener listener = new Mp3TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetTask;

                        try 
                        {
                            String fileName = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The playlist folder is prefixed to the asset name. For example,
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(afd);
                        } 
                        catch (IOException e) 
                        {
                            e.printStackTrace();
                            
                            // When the asset cannot be opened, the state is cleared and the error
                            // notifier is posted so it runs after this callback returns; it then
                            // shows dialog 2 with the playlist's own fields.
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            
                            if (uiHandler != null)
                                uiHandler.post(new TrackInfoErrorNotifier(this, item));
                        }
                    }
                    else // remote track
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(item.getUri());
                    }
                }
            }
            else
            {
                // Can't get track info without a selected track
                if (uiHandler != null)
                    uiHandler.post(new NoTrackInfoNotifier(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem current = menu.findItem(R.id.goto_current_track);
        if (current != null)
        {
	        // "Go to current track" is visible only when the service plays this playlist and it
	        // has a current index; it is hidden when either the playlist or the service is
	        // missing.
	        if (playlist != null && audioService != null)
	        {
	        	boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            int index = playlist.getCurrentIndex();
	            boolean hasCurrentTrack = (index != -1);
	            
	            // Only show "go to current track" if there is a current track
	            current.setVisible(isPlaylist && hasCurrentTrack);
	        }
	        else
	        {
	        	current.setVisible(false);
	        }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
        // Only expandable lists re-sync on restart. A status of EXPANDED expands again; SAVED
        // reloads with the one-day limit; any other status leaves the list as it is.
        if (playlistExpandable)
        {
            ActivityHooks.onRestart();
            
            PlaylistStatus status = Podcast14398_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }
 
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// Remember the list state; it is applied in onResume()
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();

        // Restore the list view to its saved state
		if (listState != null) 
        {
	        // listState is cleared once applied, so a later resume without recreation does not
	        // jump back to an old position.
	        getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
	public Object onRetainNonConfigurationInstance()
    {
    	// The flag marks a configuration change in progress; onPause clears it.
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	
        // The list state is taken here and written to the bundle; onRestoreInstanceState reads it
        // back and onResume applies it.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // pendingTrackItem is saved only when a loader is running; onCreate reads it back as a
        // sign that track info is being restored.
        if (pendingTrackItem != null)
       		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read live only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null)
        	{
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
    	ActivityHooks.onStart(this);

    	// Set the action bar's icons, title, and spinner colors
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
        
        // Read the preferred play mode
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        
    	// Connect to the audio service
    	bindAudioService();
    	
    	// Connect to the audio cache service
    	if (!audioCacheBound && !audioCacheBinding)
    	{
    		audioCacheBinding = true;
    		
			Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.START", null, 
					this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
    	}
    	
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a start/stop cycle leaves one registration of each.
        if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
	        audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver(this);
	        if (audioCacheReceiver != null)
	        	registerReceiver(audioCacheReceiver, audioCacheFilter);
		}
        
		if (audioServiceReceiver == null)
		{
	        IntentFilter audioFilter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.ralvedex.maha.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver(this);
	        if (audioServiceReceiver != null)
	        	registerReceiver(audioServiceReceiver, audioFilter);
		}
        
        if (ringtoneReceiver == null)
        {
			IntentFilter ringtoneFilter = new IntentFilter("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralvedex.maha.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
            	registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
			IntentFilter playlistManagerFilter = new IntentFilter("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            	registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    @Override
    protected void onStop() 
    {
    	super.onStop();

        // Only expandable lists are saved on stop, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
    	    if (!Podcast14398_PlaylistManager.isSavingOrExpanding(this))
    	        savePlaylist();
        }
            
        if (trackInfoTask != null)
        {
	    	trackInfoTask.cancel(true);
	    	trackInfoTask = null;
        }
        
    	// Disconnect from the audio service
        if (serviceBound || bindingInProgress)
        {
        	// Unbinding also covers a bind still pending, so no connection outlives the stop; the
        	// flags are cleared because onServiceDisconnected is not called for a normal unbind.
        	unbindService(audioServiceConnection);
        	serviceBound = false;
        	bindingInProgress = false;
        }

        // Disconnect the list adapter listener
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        // The adapter's listener is cleared so the adapter holds no callback into this activity
        // while it is stopped.
        if (adapter != null)
        	adapter.setListener(null);
        
    	// Disconnect from the audio cache
        if (audioCacheBound || audioCacheBinding)
        {
        	unbindService(audioCacheConnection);
        	audioCacheBound = false;
        	audioCacheBinding = false;
        }
        
        if (audioCacheReceiver != null)
        {
        	unregisterReceiver(audioCacheReceiver);
        	audioCacheReceiver = null;
        }
        
        if (audioServiceReceiver != null)
        {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // The cached views are released; showTrackTitle looks its view up again. With seekBar
        // null, ProgressRunnable stops reposting itself.
        trackTitleView = null;
        
        seekBar = null;
        
        // Any refresh spinner is cleared on stop, including a pending one.
        hideRefreshProgress();
        
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() 
    {
    }
    
    // ----------------------------------------------------
    // Supporting classes
    // ----------------------------------------------------
    
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
    	/**
    	 * Reacts only while this activity's playlist is the one the service plays, so broadcasts
    	 * about another podcast leave this list alone.
    	 */
    	final Podcast14398 activity;
    	
    	public AudioServiceReceiver(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	String action = intent.getAction();
        	
        	// Only react while this playlist is the one being played
        	if (isPlayingPlaylist()) 
        	{
        		if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) 
        		{
        	        intent.getStringExtra("com.ralvedex.maha.extra.STATE");
        	        intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);

        	        // A state change only redraws the rows; the adapter reads the playing state
        	        // itself.
        	        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        	        if (listAdapter != null)
        	            listAdapter.notifyDataSetChanged();
        		}
        		else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) 
        		{
                    // Position updates go to the seek bar and the time text only while seekBar is
                    // set; the time view is looked up lazily and cached.
                    if (seekBar != null)
                    {
	        	        int position = intent.getIntExtra(
	        	                    "com.ralvedex.maha.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(position);
                        
	                    if (currentTimeView == null)
	                        currentTimeView = (TextView) findViewById(R.id.time_current);
	
	                    if (currentTimeView != null)
	                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
        		}
        		else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
        		{
        			// Not doing anything with this for now...
        		}
        		else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) 
        		{
        			// No UI update needed
        		} 
        		else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) 
        		{
                    // A playback error message replaces the status text, and is then saved and
                    // restored like any title.
                    String error = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
                    if (error != null)
                        showTrackTitle(error);
        		} 
        	}
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
    	/**
    	 * Cache broadcasts are handled whichever playlist is playing. STATUS_CHANGE redraws the
    	 * rows. DOWNLOADED and ALREADY_IN_CACHE may start playback. DELETED and ERROR show toasts.
    	 * LOADED starts the cache load task for this podcast's cache file.
    	 */
    	final Podcast14398 activity;
    	
    	public AudioCacheServiceReceiver(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	String action = intent.getAction();
        	
            if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
            {
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                	adapter.notifyDataSetChanged();
            } 
            else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
            	boolean autoplay = false;
            	String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            	// Autoplay needs the uri to be in this playlist and the AUTOPLAY extra set, which
            	// the "download and play" path requests.
            	if (uri != null && uri.length() > 0)
            	{
                	int index = -1;
                	if (playlist != null)
                		index = playlist.indexOfUri(uri);
                	
                	if (index != -1) // the uri matches an item in the list
                	{
                    	// Should be playing?
                        autoplay = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                        	if (audioService != null)
                        	{
                        		// The service gets this list before the PLAY intent so
                        		// TRACK_INDEX, the index found by uri, refers to it. The bind
                        		// afterwards covers a download that finishes before the service is
                        		// bound.
                        		audioService.setPlaylist(playlist);
                        		audioService.refresh();
				        		audioService.setPlayWhenReady(true);
                        	}
        	        		
                        	// Start the player
                    		Intent playIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, 
                                    activity, AudioService.class);
                            playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                                    
                	        // Bind to the audio service if not already connected
                            bindAudioService();
                        }
                	}
            	}
            }
            else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action))
            {
            	String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            	if (uri != null && uri.length() > 0)
            	{
                	if (playlist != null && playlist.indexOfUri(uri) != -1)
                	{
                        Toast.makeText(activity, 
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                	}
            	}
            }
            else if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheData = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
                // LOADED is acted on only for "Podcast14398_cache.dat", the file
                // AudioCacheConnector switches to, so another podcast's cache does not start this
                // activity's task.
                if (cacheData != null && cacheData.equals("Podcast14398_cache.dat"))
                {
                    // The task is stored in trackInfoTask so onStop can cancel it.
                    trackInfoTask = new CacheLoadTask(activity);
                    if (trackInfoTask != null)
                        trackInfoTask.execute();
                    
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        	else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) 
        	{
        		String errorMessage = intent.getStringExtra(
        				"com.ralvedex.maha.extra.ERROR_MESSAGE");
        		if (errorMessage != null && errorMessage.length() > 0)
        		{
                    Toast.makeText(activity, 
                    		errorMessage,
                    		Toast.LENGTH_LONG).show();
        		}
        	}
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
    	final Podcast14398 activity;
    	
    	public SetRingtoneReceiver(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	String action = intent.getAction();
        		
        	if ("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET".equals(action)) 
        	{
        	}
        	else if ("com.ralvedex.maha.SetRingtoneService.ERROR".equals(action))
        	{
        	}
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    {
    	/**
    	 * Handles the manager's broadcasts. LOADED and EXPANDED replace the playlist, NOT_LOADED
    	 * falls back to expanding, and ERROR_EXPANDING hides the spinner. PLAYLIST_SAVED is in the
    	 * filter but has no branch here.
    	 */
    	final Podcast14398 activity;
    	
    	public PlaylistManagerReceiver(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	String action = intent.getAction();
        	
            if ("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the field is replaced, so it compares the service with
                // the list that was on screen. It is true when the service has no playlist or is
                // playing the current one.
                boolean isThisPlaylist = (audioService != null &&
                		(audioService.getPlaylist() == null 
                			|| audioService.getPlaylist().isSamePlaylist(playlist)));

                // A loaded or expanded list takes the stored repeat mode and the order from
                // getPlayOrder, whatever it was saved with.
                RepeatMode repeatMode = RepeatMode.saved(context);
                
                // A loaded list takes the repeat mode from RepeatMode.saved and the order from
                // getPlayOrder, replacing whatever the file held.
                ShuffleMode shuffleMode = getPlayOrder();
                
                Playlist deserializedPlaylist = Podcast14398_PlaylistManager.getPlaylist();
            	
                if (deserializedPlaylist != null)
                {
                	playlist = deserializedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                        
                    // Make sure the service's current track is kept in the newly loaded list
                    syncServicePlaylist(playlist);

                    ListView listView = getListView();
                    updateListAdapter(listView);
                    
            		// Persist the loaded list
                    savePlaylist();
                    
                    if (isThisPlaylist)
            		{
                		if (audioService != null)
                		{
                			audioService.setPlaylist(playlist);
                			audioService.refresh();
                		}
            		}

                    // invalidateOptionsMenu rebuilds the menu, so the refresh item and "go to
                    // current track" reflect the new list.
                    invalidateOptionsMenu();
            	}
            }
            else if ("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// No saved playlist, so expand it instead
            	expandPlaylist();
            }
            else if ("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isThisPlaylist = (audioService != null &&
                		(audioService.getPlaylist() == null 
                			|| audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = RepeatMode.saved(context);
                
                ShuffleMode shuffleMode = getPlayOrder();
                
                Playlist deserializedPlaylist = Podcast14398_PlaylistManager.getPlaylist();
                if (deserializedPlaylist != null)
                {
                	playlist = deserializedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                        
                    // Make sure the service's current track is kept in the newly expanded list
                    syncServicePlaylist(playlist);

                    ListView listView = getListView();
                    updateListAdapter(listView);
                    
                    if (isThisPlaylist)
            		{
                		if (audioService != null)
                		{
                			audioService.setPlaylist(playlist);
                			audioService.refresh();
                		}
            		}

                    invalidateOptionsMenu();
                }
            	
            	// The spinner is hidden even when the manager's holder is empty, so a failed
            	// expansion does not leave it spinning.
            	hideRefreshProgress();
            }
            else if ("com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String status = intent.getStringExtra("com.ralvedex.maha.PlaylistManager.extra.STATUS");
            	if (status != null)
            	{
            		// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
            		// not a constant. Only ERROR_EXPANDING has an effect here; other error codes
            		// are ignored.
            		PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
            		switch (errorCode)
            		{
	            		case ERROR_EXPANDING:
	            		{
	            			hideRefreshProgress();
	            			break;
	            		}
	            		
	            		default:
	            			break;
            		} // switch(errorCode)
            	}
            }
        }
    }

    /**
     * Takes the bound audio service: keeps its current track in step with this list, then
     * redraws the rows and the menu.
     */
    static class AudioServiceConnector implements ServiceConnection
    {
    	private final Podcast14398 activity;

    	AudioServiceConnector(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	// The binder is cast to LocalBinder, which works only because the service runs in this
        	// process. The service is set before syncServicePlaylist, which reads
        	// activity.audioService, and the adapter and menu are refreshed after it.
        	activity.audioService = (AudioService) ((LocalBinder) service).getService();
        	activity.serviceBound = true;
        	activity.bindingInProgress = false;
        	activity.syncServicePlaylist(activity.playlist);
        	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        	if (adapter != null)
        		adapter.notifyDataSetChanged();
        	activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	// The system calls this only when the service connection is lost. Clearing both flags
        	// lets the next onStart bind again.
        	activity.audioService = null;
        	activity.serviceBound = false;
        	activity.bindingInProgress = false;
        }
    }

    /**
     * Takes the bound cache service, switches it to this podcast's cache file and gives it to
     * the rows.
     */
    static class AudioCacheConnector implements ServiceConnection
    {
    	private final Podcast14398 activity;

    	AudioCacheConnector(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
        	activity.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
        	activity.audioCacheBound = true;
        	activity.audioCacheBinding = false;
        	// The cache is switched to this podcast's file before the adapter gets the service, so
        	// rows never read another podcast's cache.
        	activity.audioCacheService.switchCache("Podcast14398_cache.dat");
        	PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
        	if (adapter != null)
        	{
        		adapter.setAudioCacheService(activity.audioCacheService);
        		adapter.notifyDataSetChanged();
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	activity.audioCacheService = null;
        	activity.audioCacheBound = false;
        	activity.audioCacheBinding = false;
        }
    }

    /**
     * Redraws the rows on each tick of the list's updater.
     */
    static class ListUpdateListener implements ListUpdater.Callback
    {
    	private final Podcast14398 activity;

    	ListUpdateListener(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}

        @Override
        public void onUpdate()
        {
        	// A null adapter, before the list is built, makes the tick a no-op.
        	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        	if (adapter != null)
        		adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the player's position on the seek bar and the time text, once a second while it
     * plays.
     */
    static class ProgressRunnable implements Runnable
    {
    	private final Podcast14398 activity;

    	ProgressRunnable(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}

        @Override
        public void run()
        {
        	// The service and views are read from the activity on each run, so a disconnect or
        	// onStop ends the updates without cancelling the runnable.
        	AudioService service = activity.audioService;
        	if (service != null && activity.seekBar != null)
        	{
        		int position = service.getPosition();
        		activity.seekBar.setProgress(position);
        		if (activity.currentTimeView != null)
        			activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
        		if (service.isPlaying())
        			activity.uiHandler.postDelayed(this, 1000);
        	}
        }
    }

    /**
     * Shows the tags a track info task read in the track info dialog; the item fills the gaps.
     */
    static class Mp3TrackInfoListener implements LoadTrackTask.Callback
    {
    	final Podcast14398 activity;
    	final AudioItem item;

    	Mp3TrackInfoListener(Podcast14398 activity, AudioItem item)
    	{
    		this.activity = activity;
    		this.item = item;
    	}

        @Override
        public void onTrackInfo(String title, String album, String artist, String year, String shoutcast,
        		String description)
        {
        	// Tags from the file win; empty results fall back to the playlist item's fields,
        	// except shoutcast, which has no item fallback and stays hidden when null. The flags
        	// are set before showDialog(2) because onPrepareDialog fills the view only while
        	// showingTrackInfo is true. removeDialog(3) drops the wait dialog so it is not
        	// restored later.
        	activity.trackInfoTitle = title != null ? title : item.getTitle();
        	activity.trackInfoAlbum = album != null ? album : item.getAlbum();
        	activity.trackInfoArtist = artist != null ? artist : item.getArtist();
        	activity.trackInfoYear = year != null ? year : item.getYear();
        	activity.trackInfoShoutcast = shoutcast;
        	activity.trackInfoDescription = description != null ? description : item.getDescription();
        	activity.trackInfoScrollY = 0;
        	activity.showingTrackInfo = true;
        	activity.pendingTrackItem = null;
        	activity.trackInfoLoader = null;
        	activity.removeDialog(3);
        	activity.showDialog(2);
        }

        @Override
        public void onTrackInfoFailed()
        {
        	// A failed read shows the same dialog, filled from the item alone, through
        	// TrackInfoErrorNotifier.
        	new TrackInfoErrorNotifier(activity, item).run();
        }
    }

    /**
     * The same for a live stream's station details.
     */
    static class TextTrackInfoListener extends Mp3TrackInfoListener
    {
    	/**
    	 * Live streams share the same filling and fallbacks; only the loader that calls it
    	 * differs.
    	 */
    	TextTrackInfoListener(Podcast14398 activity, AudioItem item)
    	{
    		super(activity, item);
    	}
    }

    /**
     * OK on the track info dialog closes it.
     */
    static class TrackInfoDismissListener implements DialogInterface.OnClickListener
    {
    	final Podcast14398 activity;

    	TrackInfoDismissListener(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        	// removeDialog rather than dismiss, so the next info dialog is created with a fresh
        	// view. The scroll offset is cleared so the next track starts at the top.
        	activity.showingTrackInfo = false;
        	activity.trackInfoScrollY = 0;
        	activity.removeDialog(2);
        }
    }

    /**
     * Back on the track info dialog closes it the same way.
     */
    static class TrackInfoCancelListener extends TrackInfoDismissListener implements DialogInterface.OnCancelListener
    {
    	TrackInfoCancelListener(Podcast14398 activity)
    	{
    		super(activity);
    	}

        @Override
        public void onCancel(DialogInterface dialog)
        {
        	// The button value is ignored by onClick, so Back and OK close the dialog the same
        	// way.
        	onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Back on the wait dialog stops the track info task.
     */
    static class TrackInfoLoadCancelListener implements DialogInterface.OnCancelListener
    {
    	private final Podcast14398 activity;

    	TrackInfoLoadCancelListener(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}

        @Override
        public void onCancel(DialogInterface dialog)
        {
        	// The loader is interrupted and both fields are cleared, so a result arriving after a
        	// cancel has no pending item to show.
        	if (activity.trackInfoLoader != null)
        		activity.trackInfoLoader.cancel(true);
        	activity.trackInfoLoader = null;
        	activity.pendingTrackItem = null;
        }
    }

    /**
     * Scrolls the track info back to where it was.
     */
    static class TrackInfoScrollRestorer implements Runnable
    {
    	private final Podcast14398 activity;
    	private final ScrollView scrollView;

    	TrackInfoScrollRestorer(Podcast14398 activity, ScrollView scrollView)
    	{
    		this.activity = activity;
    		this.scrollView = scrollView;
    	}

        @Override
        public void run()
        {
        	// trackInfoScrollY is read when the runnable runs, not when it is posted, so it takes
        	// any value the listener set in between.
        	scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * When the track can't be read, the dialog shows what the playlist knows of it.
     */
    static class TrackInfoErrorNotifier implements Runnable
    {
    	private final Podcast14398 activity;
    	private final AudioItem item;

    	TrackInfoErrorNotifier(Podcast14398 activity, AudioItem item)
    	{
    		this.activity = activity;
    		this.item = item;
    	}

        @Override
        public void run()
        {
        	// Passing all nulls makes every field fall back to the item, so the dialog shows the
        	// playlist's own title, album, artist, year and description.
        	new Mp3TrackInfoListener(activity, item).onTrackInfo(null, null, null, null, null, null);
        }
    }

    /**
     * With no track selected there is nothing to show: the wait dialog goes.
     */
    static class NoTrackInfoNotifier implements Runnable
    {
    	private final Podcast14398 activity;

    	NoTrackInfoNotifier(Podcast14398 activity)
    	{
    		this.activity = activity;
    	}

        @Override
        public void run()
        {
        	// Removing dialog 3 keeps the wait dialog from being restored later without a track.
        	activity.removeDialog(3);
        	Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

}
