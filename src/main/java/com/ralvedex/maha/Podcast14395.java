/*
 * Shows one podcast's tracks as a list and drives playback, downloads and track details through
 * two bound services and a playlist manager service. onStart binds the audio and cache services
 * and registers four broadcast receivers, and onStop releases them, so service replies reach this
 * screen only between those two calls. The playlist is either built at once from resource arrays
 * or requested from the manager, whose LOADED and EXPANDED broadcasts install it, align it with
 * the audio service and refresh the adapter. Row taps open an episode screen, and long presses
 * open a context menu shaped by cache and player state.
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
 * A list screen that also serves as the click listener for the player buttons; onClick dispatches
 * on the clicked view's id, so any button wired to this listener must carry one of the ids handled
 * there or the click does nothing.
 */
public class Podcast14395 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Ids handed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; the about dialog is built by DialogFactory, the other two are built here.
     */
    private static final int DIALOG_ABOUT_ID = 0;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * The first four keys go to this activity's own preferences through saveListPosition and
     * updateListAdapter and so outlive the process; the remaining keys go into the instance-state
     * Bundle in onSaveInstanceState and are read back in onCreate and onRestoreInstanceState.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_TOP_KEY = "listTop";
    private static final String LIST_STATE_KEY = "listState";
    /**
     * These keys let the track info dialog, or an unfinished read feeding it, come back with the
     * same text and scroll position after the activity is recreated.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Holds progressPending, so a refresh spinner requested before the menu existed is still shown
     * after recreation.
     */
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Static, so one setting covers every instance; when false the Download and Download-and-play
     * entries never appear in the row menu.
     */
    private static boolean showDownloadActions = true;
    /**
     * Shared helper instance used in onCreate for the list title; the other helper calls in this
     * class are static.
     */
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * True when the resource arrays need the playlist manager to expand them; it decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * reads it and shows the spinner once the item is there.
     */
    private boolean progressPending;
    /**
     * Cleared in onCreate; when true, the next updateListAdapter call that finds both a playlist
     * and a bound service may start track 0, then clears it so this happens at most once.
     */
    boolean initialSyncPending;
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; the spinner helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Inflated once per dialog creation in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Found lazily by setStatusText; cleared in onStop and playTrack so the next status update
     * looks it up again.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * List scroll state taken from the Bundle in onRestoreInstanceState and applied once in
     * onResume, after which it is set back to null.
     */
    private Parcelable listState;
    /**
     * Last text passed to setStatusText, saved in the Bundle so the status line survives
     * recreation.
     */
    private String statusText;
    /**
     * True while the track info dialog is meant to be on screen; set by the load callback, cleared
     * by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being read; set before the progress dialog is shown and cleared when the
     * read succeeds, fails or is cancelled. It is saved in the Bundle, so onCreate can tell a read
     * was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog; 0 for a fresh result, restored from the Bundle after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * The six strings below are copied from TrackInfoLoadCallback and rendered by onPrepareDialog;
     * an empty or null field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The read task that is running, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    LoadTrackTask pendingTrackTask;

    /**
     * -1 marks it as not yet looked up; onCreate fills it from the theme id, and it is then passed
     * to the theme and title helpers.
     */
    int listenMode = -1;
    /**
     * Null until built in onCreate or delivered by the manager; PlaylistManagerReceiver replaces
     * it with each loaded or expanded playlist, so callers must not keep an old reference.
     */
    Playlist playlist;
    /**
     * Set by AudioServiceConnection and cleared on disconnect and in onDestroy; almost every
     * player action checks it for null first.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set by CacheServiceConnection and cleared on disconnect; menu building and downloads fall
     * back to intents or skip entries while it is null.
     */
    AudioCacheService audioCacheService;

    /**
     * Reread from preferences on every onStart, so a change made on the preferences screen is
     * picked up when the user returns.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    
    /**
     * Reused by setRepeatMode so repeated taps on the repeat box replace the visible message
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;
    
    /**
     * Updated by AudioServiceReceiver and PositionUpdateRunnable only when non-null; onStop clears
     * it.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    
    /**
     * Each connection object lives as long as the activity, because unbindService must be given
     * the same instance that bindService received.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
    private CallbackHandler callbackHandler = new CallbackHandler(new ActivityCallback(this));
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The binding flags are true between bindService and onServiceConnected, so a second bind is
     * not issued while one is pending; onStop unbinds when either the bound or the binding flag is
     * set, then clears both.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    boolean cacheServiceBound = false;
    private boolean cacheServiceBinding = false;
    
    /**
     * Each flag gates its context action in onContextItemSelected; a set-as-ringtone, notification
     * or alarm request runs only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds a Share entry to row menus; shareMenuEnabled keeps the options menu's
     * share item with a ShareActionProvider, and when it is false that item is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    
    /**
     * Added to a list position to get a playlist index in the click, context menu and context
     * selection handlers; it is 0 unless assigned.
     */
    private int positionOffset;
    
    AdapterListener playlistSource;

    /**
     * Used in onPrepareDialog to post error handling, so removeDialog runs after the prepare call
     * has returned instead of during it.
     */
    private final Handler handler = new Handler();
    
    /**
     * Started when the cache service reports this podcast's cache file loaded; onStop cancels it
     * and drops the reference.
     */
    CacheLoadTask cacheLoadTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
    	super.onBackPressed();
    }
    
    /**
     * The go-to-current-track item shows only when the service is playing this same playlist and
     * that playlist has a current index; -1 means none, so with no bound service or no playlist it
     * is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                visible = isPlayingPlaylist && currentTrackIndex != -1; 
            }
            else {
                visible = false;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * retval false means this switch did not handle the item; it then goes to ActionBarHelper and
     * finally to super, which is why the shuffle items and a repeat item without a playlist set it
     * to false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
        // The list position is saved before expanding, because the new adapter contents from the
        // manager are scrolled back to that saved position in updateListAdapter.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            break;
        // Stop goes through startService with the service's own stop action rather than a direct
        // method call, so the service handles it on its command path.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            break;
        case R.id.shuffle_mode_on:
            retval = false;
            break;
        case R.id.shuffle_mode_off:
            retval = false;
            break;
        // Repeat choices need a playlist; with none, the item falls through to the helper and
        // super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                retval = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                retval = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                retval = false;
            }
            break;
        // Opens the episode screen on the playing track; CLEAR_TOP reuses an existing instance,
        // and the playlist is passed through the manager's static slot because the intent carries
        // only the index.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isPlayingPlaylist && currentTrackIndex != -1) {
                    Intent intent = new Intent(this, Podcast14395_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast14395_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        default:
            retval = false;
            break;
        }
        if (!retval) {
            retval = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        return retval;
    }
    
    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a named preferences file with commit, which writes synchronously. A null or
     * empty message shows nothing, which is how the options menu items call it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String userMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (userMessage != null && userMessage.length() > 0) {
            if (userMessage != null && userMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(userMessage);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Restores saved dialog and status state, then either asks the manager for the playlist or
     * builds it in place; the playlist is null on return when the manager is asked or is busy, so
     * later code must wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // Computed once per instance; the -1 marker keeps a value already set from being
        // overwritten.
        if (listenMode == -1) {
            listenMode = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, actionBarHelper.getTitle(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, listenMode);
        }

        // Registering the list makes a long press call onCreateContextMenu with an
        // AdapterContextMenuInfo that names the row.
        final ListView lv = getListView();
        registerForContextMenu(lv);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast14395_background_image);
        }
        
        final View blackFrostView = findViewById(R.id.background_frosting);
        if (blackFrostView != null) {
        	// Semi-transparent dark grey background 
        	final int backgroundColor = 0x7F333333; 
            blackFrostView.setBackgroundColor(backgroundColor);
        }
        
        // True when a track info read was in progress at save time; it makes the playlist load
        // below ask for a max age of 0.
        boolean needLoadDataFile = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            needLoadDataFile = trackInfoItem != null;
            
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restored before any playlist exists, so the status line shows the old message
            // straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        
        initialSyncPending = false;
        // When the manager is idle: an expandable playlist is requested from it, otherwise it is
        // built here from the four resource arrays. When the manager is busy, its broadcast will
        // deliver the playlist later.
        if (!Podcast14395_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14395_track_types, R.array.Podcast14395_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when the track info dialog or a pending read is being restored, and
                // 86400000 ms (24 hours) otherwise. The result comes back as a
                // PlaylistManagerReceiver broadcast, not as a return value.
                loadPlaylist(showingTrackInfo || needLoadDataFile ? 0L : 86400000L);
            }
            else {
                // A non-expandable playlist is complete at build time with repeat OFF and MANUAL
                // mode, so the adapter is set straight away instead of waiting for a broadcast.
                playlist = new PlaylistBuilder(this)
                .setName("Podcast14395/podcast_playlist_499822_495624_14395")
                .setTracks(this, R.array.Podcast14395_track_files, R.array.Podcast14395_track_titles, R.array.Podcast14395_track_descriptions, R.array.Podcast14395_track_types)
                .setMode(PlaylistMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeActivity("com.ralvedex.maha.Podcast14395_Episode")
                .build();
                updateListAdapter(lv);
            }
        }
        else {
            // On a fresh start the flags are recomputed; when restoring, the Bundle values read
            // above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14395_track_types, R.array.Podcast14395_track_files);
            }
            // The options menu does not exist yet, so this usually only sets progressPending for
            // onCreateOptionsMenu to act on.
            if (Podcast14395_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
    	ActivityHooks.onCreate(this, layout);
        
        ThemeHelper.apply(this);
        
        // Record the rotation of the display
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    private int displayRotation = -1;

    /**
     * Saving on every pause keeps the stored row index and offset current for updateListAdapter,
     * which scrolls to them whenever the adapter is set or refreshed.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * The list state is applied once and then dropped, so a later resume without a new restore
     * does not jump back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    /**
     * For an expandable playlist, the stored status decides how it is refreshed: EXPANDED
     * re-expands from resources, SAVED reloads the saved file with a 24-hour max age, and any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Podcast14395_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    final ShuffleMode getShuffleMode() {
        ShuffleMode retval = ShuffleMode.SEQUENTIAL;
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.getShuffleMode();
            }
            else {
                if (audioService != null) {
                    retval = audioService.getShuffleMode();
                }
                else {
                    retval = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return retval;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Releases what onStart acquired. Flags and receiver fields are reset to false and null, so
     * the null and flag checks in onStart register and bind again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // No save is started while the manager is already saving or expanding, so two writes of
        // the same file are not queued together.
        if (playlistExpandable && !Podcast14395_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        // Both flags are checked, because a bind still pending must also be unbound; otherwise the
        // connection could fire after the activity stopped.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter's listener is cleared so rows stop calling back into a stopped screen.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setListener(null);
        }
        
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Views held for player updates are dropped so stray broadcasts or runnables skip them;
        // hiding the spinner also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        
        ActivityHooks.onStop(this);
    }
    
    /**
     * Stops a running info read and releases the background drawables so the large background
     * image is not held by a finished activity.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    /**
     * Stores the first visible row and the top of its view in pixels, which is negative when the
     * row is partly scrolled off. For example, row 12 with 30 px hidden above the list is stored
     * as 12 and -30, and setSelectionFromTop restores exactly that.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listItemView = getListView().getChildAt(0);
        int listTop = listItemView == null ? 0 : listItemView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, listIndex);
                editor.putInt(LIST_TOP_KEY, listTop);
                if (playlist != null) {
                    // Player state and current index are stored only when a playlist exists;
                    // without one, the stored values from an earlier call are left in place.
                    editor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * The first call creates the adapter with this podcast's row layout; later calls put the new
     * playlist and cache service into the existing adapter, so the ListView keeps one adapter and
     * its listener.
     */
    private void updateListAdapter(ListView lv) {
        if (lv == null) {
            return;
        }
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14395));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setAudioCacheService(audioCacheService);
                }
            }
        }
        
        // Scrolls to the stored row and offset; with nothing stored both default to 0, the top of
        // the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            int listTop = prefs.getInt(LIST_TOP_KEY, 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }
        
        // Starts track 0 when the service is stopped, or when it is paused on another playlist;
        // paused on this playlist, or playing anything, leaves it alone. For example, paused on
        // another podcast gives doPlay true.
        if (initialSyncPending && playlist != null && audioService != null) {
            boolean doPlay = false;
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                doPlay = true;
            }
            else if (audioService.isPaused() && !isPlayingPlaylist) {
                doPlay = true;
            }
            if (doPlay) {
                playTrack(0);
            }
            initialSyncPending = false;
        }
    }
    
    /**
     * Moves the playlist to the track, gives the service this playlist and sends a play command
     * with the index. The position indexes both the playlist and the adapter, so callers pass a
     * playlist index.
     */
    final void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setPlayWhenReady(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // A non-negative value from the cache service for this uri is sent as SEEK_TO, so
                // playback resumes there; -1 or any negative value starts from the beginning.
                int resumePosition = audioCacheService.getItemCode(item.getUri());
                if (resumePosition >= 0) {
                    intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", resumePosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // The play intent also serves as the bind intent when no bind exists; the flags stop a
            // second bind while one is pending.
            if (!serviceBound && !serviceBinding) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * A row tap opens the episode screen for that track and does not start playback; the launch
     * goes through ActivityHooks with an ActivityStarter instead of a direct startActivity.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = positionOffset + position;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast14395_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast14395_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.startActivity(this, new ActivityStarter(this, intent));
        }
        super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Called from onStart and from the cache receiver; the flags make repeated calls issue one
     * bind. The bind intent carries the START action and player type 2.
     */
    final void bindAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.ralvedex.maha.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * The playlist goes through the manager's static slot and the intent names only the file; the
     * save runs in the service, not on this thread.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.ralvedex.maha.Podcast14395.PlaylistManager.action.SAVE", null, this, Podcast14395_PlaylistManager.class);
        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14395_playlist.json");
        Podcast14395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAge milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralvedex.maha.Podcast14395.PlaylistManager.action.LOAD", null, this, Podcast14395_PlaylistManager.class);
        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14395_playlist.json");
        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Builds a playlist with the same name and settings but no tracks, places it in the manager's
     * static slot, and passes the four resource array ids so the manager can fill it.
     * SAVE_AFTER_EXPANDING asks the manager to write the file once done.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.ralvedex.maha.Podcast14395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14395_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
            .setName("Podcast14395/podcast_playlist_499822_495624_14395")
            .setMode(PlaylistMode.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setEpisodeActivity("com.ralvedex.maha.Podcast14395_Episode")
            .build();
        if (playlist != null) {
            Podcast14395_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14395_track_files);
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14395_track_titles);
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14395_track_descriptions);
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14395_track_types);
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14395_playlist.json");
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with
            // ERROR_EXPANDING, calls hideRefreshProgress.
            showRefreshProgress();
        }
        else {
            // If no playlist could be built, the adapter is refreshed with whatever playlist is
            // already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Dialogs are created once per id and reused until removeDialog; the listeners below call
     * removeDialog so the next show builds a fresh one and runs onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO_ID:
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                .setOnCancelListener(new TrackInfoCancelListener(this))
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO_ID:
            ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
            dialog = gettingTrackInfoDialog;
            gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);
            gettingTrackInfoDialog.setOnCancelListener(new ProgressCancelListener(this));
            break;
        case DIALOG_ABOUT_ID:
            dialog = DialogFactory.create(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs before each showing; for the info dialog it renders the stored fields, and for the
     * progress dialog it starts the read itself, so every show of the progress dialog begins a new
     * task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string
                    // rather than leaving the field blank.
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        titleTextView.setText(title);
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }
                }
                // Each optional field below is handled the same way: when its text is non-empty,
                // the heading, divider line and text are made VISIBLE; otherwise all three are
                // GONE, so no empty rows are left in the dialog.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted because a ScrollView can only move after its new
                        // contents are laid out; it goes to trackInfoScrollY, which is 0 for a
                        // fresh result. With no description text, no scroll is posted.
                        final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (v != null) {
                            v.post(new ScrollToTopRunnable(this, v));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are read by TextTrackTask from the stream uri; other tracks are
                // read by asset or remote tasks.
                if (item.getTrackType().isLiveStream()) {
                    trackInfoItem = item;
                    TrackInfoFetchCallback callback = new TrackInfoFetchCallback(this, item);
                    TextTrackTask task = new TextTrackTask(callback);
                    pendingTrackTask = task;
                    task.execute(item.getUri());
                }
                else {
                    trackInfoItem = item;
                    TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
                    // Asset paths are prefixed with the playlist folder when it is non-empty; for
                    // example folder "audio" and uri "a.mp3" open "audio/a.mp3". openFd throws
                    // IOException when the asset cannot be opened as a file descriptor.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingTrackTask = task;
                        try {
                            String uri = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + '/' + uri;
                            }
                            AssetFileDescriptor descr = getAssets().openFd(uri);
                            task.execute(descr);
                        }
                        catch (IOException ioe) {
                            // On failure the pending state is cleared first, so a cancel or save
                            // does not see a task that never started, and the error is posted to
                            // run after this prepare call.
                            ioe.printStackTrace();
                            pendingTrackTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new IoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        pendingTrackTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // With no track to read, the progress dialog is removed through a posted runnable
                // and a notice is shown.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }
    
    /**
     * Handles the player buttons; the play, pause and stop commands go to the service as intents,
     * so each does nothing while the service is unbound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 with no playlist, with
                    // player type 2.
                    intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // If the service plays this playlist, it takes the step; otherwise only the list's
                // current index moves and rows redraw, so nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                String message = null;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                String message = null;
                // Tapping the repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a message each time. With no playlist the start is OFF, so the first tap
                // gives ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Inflates the list menu and then drops the items this screen does not use; the refresh item
     * reference is captured here because the spinner helpers need it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
    			// Get access to the ActionProvider 
    			ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
    			if (shareActionProvider != null) {
    				// The share history file records past share targets so the provider can rank
    				// them; the intent is built once, when the menu is created.
    				shareActionProvider.setShareHistoryFileName("share_history.xml");
    				shareActionProvider.setShareIntent(buildShareIntent());
    			}
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu, true);
        
        // When the refresh item is kept, a spinner that was requested before the menu existed is
        // shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reads the theme and play mode, binds both services and registers the receivers; each step is
     * guarded, so a repeated onStart binds or registers nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);
        
        ActionBarHelper.refreshTheme(getSupportActionBar(), listenMode);
        
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        
        bindAudioService();
        
        // The cache service is bound with its own START action; CacheServiceConnection switches it
        // to this podcast's cache file when it connects.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("com.ralvedex.maha.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        IntentFilter intentFilter;
        // Cache broadcasts cover download, cache status, deletion, cache-file load and errors;
        // AudioCacheServiceReceiver handles DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED,
        // LOADED and ERROR.
        if (audioCacheReceiver == null) {
            intentFilter = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        
        // Player broadcasts from the audio service; AudioServiceReceiver acts on them only while
        // this playlist is the one the service plays.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralvedex.maha.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralvedex.maha.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        // Manager replies for this podcast only, since every action carries the Podcast14395
        // prefix.
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Group ids tag what a context entry does, while each entry's item id carries the list row
     * position, which onContextItemSelected turns into a playlist index by adding positionOffset.
     * Share uses group 4, declared after the menu code.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int GET_TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int STREAM_GROUP_ID = 14;
    private static final int PLAY_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int REWIND_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;

    /**
     * Builds a row's menu from cache and player state. Remote tracks that are neither local nor
     * cached get download and stream entries, the rest get play entries. Without a bound cache
     * service only Share can appear, and nothing appears for an invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        int index = positionOffset + position;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.getUri())) {
                    if (showDownloadActions) {
                        String filename = item.getUri();
                        CacheStatus status = null;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            status = audioCacheService.getStatus(filename);
                            // A download is offered unless the file is queued, downloading,
                            // downloaded or playing; a null status, meaning no record, counts as
                            // downloadable.
                            canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            filename = item.getUri();
                            if (audioCacheService != null) {
                                status = audioCacheService.getStatus(filename);
                            }
                            // Download-and-play is hidden while the file is streaming, since it is
                            // already playing from the network; plain Download stays.
                            if (status != CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_GROUP_ID, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_GROUP_ID, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String filename = item.getUri();
                    boolean showStopActions = false;
                    if (audioCacheService != null) {
                        // Cancel appears only while the cache service reports the file as
                        // DOWNLOADING.
                        showStopActions = audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
                    }
                    if (showStopActions) {
                        menu.add(CANCEL_DOWNLOAD_GROUP_ID, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    filename = item.getUri();
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(filename);
                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(STREAM_GROUP_ID, info.position, 0, R.string.audio_context_menu_stream);
                    }
                    // Player entries apply only to the row that is the current index of the
                    // playlist the service is playing; for any other row they stay false.
                    boolean showPlayerActions = false;
                    if (audioService != null) {
                        showPlayerActions = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    showPlayerActions = showPlayerActions && playlist.isCurrentIndex(index);
                    boolean playing = false;
                    if (showPlayerActions) {
                        playing = audioService.isPlaying();
                    }
                    if (showPlayerActions && playing) {
                        menu.add(PAUSE_GROUP_ID, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    boolean active = false;
                    if (showPlayerActions) {
                        active = audioService.isPlaying() || audioService.isPaused();
                    }
                    // Stop shows while playing or paused, and Rewind also needs a position above
                    // 0. A non-current row gets Rewind only when the cache service's value for its
                    // uri is above 0.
                    if (showPlayerActions && active) {
                        menu.add(STOP_GROUP_ID, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_GROUP_ID, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getItemCode(item.getUri()) > 0) {
                            menu.add(REWIND_GROUP_ID, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // Here the player state comes from the playlist, not the service. Play shows
                    // unless this row is current and Playing; Pause shows for Playing or
                    // Preparing; Stop shows unless Stopped.
                    boolean showPlayerActions = false;
                    if (audioService != null) {
                        showPlayerActions = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    showPlayerActions = showPlayerActions && playlist.isCurrentIndex(index);
                    PlayerState playerState = playlist.getPlayerState();
                    if (!showPlayerActions || playerState != PlayerState.Playing) {
                        menu.add(PLAY_GROUP_ID, info.position, 0, R.string.audio_context_menu_play);
                    }
                    if (showPlayerActions) {
                        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                            menu.add(PAUSE_GROUP_ID, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(STOP_GROUP_ID, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_GROUP_ID, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getItemCode(item.getUri()) > 0) {
                            menu.add(REWIND_GROUP_ID, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for files the cache service holds.
                    if (item != null) {
                        if (audioCacheService.isCached(item.getUri())) {
                            menu.add(DELETE_GROUP_ID, info.position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
        	// Share is added after both branches, so it can appear even while the cache service is
        	// unbound.
        	if (shareEnabled) {
        		menu.add(SHARE_GROUP_ID, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    private static final int SHARE_GROUP_ID = 4;

    /**
     * An item id of -1 is not one of this menu's entries and goes straight to super; otherwise the
     * row position becomes a playlist index by adding positionOffset once.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int groupId = item.getGroupId();
        int contextPosition = item.getItemId();
        if (contextPosition != -1) {
            contextPosition += positionOffset;
            switch (groupId) {
            case RINGTONE_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    setAsSound(contextPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationEnabled) {
                    setAsSound(contextPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_GROUP_ID:
                if (alarmEnabled) {
                    setAsSound(contextPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            case SHARE_GROUP_ID:
            	if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                	    AudioItem selectedItem = playlist.getItem(contextPosition);
                	    if (selectedItem != null) {
                	        // The share text comes from buildListeningToText; if it is empty, the
                	        // screen title is used inside the listening_to string.
                	        String text = buildListeningToText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, listenMode));
                            }
                	        intent = new Intent(Intent.ACTION_SEND);
                	        intent.setType("text/plain");
                	        intent.putExtra(Intent.EXTRA_TEXT, text);
                	    }
                	    else {
                	        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                	    }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GET_TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(contextPosition);
                    if (trackItem != null) {
                        trackItem.getTrackType().isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            // A download needs a remote, non-live track. The bound cache service is used when
            // present; otherwise a DOWNLOAD intent with AUTOPLAY true starts it. The receiver
            // starts playback when DOWNLOADED or ALREADY_IN_CACHE carries AUTOPLAY true.
            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextPosition);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(selectedItem.getUri(), false, true);
                        }
                        else {
                            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralvedex.maha.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
                            startService(intent);
                        }   
                    }
                }
                break;
            // Same as download-and-play, except the intent path sets AUTOPLAY false, so the
            // receiver does not start playback when the file arrives.
            case DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextPosition);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(selectedItem.getUri(), false, false);
                        }
                        else {
                            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralvedex.maha.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                            startService(intent);
                        }   
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(contextPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;
            // Streaming and Play both go through playTrack; the playlist index was computed above.
            case STREAM_GROUP_ID:
                playTrack(contextPosition);
                break;
            case PLAY_GROUP_ID:
                playTrack(contextPosition);
                break;
            // Whether the row is still the current track of the playing playlist is checked again,
            // because playback may have moved on while the menu was open; a stale entry does
            // nothing.
            case PAUSE_GROUP_ID:
                boolean showPlayerActions = false;
                if (audioService != null && playlist != null) {
                    showPlayerActions = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);
                }
                if (showPlayerActions) {
                    audioService.refresh();
                    audioService.setPlayWhenReady(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_GROUP_ID:
                showPlayerActions = false;
                if (audioService != null && playlist != null) {
                    showPlayerActions = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);
                }
                if (showPlayerActions) {
                    audioService.refresh();
                    audioService.setPlayWhenReady(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the service seeks to 0 and the cache service is given 0 for
            // the row's uri; for another row only the cache value is reset. Rows redraw in either
            // case.
            case REWIND_GROUP_ID:
                boolean doRewind = false;
                if (audioService != null && playlist != null) {
                    showPlayerActions = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition);
                    if (showPlayerActions) {
                        audioService.refresh();
                        audioService.setPlayWhenReady(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(contextPosition), 0);
                        }
                        doRewind = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUriAt(contextPosition), 0);
                            doRewind = true;
                        }
                    }
                    if (doRewind) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion uses the bound service, or a DELETE intent when unbound; the DELETED
            // broadcast then shows a toast if the uri is in this playlist.
            case DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextPosition);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.getUri());
                        }
                        else {
                            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralvedex.maha.extra.FROM_URI", selectedItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Stores the text even when no title view exists yet, so onSaveInstanceState still saves it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * True only with a bound service, a playlist, and the service's playlist counted as the same
     * by isSamePlaylist.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track
     * that the service is currently on selected in the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // equals compares with the playlist field, which the manager receivers have already set
        // to newPlaylist. If the service holds an unrelated playlist, this returns early and the
        // service keeps that playlist.
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the steps below are skipped and the service is simply
            // handed the new one.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if that slot holds the item it is
                    // actually playing. Otherwise the item is looked up in the new playlist, first
                    // as an item and then by uri. For example, an item moved from slot 3 to 5 is
                    // found at 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameAs(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any invalid one, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's repeat mode is copied onto the new playlist, replacing the value
                // the manager receiver set just before this call.
                newPlaylist.setRepeatMode(audioService.getRepeatMode());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service maps the name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The field holds the newest task, and onStop cancels that one.
     */
    private void startCacheLoadTask() {
        cacheLoadTask = new CacheLoadTask(this);
        if (cacheLoadTask != null) {
            cacheLoadTask.execute();
        }
    }
    
    /**
     * One runnable instance is kept, so posting it again reuses the same object; it reads the
     * service position into the seek bar.
     */
    Runnable positionUpdater = new PositionUpdateRunnable(this);
    
    boolean progressDirty = false;
    
    /**
     * When the refresh item exists, an indeterminate spinner replaces it; otherwise the request is
     * remembered. For example, onCreate during an expansion sets progressPending, and
     * onCreateOptionsMenu shows the spinner.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    
    /**
     * Clears the pending flag even when there is no item, so a later onCreateOptionsMenu does not
     * show a spinner for work that has finished.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    
    /**
     * The list state is held in a field and applied in onResume, after this restore step has run.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable(LIST_STATE_KEY);
    }

    /**
     * The list state is also kept in the field, so onResume reapplies it. The track being read is
     * saved only while a read is pending, and the scroll offset is read from the live dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    /**
     * The share text is chosen in order. With an active service it is the now-playing text (unless
     * empty or the no_track string) plus the current item's uri, joined by a space. Otherwise it
     * is the playlist's current item, or else the screen title.
     */
    private Intent buildShareIntent() {
        StringBuilder sb = new StringBuilder();
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                sb.append(getString(R.string.listening_to, title));
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (sb.length() > 0) {
                	sb.append(' ');
                }
                sb.append(item.getUri());
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            sb.append(buildListeningToText(playlist.getCurrentItem()));
        }
        if (sb.length() == 0) {
            sb.append(getString(R.string.listening_to, ActionBarHelper.getTitle(this, listenMode)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        return intent;
    }

    /**
     * Produces "Title (Album, Artist, Date) uri", dropping missing parts and their commas. For
     * example, title "Ep 1" with only an artist "Host" gives "Ep 1 (Host) uri". The date is parsed
     * and shown abbreviated, date only. With no title only the uri is used, and the result is
     * wrapped in listening_to.
     */
    private String buildListeningToText(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String itemTitle = item.getTitle();
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.getAlbum();
                String itemArtist = item.getArtist();
                String itemYear = item.getDate();
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                sb.append(itemTitle);
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                    	sb.append(itemAlbum);
                    	if (hasArtist) {
                    		sb.append(", ");
                    		sb.append(itemArtist);
                    	}
                    	if (hasYear) {
                    		sb.append(", ");
                    		Date itemDate = DateParser.parse(itemYear);
                            itemYear = DateUtils.formatDateTime(this,
                            		itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    		sb.append(itemYear);
                    	}
                    }
                    else if (hasArtist) {
                    	sb.append(itemArtist);
                    	if (hasYear) {
                    		sb.append(", ");
                    		Date itemDate = DateParser.parse(itemYear);
                            itemYear = DateUtils.formatDateTime(this,
                            		itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    		sb.append(itemYear);
                    	}
                    }
                    else if (hasYear) {
                    	Date itemDate = DateParser.parse(itemYear);
                        itemYear = DateUtils.formatDateTime(this,
                        		itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    	sb.append(itemYear);
                    }
                    sb.append(")");
                }
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(item.getUri());
            }
            else {
                itemTitle = item.getUri();
                if (itemTitle != null && itemTitle.length() > 0) {
                    sb.append(item.getUri());
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Refuses when external storage is not mounted, there is no playlist, the index is invalid, or
     * the track is a live stream. A ringtone is refused on devices reporting PHONE_TYPE_NONE;
     * notification and alarm sounds are still allowed there. Otherwise SetRingtoneService does the
     * work.
     */
    private void setAsSound(int track, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean canUseMobileDataForRingtone = true;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                canUseMobileDataForRingtone = false;
                            }
                            else {
                                canUseMobileDataForRingtone = true;
                            }
                        }
                        if (!canUseMobileDataForRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException. The only callers in this class pass one of these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String retval;
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            retval = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            retval = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            retval = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return retval;
    }

    /**
     * Updates the list, seek bar and status line from player broadcasts; anything is ignored
     * unless this list's playlist is the one the service is playing, so another podcast's playback
     * does not touch this screen.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        
        private final Podcast14395 activity;
        
        public AudioServiceReceiver(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (activity.isPlayingPlaylist()) {
                if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0; the seek bar and time text update only
                    // while a seek bar is attached, and the time view is looked up lazily.
                    if (activity.seekBar != null) {
                        int seekPosition = data.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        if (activity.currentTimeView == null) {
                            activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                        }
                        if (activity.currentTimeView != null) {
                            activity.currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    }
                }
                else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
                    String errorMessage = data.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        activity.setStatusText(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Reacts to cache service broadcasts. Status changes redraw rows. Downloads with AUTOPLAY
     * start playback of the matching row. Deletions and errors show toasts, and a loaded cache
     * file starts the load task.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        private final Podcast14395 activity;
        
        public AudioCacheServiceReceiver(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent data) {
            Podcast14395 activity = this.activity;
            String action = data.getAction();
            if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String filename = data.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    int location = -1;
                    if (activity.playlist != null) {
                        location = activity.playlist.indexOfUri(filename);
                    }
                    // The row is found by uri, so a download for a track not in this playlist is
                    // ignored. The play intent starts the service even while it is unbound, and
                    // bindAudioService then connects to it.
                    if (location != -1) {
                        boolean needToStart = data.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                        if (needToStart) {
                            if (activity.audioService != null) {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.refresh();
                                activity.audioService.setPlayWhenReady(true);
                            }
                            Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, activity, AudioService.class);
                            intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", location);
                            intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                            activity.startService(intent);
                            activity.bindAudioService();
                        }
                    }
                }
            }
            else if ("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = data.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    int location = -1;
                    if (activity.playlist != null) {
                        location = activity.playlist.indexOfUri(filename);
                    }
                    if (location != -1) {
                        boolean needToStart = data.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                        if (needToStart) {
                            if (activity.audioService != null) {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.refresh();
                                activity.audioService.setPlayWhenReady(true);
                            }
                            Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, activity, AudioService.class);
                            intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", location);
                            intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                            activity.startService(intent);
                            activity.bindAudioService();
                        }
                    }
                }
            }
            else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = data.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    int location = -1;
                    if (activity.playlist != null) {
                        location = activity.playlist.indexOfUri(filename);
                    }
                    if (location != -1) {
                        Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
                // Only this podcast's cache file counts; LOADED broadcasts for other cache files
                // are ignored.
                String filename = data.getStringExtra("com.ralvedex.maha.extra.FILENAME");
                if (filename != null && filename.equals("Podcast14395_cache.dat")) {
                    activity.startCacheLoadTask();
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = data.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        
        private final Podcast14395 activity;
        
        public SetRingtoneReceiver(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (!"com.ralvedex.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralvedex.maha.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Installs playlists the manager delivers, starts an expansion when a load fails, and stops
     * the spinner when an expansion ends or fails.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        private final Podcast14395 activity;

        public PlaylistManagerReceiver(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startPlaying is computed before the playlist field is replaced, so it compares
                // the service against the old playlist; it is true when the service has none or
                // shares its identity.
                boolean startPlaying = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                RepeatMode originalRepeatMode = RepeatMode.saved(context);
                ShuffleMode originalShuffleMode = activity.getShuffleMode();
                // The manager hands over the playlist through its static slot. Repeat comes from
                // the saved setting and shuffle from getShuffleMode. syncServicePlaylist runs
                // before the adapter update, so initial sync sees a service already holding this
                // playlist.
                Playlist newPlaylist = Podcast14395_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(originalRepeatMode);
                    activity.playlist.setShuffleMode(originalShuffleMode);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.updateListAdapter(activity.getListView());
                    // A loaded playlist is written back at once, and the options menu is
                    // invalidated so the go-to-current item is recalculated.
                    activity.savePlaylist();
                    if (startPlaying) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                    activity.invalidateOptionsMenu();
                }
            }
            else if ("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding from the resource arrays.
                activity.expandPlaylist();
            }
            else if ("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without savePlaylist, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean startPlaying = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                RepeatMode originalRepeatMode = RepeatMode.saved(context);
                ShuffleMode originalShuffleMode = activity.getShuffleMode();
                Playlist newPlaylist = Podcast14395_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(originalRepeatMode);
                    activity.playlist.setShuffleMode(originalShuffleMode);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.updateListAdapter(activity.getListView());
                    if (startPlaying) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                    activity.invalidateOptionsMenu();
                }
                // Regardless of what else has been done
                activity.hideRefreshProgress();
            }
            else if ("com.ralvedex.maha.Podcast14395.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = data.getStringExtra("com.ralvedex.maha.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }        
    }

    /**
     * Takes the bound audio service, hands it this list's playlist and redraws the rows and the
     * menu.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast14395 activity;

        AudioServiceConnection(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service runs in this process and returns a LocalBinder, so the service object
            // itself is taken. Clearing the binding flag lets later binds happen; the adapter
            // update may then trigger the initial play.
            activity.audioService = (AudioService) ((LocalBinder) service).getService();
            activity.serviceBound = true;
            activity.serviceBinding = false;
            activity.syncServicePlaylist(activity.playlist);
            activity.updateListAdapter(activity.getListView());
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is dropped so handlers stop calling the service; a later onStart binds
            // again.
            activity.audioService = null;
            activity.serviceBound = false;
        }
    }

    /**
     * Takes the bound cache service, switches it to this podcast's cache file and gives it to
     * the rows.
     */
    static class CacheServiceConnection implements ServiceConnection {
        private final Podcast14395 activity;

        CacheServiceConnection(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
            activity.cacheServiceBound = true;
            activity.cacheServiceBinding = false;
            // The cache is switched to this podcast's file on every connect; the LOADED branch of
            // the cache receiver acts only for this same file name.
            activity.audioCacheService.switchCache("Podcast14395_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setAudioCacheService(activity.audioCacheService);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheService = null;
            activity.cacheServiceBound = false;
        }
    }

    /**
     * Closes the track info dialog.
     */
    static class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast14395 activity;

        TrackInfoOkListener(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.showingTrackInfo = false;
            activity.trackInfoScrollY = 0;
            activity.removeDialog(DIALOG_TRACK_INFO_ID);
        }
    }

    /**
     * Closes the track info dialog, as its OK button does.
     */
    static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast14395 activity;

        TrackInfoCancelListener(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            new TrackInfoOkListener(activity).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Cancelling the "getting track info" dialog cancels the task reading it.
     */
    static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast14395 activity;

        ProgressCancelListener(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) may interrupt the worker thread. Clearing the item and removing the
            // dialog means the next show creates it anew, and onPrepareDialog starts a fresh read.
            if (activity.pendingTrackTask != null) {
                activity.pendingTrackTask.cancel(true);
            }
            activity.pendingTrackTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }
    }

    /**
     * Scrolls the track info back to where it was, the top for a new track.
     */
    static class ScrollToTopRunnable implements Runnable {
        private final Podcast14395 activity;
        private final ScrollView view;

        ScrollToTopRunnable(Podcast14395 activity, ScrollView view) {
            this.activity = activity;
            this.view = view;
        }

        @Override
        public void run() {
            view.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * The track's file could not be opened: the progress dialog goes and the error names the
     * track.
     */
    static class IoErrorRunnable implements Runnable {
        private final Podcast14395 activity;
        private final AudioItem item;

        IoErrorRunnable(Podcast14395 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            // The error_message string is formatted with the track's title.
            Toast.makeText(activity, activity.getString(R.string.error_message, item.getTitle()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No track was pending: the progress dialog goes with a notice.
     */
    static class NoItemRunnable implements Runnable {
        private final Podcast14395 activity;

        NoItemRunnable(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the player's position on the seek bar and the time text.
     */
    static class PositionUpdateRunnable implements Runnable {
        private final Podcast14395 activity;

        PositionUpdateRunnable(Podcast14395 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Does nothing while unbound or after onStop has cleared the seek bar; the time text
            // is formatted with TimeFormatter.formatMillis.
            if (activity.audioService != null && activity.seekBar != null) {
                int position = activity.audioService.getPosition();
                activity.seekBar.setProgress(position);
                if (activity.currentTimeView != null) {
                    activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Shows the track info that a task read in the track info dialog.
     */
    static class TrackInfoLoadCallback implements LoadTrackTask.Callback {
        private final Podcast14395 activity;

        TrackInfoLoadCallback(Podcast14395 activity, AudioItem item) {
            this.activity = activity;
        }

        @Override
        public void onTrackInfo(String title, String album, String artist, String year, String shoutcast,
                String description) {
            // The fields are stored before the dialog is shown because onPrepareDialog renders
            // from them; the progress dialog is removed first so only the info dialog remains.
            activity.trackInfoTitle = title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = shoutcast;
            activity.trackInfoDescription = description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            activity.showDialog(DIALOG_TRACK_INFO_ID);
        }

        @Override
        public void onTrackInfoFailed() {
            // A failure clears the same pending state as a success, so a later save does not
            // record a read that has ended.
            activity.pendingTrackTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same for a live stream's station details.
     */
    static class TrackInfoFetchCallback extends TrackInfoLoadCallback {
        TrackInfoFetchCallback(Podcast14395 activity, AudioItem item) {
            super(activity, item);
        }
    }
}
