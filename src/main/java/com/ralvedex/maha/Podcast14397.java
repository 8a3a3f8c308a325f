/*
 * Shows one podcast's episodes as a list and drives playback, downloads, sharing and ringtones for
 * them through two bound services. onStart binds AudioService and AudioCacheService and registers
 * four broadcast receivers that read and write this activity's package-visible fields; onStop
 * saves, unbinds and unregisters them again. The playlist is built straight from resource arrays
 * or, when expandable, loaded from a saved JSON file or expanded by the
 * Podcast14397_PlaylistManager service, which replies by broadcast. Context menu items carry the
 * row position as item id and the action as group id, and a track-info dialog filled by background
 * tasks survives rotation through the saved instance state.
 */
package com.ralvedex.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Podcast14397 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * -1 means not looked up yet; onCreate fills it from ActionBarHelper.getThemeId, and onStart
     * and the share texts reuse it.
     */
    int themeId = -1;

    // Dialog ids
    private final static int TRACK_INFO = 2;
    /**
     * Managed dialog ids: onCreateDialog builds id 0 through DialogFactory, TRACK_INFO as the info
     * dialog and GETTING_TRACK_INFO as the progress dialog shown while a task reads a track's
     * tags, so the three values must stay distinct.
     */
    private final static int GETTING_TRACK_INFO = 3;

    // Player type sent to the audio service (2 = podcast)
    private final static int PLAYER_TYPE = 2;

    // Persistent preferences
    private PlayMode playerMode = PlayMode.STREAM;

    // UI
    private static ActionBarHelper listHelper = new ActionBarHelper();
    private ImageView backgroundImage;
    /**
     * Created on first use by setRepeatMode and then reused, so quick repeated taps replace the
     * text of one toast instead of queueing several.
     */
    private Toast statusToast = null;
    private TextView trackTitle;
    /**
     * Read by AudioServiceReceiver on POSITION_CHANGED; onStop sets it to null, and a null bar
     * makes that broadcast do nothing.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime the first time a position arrives.
     */
    TextView currentTimeView;
    /**
     * Last text given to setStatusText; saved as StatusText and shown again by onCreate after the
     * activity is recreated.
     */
    private String statusText;

    // Service binding
    AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is true from bindService until
     * the connection arrives, and together they keep bindAudioService and playTrack from binding
     * twice. onStop unbinds when either is set and clears both.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The cache service and its two flags follow the same rules as audioService, set by
     * AudioCacheConnection and cleared in onStop.
     */
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Each connection object holds this activity and writes the service field and flags above.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

    // Ringtones
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    // Sharing
    private boolean shareMenuEnabled = true;
    /**
     * When true the options menu's share item gets a ShareActionProvider; when false
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareActionEnabled = false;

    // Downloading
    private static boolean downloadEnabled = true;

    // State preservation
    private Parcelable listState;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainedConfig;

    // Broadcast receivers
    private Podcast14397$AudioServiceReceiver audioReceiver;
    private Podcast14397$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast14397$SetRingtoneReceiver ringtoneReceiver;
    private Podcast14397$PlaylistManagerReceiver playlistReceiver;

    // Long running tasks
    CacheLoadTask trackInfoTask;
    LoadTrackTask currentTask;
    AdapterListener reloadTask;

    // Timer support
    private final Handler uiHandler = new Handler();
    /**
     * Runs refreshListView on the current list view when posted.
     */
    Runnable refreshRunnable = new RefreshRunnable(this);

    // Progress tracking
    private ListUpdater progressTracker = new ListUpdater(new PlayerCallback(this));

    // Options menu
    private MenuItem refreshItem;
    private boolean refreshInProgress; // Flag that menu item isn't yet available
    private boolean needRefreshAction; // The refresh action only appears in the expanded playlist mode
    /**
     * From Playlist.isExpandable over the track types and files arrays; when true the list comes
     * from the playlist manager and onRestart and onStop load or save it, otherwise onCreate
     * builds it in place.
     */
    private boolean playlistExpandable;

    // Track information dialog
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(TRACK_INFO) and filled each time in onPrepareDialog.
     */
    private View trackInfoView;
    // Values in track information dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; saved in onSaveInstanceState, applied by
     * ScrollToBottomRunnable and reset to 0 when the dialog closes or new info arrives.
     */
    int trackInfoScrollY;

    // Context menu
    AudioItem currentTrackItem;
    /**
     * The list shown in the rows; PlaylistManagerReceiver replaces it wholesale, and it is handed
     * to the audio service and, through the manager's static slot, to the episode activity.
     */
    Playlist playlist;
    /**
     * Added to an adapter position to get the playlist index in the click and context menu
     * handlers.
     */
    private int positionOffset;

    // Flags
    boolean needsSync;
    boolean extraFlag = false;

    /**
     * Display rotation read at the end of onCreate; -1 until then or when there is no display.
     */
    private int rotation = -1;

    /**
     * Renders a position for the current-time label through TimeFormatter.formatMillis.
     */
    static String formatTime(int position)
    {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * These static helpers let the receiver classes, which cannot call private members of this
     * class, reach updateListView, setStatusText and the fields they reset.
     */
    static void refreshListView(Podcast14397 podcast, ListView listView)
    {
        podcast.updateListView(listView);
    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise true only if
     * a file exists at the path the cache service gives for that uri.
     */
    static boolean isDownloaded(Podcast14397 podcast, String uri)
    {
        return podcast.audioCacheService != null && uri != null && uri.length() > 0
                && new File(podcast.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns the null it stores; ProgressCancelListener and ItemLoadCallback ignore the result.
     */
    static AudioItem clearCurrentTrackItem(Podcast14397 podcast)
    {
        podcast.currentTrackItem = null;
        return null;
    }

    static int resetTrackInfoScroll(Podcast14397 podcast)
    {
        podcast.trackInfoScrollY = 0;
        return 0;
    }

    static LoadTrackTask clearCurrentTask(Podcast14397 podcast)
    {
        podcast.currentTask = null;
        return null;
    }

    /**
     * Looks the label up on first use; if the layout has no R.id.time_current the text is dropped
     * without error.
     */
    static void setCurrentTime(Podcast14397 podcast, String text)
    {
        if (podcast.currentTimeView == null)
        {
            podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
        }

        if (podcast.currentTimeView != null)
        {
            podcast.currentTimeView.setText(text);
        }
    }

    static void showStatusText(Podcast14397 podcast, String text)
    {
        podcast.setStatusText(text);
    }

    /**
     * Each call replaces trackInfoTask with a new task and executes it; keeping the reference lets
     * onStop cancel it.
     */
    static void startCacheLoad(Podcast14397 podcast)
    {
        podcast.trackInfoTask = new CacheLoadTask(podcast);

        if (podcast.trackInfoTask != null)
        {
            podcast.trackInfoTask.execute(new Void[0]);
        }
    }

    static void playFirstTrack(Podcast14397 podcast)
    {
        podcast.playTrack(0);
    }

    static boolean clearNeedsSync(Podcast14397 podcast)
    {
        podcast.needsSync = false;
        return false;
    }

    static AdapterListener clearReloadTask(Podcast14397 podcast)
    {
        podcast.reloadTask = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // ActivityHooks sees the back press before the superclass finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches on the id of the tapped control; a null view does nothing.
     */
    @Override
    public void onClick(View v)
    {
        boolean playingPlaylist;

        if (v != null)
        {
            int index = v.getId();

            if (index == R.id.play)
            {
                // Play needs a bound service; the playlist is handed over first so TRACK_INDEX,
                // the list's current index or 0 without a list, points into this list.
                if (audioService != null)
                {
                    // Start the service
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex()
                            : 0));
                    intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                }
            }
            else if (index == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (index == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (index == R.id.prev)
            {
                // If the service plays this list, the service moves to the previous track;
                // otherwise only the list's current index moves and the rows are redrawn, with no
                // playback started. A true isPlayingPlaylist also guarantees audioService is not
                // null.
                playingPlaylist = isPlayingPlaylist();

                if (playingPlaylist == true)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Move back in playlist
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null)
                        {
                            // Update flashing currently-playing row
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (index == R.id.next)
            {
                // Same split as prev: the service skips when playing this list, otherwise the list
                // advances in MANUAL mode and the rows are redrawn.
                playingPlaylist = isPlayingPlaylist();

                if (playingPlaylist == true)
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Move ahead in playlist
                    if (playlist != null)
                    {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null)
                        {
                            // Update flashing currently-playing row
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (index == R.id.indicator_shuffle_box)
            {
                // The new mode and message are computed but not applied
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (index == R.id.indicator_repeat_box)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode; without a playlist the mode counts as OFF, so the first tap picks
                // ONE_TRACK and setRepeatMode still stores it.
                RepeatMode currentMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

                switch (currentMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * onCreateContextMenu adds each item with the action as group id and the pressed row position
     * as item id; handled groups return true even when a guard skips the action, and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        AudioItem track;
        boolean result;
        int trackIndex;
        boolean isPlaying;

        // Items with id -1 are left to the superclass.
        int index = item.getItemId();

        if (index != -1)
        {
            // Row position plus positionOffset gives the playlist index; with an offset of 0, row
            // 3 acts on track 3.
            trackIndex = index + positionOffset;

            switch (item.getGroupId())
            {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    // Without a playlist or a track at that index a toast explains, intent stays
                    // null and no share activity starts.
                    if (playlist != null)
                    {
                        track = playlist.getItem(trackIndex);

                        if (track != null)
                        {
                            String shareText = formatTrackLabel(track);

                            // If the formatted label comes out empty, the share text names the app
                            // title from ActionBarHelper instead.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        ActionBarHelper.getTitle(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
                break;

            // currentTrackItem must be set before showDialog, because
            // onPrepareDialog(GETTING_TRACK_INFO) reads it to pick and start the task.
            case 6:
                // Get track information
                if (playlist != null)
                {
                    track = playlist.getItem(trackIndex);

                    if (track != null)
                    {
                        track.getTrackType().isLiveStream();
                        currentTrackItem = track;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download and play, for remote tracks that are not live streams only. A bound cache
            // service is called directly with true as its last argument; otherwise the service is
            // started with a DOWNLOAD intent whose AUTOPLAY extra is true, and
            // AudioCacheServiceReceiver starts playback when a DOWNLOADED or ALREADY_IN_CACHE
            // broadcast for a uri in this list carries AUTOPLAY true.
            case 11:
                if (playlist != null)
                {
                    track = playlist.getItem(trackIndex);

                    if (track != null && track.isRemote() && !track.getTrackType().isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadAudio(track.getUri(), false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ralvedex.maha.extra.FROM_URI",
                                    track.getUri());
                            intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            // Download only: same checks and paths as group 11 with false in place of true, so the
            // receiver starts no playback.
            case 12:
                if (playlist != null)
                {
                    track = playlist.getItem(trackIndex);

                    if (track != null && track.isRemote() && !track.getTrackType().isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadAudio(track.getUri(), false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ralvedex.maha.extra.FROM_URI",
                                    track.getUri());
                            intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the item does nothing.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    track = playlist.getItem(trackIndex);

                    if (track != null)
                    {
                        // Pass along the file name to the service in order to cancel download
                        audioCacheService.cancelDownload(track.getUri());
                    }
                }
                break;

            // Stream (14) and play (15) both go through playTrack, which adds a SEEK_TO extra when
            // the cache service has a non-negative code for the uri.
            case 14:
                playTrack(trackIndex);
                break;

            case 15:
                playTrack(trackIndex);
                break;

            // Pause and stop apply only when the service holds this same list and this row is its
            // current index; any other row is ignored.
            case 16:
            {
                isPlaying = (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist
                            .isCurrentIndex(trackIndex) == true);

                if (isPlaying == true)
                {
                    audioService.refresh();
                    audioService.setPlayWhenReady(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
                break;

            case 17:
            {
                isPlaying = (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist
                            .isCurrentIndex(trackIndex) == true);

                if (isPlaying == true)
                {
                    audioService.refresh();
                    audioService.setPlayWhenReady(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
                break;

            // Rewind: on the current track the service seeks to 0; in both cases a bound cache
            // service gets setItemSize(uri, 0). The rows are redrawn for the current track in any
            // case, for other tracks only when the cache service is bound.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist
                            .isCurrentIndex(trackIndex) == true);

                    boolean restarted = false;

                    if (isPlaying == true)
                    {
                        audioService.refresh();
                        audioService.setPlayWhenReady(true);
                        audioService.seekTo(0);
                        restarted = true;

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUriAt(trackIndex), 0);
                        }
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUriAt(trackIndex), 0);
                            restarted = true;
                        }
                    }

                    if (restarted == true)
                    {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
                break;

            // Delete: a bound cache service deletes at once, otherwise a DELETE intent starts it;
            // the DELETED broadcast handled by AudioCacheServiceReceiver toasts for uris in this
            // list.
            case 19:
            {
                if (playlist != null)
                {
                    track = playlist.getItem(trackIndex);

                    if (track != null)
                    {
                        // Pass along the file name to the service in order to delete it
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(track.getUri());
                        }
                        else
                        {
                            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ralvedex.maha.extra.FROM_URI", track.getUri());
                            startService(intent);
                        }
                    }
                }
            }
                break;

            // Returns straight away, so result = true below is reached only by the groups handled
            // here.
            default:
                return super.onContextItemSelected(item);
            }

            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Only looked up when unset, so a value already in the field is kept.
        if (themeId == -1)
        {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, false,
                    listHelper.getTitle(this, "list"));

            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        // Background image
        backgroundImage = ((ImageView) findViewById(R.id.background_image));

        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(),
                    R.drawable.podcast14397_background_image);
        }

        // Also set frosting
        View frosting = findViewById(R.id.background_frosting);

        if (frosting != null)
        {
            frosting.setBackgroundColor(0x7f333333);
        }

        // True when a track-info read or the info dialog was active before the activity was
        // recreated; it lowers the playlist max age to 0 below.
        boolean gettingTrackInformation;

        // Remember how the dialog looked when the phone was rotated?
        if (savedInstanceState != null)
        {
            // Restore where we were
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            currentTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending read counts even if no dialog was showing yet.
            gettingTrackInformation = (currentTrackItem != null ? true : showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A null text leaves the title view untouched.
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // The spinner and refresh-action flags are restored before onCreateOptionsMenu runs,
            // which reads them.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInformation = false;
        }

        needsSync = false;

        // When no load or expansion is running, decide now how to get the list; otherwise one is
        // in flight and its result arrives through PlaylistManagerReceiver once onStart registers
        // it.
        if (Podcast14397_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast14397_track_types,
                    R.array.Podcast14397_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms equals the 1000*60*60*24 MAX_AGE of onRestart; while a track-info
                // dialog is being restored 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInformation ? 86400000L
                        : 0L);
            }
            else
            {
                // Non-expandable lists are built directly from the four resource arrays, in manual
                // mode with repeat OFF, and shown at once with no manager round trip.
                playlist = new PlaylistBuilder(this)
                        .setName("Podcast14397/podcast_playlist_499822_495624_14397")
                        .setTracks(
                                this,
                                R.array.Podcast14397_track_files,
                                R.array.Podcast14397_track_titles,
                                R.array.Podcast14397_track_descriptions,
                                R.array.Podcast14397_track_types)
                        .setMode(PlaylistMode.MANUAL).setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity("com.ralvedex.maha.Podcast14397_Episode").build();

                updateListView(listView);
            }
        }
        else
        {
            // Need to show refresh action?
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast14397_track_types,
                        R.array.Podcast14397_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Was there an expansion already in progress?
            if (Podcast14397_PlaylistManager.isExpanding(this))
            {
                // refreshItem is still null here, so this only sets refreshInProgress;
                // onCreateOptionsMenu later turns that into the spinner.
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeHelper.apply(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the ListView is registered for context menus, so menuInfo is an
        // AdapterContextMenuInfo holding the row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        AudioItem track;
        boolean currentPosition;
        int trackIndex = positionOffset + index;

        // An invalid index adds nothing, not even the share item.
        if (playlist != null && playlist.isValidIndex(trackIndex) == true)
        {
            track = playlist.getItem(trackIndex);

            if (track != null)
            {
                menu.setHeaderTitle(track.getTitle());
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the header and the share item appear.
            if (audioCacheService != null)
            {
                // Uncached remote tracks get the download, cancel, stream, pause, stop and rewind
                // items by cache status; local or cached tracks take the else branch.
                if (track != null && track.isRemote() && !track.isLocal()
                        && !audioCacheService.isCached(track.getUri()))
                {
                    // Show "download and play" and "download" items
                    if (downloadEnabled == true)
                    {
                        String fileName = track.getUri();
                        CacheStatus status = audioCacheService.getStatus(fileName);
                        // For example QUEUED or PLAYING hide both download items, while STREAMING
                        // keeps download but the check below hides download and play.
                        boolean downloadable = (status != CacheStatus.QUEUED
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);

                        if (downloadable == true)
                        {
                            if (audioCacheService.getStatus(track.getUri()) != CacheStatus.STREAMING)
                            {
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Is it downloading?
                    if (audioCacheService.getStatus(track.getUri()) == CacheStatus.DOWNLOADING)
                    {
                        menu.add(13, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Show "stream" item?
                    CacheStatus streamStatus = audioCacheService.getStatus(track.getUri());

                    if (streamStatus != CacheStatus.STREAMING
                            && streamStatus != CacheStatus.DOWNLOADING
                            && streamStatus != CacheStatus.DOWNLOADED
                            && streamStatus != CacheStatus.PLAYING)
                    {
                        menu.add(14, index, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Is this position currently-playing?
                    currentPosition = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist
                                .isCurrentIndex(trackIndex) == true);

                    if (currentPosition == true
                            && audioService.isPlaying() == true)
                    {
                        menu.add(16, index, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (currentPosition == true
                            && (audioService.isPlaying() == true || audioService
                                    .isPaused() == true))
                    {
                        menu.add(17, index, 0,
                                R.string.audio_context_menu_stop);

                        // Can we rewind?
                        if (audioService != null
                                && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getItemCode(track.getUri()) > 0)
                    {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Is this position currently-playing?
                    currentPosition = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist
                                .isCurrentIndex(trackIndex) == true);

                    // In this branch the player state comes from the playlist, not from the
                    // service.
                    PlayerState playerState = playlist.getPlayerState();

                    // Play appears unless this row is current and the list's state is Playing; for
                    // example a current row in Paused state shows play and stop but not pause.
                    if (currentPosition == false
                            || playerState != PlayerState.Playing)
                    {
                        // We're not playing audio in this position, so play it
                        menu.add(15, index, 0,
                                R.string.audio_context_menu_play);
                    }

                    // If it's the active position, show all the buttons
                    if (currentPosition == true)
                    {
                        if (playerState == PlayerState.Playing
                                || playerState == PlayerState.Preparing)
                        {
                            // If audio is playing, give "Pause" option
                            menu.add(16, index, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playerState != PlayerState.Stopped)
                        {
                            menu.add(17, index, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        // Can we rewind?
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getItemCode(track.getUri()) > 0)
                    {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Is the track in the cache?
                    if (track != null && audioCacheService.isCached(track.getUri()))
                    {
                        menu.add(19, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // For a valid row the share item is added whatever the cache state, as long as sharing
            // is enabled.
            if (shareMenuEnabled)
            {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs: this runs on the first showDialog of an id and the result is reused until
     * removeDialog, while onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 0:
            dialog = DialogFactory.create(this);
            break;

        case TRACK_INFO:
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this))
                    .create();
            break;

        case GETTING_TRACK_INFO:
        {
            // Indeterminate spinner; cancelling it runs ProgressCancelListener, which stops the
            // read task.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Sharing
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider) item
                        .getActionProvider();

                if (actionProvider != null)
                {
                    final String shareHistoryFileName = "share_history.xml";
                    actionProvider.setShareHistoryFileName(shareHistoryFileName);
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // ActionBarHelper adds its own items after the inflated ones.
        ActionBarHelper.addMenuItems(inflater, menu, true /*iconsVisible*/);

        // Refresh item
        if (needRefreshAction == true)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Hooks run before the superclass teardown.
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        // A track-info read still running is cancelled; the services were already unbound in
        // onStop, so only references are dropped here.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        currentTrackItem = null;
        audioService = null;

        // Detaches both drawables from the background view before the reference is dropped.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the pressed track. The playlist travels through the manager's
     * static slot rather than the intent, and CLEAR_TOP removes activities above an episode
     * activity already in the task.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int trackIndex = positionOffset + position;

        if (trackIndex >= 0)
        {
            Intent intent = new Intent(this, Podcast14397_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);

            // Pass the playlist to the episode activity
            Podcast14397_PlaylistManager.setPlaylist(playlist);

            // The start goes through ActivityHooks with an ActivityStarter wrapping the intent.
            ActivityHooks.startActivity(this, new ActivityStarter(this, intent));
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here fall through to ActionBarHelper.handleMenuItem and then to the
        // superclass.
        boolean result = false;

        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }

            result = true;
            break;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            result = true;
            break;

        case R.id.refresh:
            // The position is saved first so updateListView can restore it when the expanded list
            // arrives.
            saveListPosition();
            expandPlaylist();
            result = true;
            break;

        case R.id.share:
            startActivity(buildShareIntent());
            result = true;
            break;

        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off:
            // Shuffle mode cannot be changed here
            result = false;
            break;

        case R.id.repeat_mode_off:
            // Without a playlist these repeat items return false and pass on to the helper and the
            // superclass.
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        // Opens the episode screen for the list's current track when the service holds this same
        // list; otherwise a toast says there is none.
        case R.id.goto_current_track:
        {
            boolean canGoto = false;

            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (isPlaying == true && currentTrackIndex != -1)
                {
                    canGoto = true;

                    Intent intent = new Intent(this, Podcast14397_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);

                    // Pass the playlist to the episode activity
                    Podcast14397_PlaylistManager.setPlaylist(playlist);

                    startActivity(intent);
                }
            }

            if (canGoto == false)
            {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
        }

            result = true;
            break;
        default:
            result = false;
            break;
        }

        if (result == false)
        {
            result = ActionBarHelper.handleMenuItem(this, item);
        }

        if (result == false)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position, player state and current index to the activity's preferences each
     * time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);

        super.onPause();

        // Remember where we were
        saveListPosition();

        retainedConfig = false;
    }

    /**
     * TRACK_INFO is filled from the trackInfo fields; GETTING_TRACK_INFO starts the task that
     * reads them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO)
        {
            // Do we have track information to show?
            if (showingTrackInfo == true && trackInfoView != null)
            {
                // ID3 data
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);

                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);

                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description follow one pattern: heading,
                // divider line and text are shown when the value is non-empty and hidden with GONE
                // otherwise, each view checked for null.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);

                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);

                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);

                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);

                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);

                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore position of ScrollView
                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        // Posted rather than called at once, so the scroll runs after the new text
                        // has been laid out; ScrollView keeps scrollTo within its content, so an
                        // earlier call could stop short. The offset is reapplied only when there
                        // is a description.
                        if (scrollView != null)
                        {
                            scrollView
                                    .post(new ScrollToBottomRunnable(
                                            this, scrollView));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO)
        {
            // The task depends on the track: live streams use TextTrackTask, assets
            // AssetTrackInfoTask on an opened file descriptor, other tracks RemoteTrackInfoTask on
            // the uri; each is kept in currentTask so cancelling and onDestroy can stop it.
            AudioItem track = currentTrackItem;

            if (track != null)
            {
                if (track.getTrackType().isLiveStream())
                {
                    currentTrackItem = track;
                    ItemLoadCallback callback = new ItemLoadCallback(this,
                            track);
                    TextTrackTask textTask = new TextTrackTask(callback);
                    currentTask = textTask;
                    textTask.execute(new String[]{track.getUri()});
                }
                else
                {
                    currentTrackItem = track;

                    FileLoadCallback callback = new FileLoadCallback(this,
                            track);

                    if (track.isAsset() == true)
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
                                callback);
                        currentTask = assetTask;

                        try
                        {
                            String filename = track.getUri();
                            // A non-empty playlist folder prefixes the asset name: folder audio
                            // and uri ep1.mp3 open audio/ep1.mp3; a null or empty folder leaves
                            // the uri as it is.
                            String directoryName = (playlist != null ? playlist.getFolder() : null);

                            // Add subdirectory to file name
                            if (directoryName != null
                                    && "".equals(directoryName) == false)
                            {
                                filename = directoryName + "/" + filename;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            // openFd failed: the pending state is cleared and ItemErrorRunnable,
                            // posted to the handler, removes the progress dialog and shows an
                            // error toast.
                            e.printStackTrace();
                            currentTask = null;
                            currentTrackItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new ItemErrorRunnable(
                                        this, track));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(
                                callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{track.getUri()});
                    }
                }
            }
            else
            {
                // No pending track: PlaylistErrorRunnable removes the progress dialog and shows a
                // toast.
                if (uiHandler != null)
                {
                    uiHandler.post(new PlaylistErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track item only when the service holds this same list and the list
     * has a current index, the same test onOptionsItemSelected repeats before acting.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        boolean canGoto;

        item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            canGoto = false;

            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (isPlaying == true && currentTrackIndex != -1)
                {
                    canGoto = true;
                }
            }

            if (canGoto == false)
            {
                item.setVisible(false);
            }
            else
            {
                item.setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable lists react: EXPANDED expands again, SAVED loads the saved file with a
     * maximum age of 1000*60*60*24 = 86,400,000 ms, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable == true)
        {
            ActivityHooks.onRestart();
            PlaylistStatus status = Podcast14397_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load it
                final int MAX_AGE = (1000 * 60 * 60 * 24);
                loadPlaylist(MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onStart and before onResume, so onResume is where the list
        // state gets applied.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restore position of list
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        // Get track information values
        if (currentTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    currentTrackItem);
        }

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is up; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            // Track information dialog
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the values that were in the dialog
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        // Refresh playlist in progress?
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState
                .putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Hooks and theme come first, then both service bindings, then the four receivers; onStop
        // undoes the bindings and registrations, so each start repeats them.
        ActivityHooks.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

        // Load up saved values
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start and connect to audio service
        bindAudioService();

        // Start and connect to audio cache service
        if (audioCacheBound == false && audioCacheBinding == false)
        {
            // The binding flag is set before bindService, so another onStart before the connection
            // arrives does not bind twice.
            audioCacheBinding = true;
            bindService(
                    new Intent("com.ralvedex.maha.AudioCache.action.START",
                            null, this, AudioCacheService.class),
                    audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from audio cache service
        if (audioCacheReceiver == null)
        {
            // Filter for the cache service's broadcasts, handled by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
            // A filter listing CATEGORY_DEFAULT still matches broadcasts that carry no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new Podcast14397$AudioCacheServiceReceiver(this);

            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Register to receive messages from audio service
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.ralvedex.maha.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Podcast14397$AudioServiceReceiver(this);

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register to receive messages from set ringtone service
        if (ringtoneReceiver == null)
        {
            // Results of SetRingtoneService, started by setAsRingtone.
            IntentFilter filter = new IntentFilter(
                    "com.ralvedex.maha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralvedex.maha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast14397$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive messages from playlist manager service
        if (playlistReceiver == null)
        {
            // Answers to the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
            // and savePlaylist.
            IntentFilter filter = new IntentFilter(
                    "com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast14397$PlaylistManagerReceiver(this);

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable == true
                && Podcast14397_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // unbindService does not call onServiceDisconnected, so audioService keeps its last value
        // until onDestroy or a later connection replaces it; only the flags are reset here.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
        {
            // The adapter's listener is cleared while the activity is stopped.
            adapter.setListener(null);
        }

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

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped; setStatusText looks its view up again, while position
        // broadcasts skip the null seek bar.
        trackTitle = null;
        seekBar = null;

        // Also clears refreshInProgress, so a spinner pending from before is not shown on the next
        // menu creation.
        hideRefreshProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Load up the playlist.
     *
     * @param maxAge the maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(final long maxAge)
    {
        // Load up the playlist from private file storage
        Intent intent = new Intent("com.ralvedex.maha.Podcast14397.PlaylistManager.action.LOAD",
                null, this, Podcast14397_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PlaylistManagerReceiver expands the list on the latter.
        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14397_playlist.json");
        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Update the ListView's adapter to show the current playlist's items.
     *
     * @param listView the list view
     */
    private void updateListView(ListView listView)
    {
        // A null list view does nothing at all, not even the sync check below.
        if (listView != null)
        {
            // The first call creates the adapter with the current list and the cache service,
            // which may still be null; later calls swap in the list and, once bound, the cache
            // service.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast14397));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);

                    if (audioCacheService != null)
                    {
                        adapter.setAudioCacheService(audioCacheService);
                    }
                }
            }

            // Restore list's scroll position, if any
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            // Restores the scroll that saveListPosition stored; with nothing stored it goes to row
            // 0 at offset 0.
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            if (needsSync == true && playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // For example a stopped service starts track 0, and so does a service paused on
                // another list; one paused on this list, or playing, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() == true && isPlaying == false))
                {
                    playTrack(0);
                }

                needsSync = false;
            }
        }
    }

    /**
     * Apply this playlist to the playback service.
     *
     * @param podcast the activity
     * @param list the new playlist
     */
    static void applyPlaylist(Podcast14397 podcast, Playlist list)
    {
        // Nothing happens without a bound service or a list; if the service has no list it simply
        // receives this one.
        if (podcast.audioService != null && list != null)
        {
            Playlist other = podcast.audioService.getPlaylist();

            if (other != null)
            {
                Playlist.checkState();

                // When the service already holds a list equal to the activity's list, index
                // matching is skipped and only the state is copied.
                if (other.equals(podcast.playlist) == false)
                {
                    // A service busy with a different playlist keeps it: the method returns
                    // without copying state or handing over the list.
                    if (other.isSamePlaylist(list) == false)
                    {
                        return;
                    }

                    // Example: the service's list is at index 3 and its item 3 is the service's
                    // current item, so index 3 is set on the new list if valid. If the index is -1
                    // or the items differ, the new list is searched for the current item, then for
                    // its uri, and a match at 5 sets 5.
                    int index = other.getCurrentIndex();

                    // Find the matching track in the new list
                    if (index == -1 || AudioItem.isSameAs(other.getItem(index), podcast.audioService.getCurrentItem()) == false)
                    {
                        AudioItem current = podcast.audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = list.indexOf(current);

                            if (index == -1)
                            {
                                index = list.indexOfUri(current.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new list's current index
                    // unchanged.
                    if (list.isValidIndex(index) == true)
                    {
                        list.setCurrentIndex(index);
                    }
                }

                // Sync up progress in the playlist
                list.setPlayerState(podcast.audioService.getState());
            }

            podcast.audioService.setPlaylist(list);
            podcast.audioService.refresh();
        }
    }

    /**
     * Set a track as the device ringtone.
     *
     * @param index - the track index ...
     * @param ringtoneType - ... and the ringtone type (e.g. RingtoneManager.TYPE_RINGTONE)
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for TYPE_RINGTONE a device with telephony; each failure ends in a long
        // toast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item;
                boolean hasItem = playlist.isValidIndex(index);

                if (hasItem == true)
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.getTrackType().isLiveStream() == true)
                    {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks
                        // a device without telephony.
                        boolean isPhone = !(telephony != null && telephony
                                .getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        // Refuse to set a ringtone on a non-phone device
                        if (isPhone == false
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Set device ringtone from background service
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            // The service gets the item, the playlist folder and the type; its
                            // RINGTONE_SET or ERROR broadcasts reach SetRingtoneReceiver.
                            intent.putExtra(
                                    "com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.ralvedex.maha.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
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
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get a formatted representation of a ringtone type, for example, to show to user.
     *
     * @param ringtoneType
     * @return
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;

        // Only the three RingtoneManager types used by context groups 1 to 3 are named; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType)
        {
        // Predefined ringtone
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        // Predefined notification
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        // Alarm sound
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Passes the playlist to the playlist manager service, which expands it
     * and delivers the result in a broadcast.
     */
    final void expandPlaylist()
    {
        // The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, whose handler hides the
        // spinner shown below.
        Intent intent = new Intent("com.ralvedex.maha.Podcast14397.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast14397_PlaylistManager.class);

        // Unlike the builder in onCreate, no tracks are set here; the track arrays travel as
        // resource ids in the intent and the named, empty list through the manager's static slot.
        Playlist database = new PlaylistBuilder(this)
                .setName("Podcast14397/podcast_playlist_499822_495624_14397")
                .setMode(PlaylistMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeActivity("com.ralvedex.maha.Podcast14397_Episode").build();

        if (database != null)
        {
            Podcast14397_PlaylistManager.setPlaylist(database);

            int filesResId = R.array.Podcast14397_track_files;
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILES_RES_ID", filesResId);
            int titlesResId = R.array.Podcast14397_track_titles;
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
            int descriptionsResId = R.array.Podcast14397_track_descriptions;
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
            int trackTypesResId = R.array.Podcast14397_track_types;
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);

            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14397_playlist.json");
            // Requests saving after expansion; the EXPANDED branch of PlaylistManagerReceiver
            // calls no savePlaylist of its own.
            intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Show the "busy" spinner
            showRefreshProgress();
        }
        else
        {
            // If the builder returns null no request is sent and the current list is redrawn.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Returns ShuffleMode.SEQUENTIAL, which onCreate, expandPlaylist and the playlist receiver
     * apply to the lists they set up.
     */
    final ShuffleMode getShuffleMode()
    {
        ShuffleMode result = ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.getShuffleMode();
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first visible row and its top edge in pixels, with the list's player state name
     * and current index, in the activity's private preferences. Example: row 7 scrolled 30 px
     * above the top saves 7 and -30, and setSelectionFromTop(7, -30) in updateListView puts it
     * back.
     */
    private void saveListPosition()
    {
        // Remember where we were
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null)
                {
                    // Save the player's state and current track
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True only with a bound service whose list is the same playlist as this one, so a true result
     * also means audioService is not null.
     */
    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Intent buildShareIntent()
    {
        // With an active service the text is the listening_to string around the now-playing text,
        // then a space and the current uri; a now-playing text that is empty or equals no_track is
        // left out, leaving only the uri. Otherwise the list's current track is formatted, and an
        // empty result falls back to the app title.
        String shareText = "";

        if (audioService != null && audioService.isActive() == true)
        {
            String nowPlaying = audioService.getNowPlayingText();

            if (nowPlaying != null && nowPlaying.length() > 0
                    && nowPlaying.equals(getString(R.string.no_track)) == false)
            {
                shareText = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem item = audioService.getCurrentItem();

            if (item != null)
            {
                if (shareText.length() > 0)
                {
                    shareText += " ";
                }

                shareText += item.getUri();
            }
        }
        else if (playlist != null
                && playlist.getCurrentIndex() != -1)
        {
            shareText = formatTrackLabel(playlist.getCurrentItem());
        }

        if (shareText.length() == 0)
        {
            shareText = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }

    /**
     * If the refresh item exists the spinner replaces it now and nothing stays pending; otherwise
     * refreshInProgress records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        // Show progress spinner instead of the menu item
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears a pending request, so a later menu creation shows the plain item.
     */
    final void hideRefreshProgress()
    {
        // Hide the progress spinner and show the menu item, if any
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        refreshInProgress = false;
    }

    static void accessStartCacheLoadPlaceholder()
    {
    }

    /**
     * The list goes through the manager's static slot, which expandPlaylist and the episode
     * launchers also write and the receiver reads back with getPlaylist, so whichever call writes
     * it last decides what the next reader gets.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.ralvedex.maha.Podcast14397.PlaylistManager.action.SAVE",
                null, this, Podcast14397_PlaylistManager.class);
        intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14397_playlist.json");
        Podcast14397_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Guarded by the flags, so the calls from onStart and from the cache receiver's autoplay bind
     * at most once until onStop resets them.
     */
    final void bindAudioService()
    {
        // Start and connect to audio service
        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.ralvedex.maha.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE",
                    PLAYER_TYPE);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * The list's index is set first, then the item is taken from the adapter at the same position,
     * so adapter positions must match playlist indices here.
     */
    final void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(index);

        if (item != null && audioService != null)
        {
            // Start the service
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setPlayWhenReady(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX",
                    index);

            // A non-negative item code from the cache service for this uri is sent as the SEEK_TO
            // extra.
            if (audioCacheService != null)
            {
                int seekPosition = audioCacheService.getItemCode(item.getUri());

                if (seekPosition >= 0)
                {
                    intent.putExtra("com.ralvedex.maha.extra.SEEK_TO",
                            seekPosition);
                }
            }

            startService(intent);

            // Dropping the title view makes setStatusText look it up again.
            trackTitle = null;

            // If the service was not bound yet, the play intent itself is used for the binding.
            if (serviceBound == false && serviceBinding == false)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the listening_to text for a track. With a title, any present artist, album and date
     * go in parentheses separated by commas, then a space and the uri: title T, artist A and date
     * D give T (A, D) followed by the uri. Without a title only the uri is used, or an empty
     * string; a null item also gives an empty string.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String result;

        if (item != null)
        {
            String title = item.getTitle();

            if (title != null && title.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // Is there any ID3 data?
                if (hasArtist == true || hasAlbum == true || hasDate == true)
                {
                    // Yes, so append parentheses
                    title += " (";

                    // Artist first, then album, then date
                    if (hasArtist == true)
                    {
                        title += artist;
                    }

                    if (hasAlbum == true)
                    {
                        if (hasArtist)
                        {
                            title += ", ";
                        }

                        title += album;
                    }

                    if (hasDate)
                    {
                        if (hasArtist || hasAlbum)
                        {
                            title += ", ";
                        }

                        // DateParser turns the tag into a Date, which DateUtils shows abbreviated
                        // and with the date only.
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // The title is non-empty in this branch, so a space always separates it from the
                // uri.
                result = (title.length() > 0 ? title + " " : title) + item.getUri();
            }
            else
            {
                String uri = item.getUri();

                if (uri != null && uri.length() > 0)
                {
                    result = item.getUri();
                }
                else
                {
                    result = "";
                }
            }
        }
        else
        {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Applies the mode to the service and the list when present and stores its enum name as
     * REPEAT_MODE in the com.ralvedex.maha.SoundBoardActivity preferences; the toast appears only
     * for a non-empty message, which the options menu never passes.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences preferences = getSharedPreferences(
                "com.ralvedex.maha.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setStatusText(String text)
    {
        // Remembers the text for onSaveInstanceState even when no title view is found.
        this.statusText = text;

        if (trackTitle == null)
        {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitle != null)
        {
            trackTitle.setText(text);
        }
    }

    /**
     * Takes the bound audio service, hands it this list's playlist and redraws the list and menu.
     */
    static class AudioServiceConnection implements ServiceConnection
    {
        private final Podcast14397 podcast;

        AudioServiceConnection(Podcast14397 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast to LocalBinder expects the service to run in this process.
            podcast.audioService = (AudioService) ((LocalBinder) service).getService();
            podcast.serviceBound = true;
            podcast.serviceBinding = false;
            // Order matters: the list is matched and handed over first, then updateListView can
            // run its needsSync check with the service set, then the menu is rebuilt so
            // go-to-current-track is evaluated again.
            applyPlaylist(podcast, podcast.playlist);
            refreshListView(podcast, podcast.getListView());
            podcast.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // serviceBinding is left as it is; only the reference and serviceBound are cleared.
            podcast.audioService = null;
            podcast.serviceBound = false;
        }
    }

    /**
     * Takes the bound cache service, switches it to this podcast's cache file and gives it to the
     * rows.
     */
    static class AudioCacheConnection implements ServiceConnection
    {
        private final Podcast14397 podcast;

        AudioCacheConnection(Podcast14397 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            podcast.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
            podcast.audioCacheBound = true;
            podcast.audioCacheBinding = false;
            // The switch to this podcast's cache file comes before the redraw, so the rows query
            // that cache; AudioCacheServiceReceiver reacts to LOADED only for this same name.
            podcast.audioCacheService.switchCache("Podcast14397_cache.dat");
            // updateListView then hands the now-bound service to the adapter.
            refreshListView(podcast, podcast.getListView());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            podcast.audioCacheService = null;
            podcast.audioCacheBound = false;
        }
    }

    /**
     * Redraws the list.
     */
    static class RefreshRunnable implements Runnable
    {
        private final Podcast14397 podcast;

        RefreshRunnable(Podcast14397 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void run()
        {
            refreshListView(podcast, podcast.getListView());
        }
    }

    /**
     * Redraws the rows, so the current one shows the player's state.
     */
    static class PlayerCallback implements ListUpdater.Callback
    {
        private final Podcast14397 podcast;

        PlayerCallback(Podcast14397 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onUpdate()
        {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Closes the track info dialog.
     */
    static class TrackInfoOkListener implements DialogInterface.OnClickListener
    {
        private final Podcast14397 podcast;

        TrackInfoOkListener(Podcast14397 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // removeDialog discards the cached dialog, so the next showDialog(TRACK_INFO) builds
            // and prepares a new one; clearing the flag and scroll keeps a recreation from
            // reopening it.
            podcast.showingTrackInfo = false;
            resetTrackInfoScroll(podcast);
            podcast.removeDialog(TRACK_INFO);
        }
    }

    /**
     * The same when the track info dialog is cancelled.
     */
    static class TrackInfoCancelListener implements DialogInterface.OnCancelListener
    {
        private final Podcast14397 podcast;

        TrackInfoCancelListener(Podcast14397 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Cancelling behaves like OK; the button value is not used by that listener.
            new TrackInfoOkListener(podcast).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Stops the task that reads the track info when its progress dialog is cancelled.
     */
    static class ProgressCancelListener implements DialogInterface.OnCancelListener
    {
        private final Podcast14397 podcast;

        ProgressCancelListener(Podcast14397 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (podcast.currentTask != null)
            {
                podcast.currentTask.cancel(true);
            }

            // Clearing both fields after cancelling keeps onSaveInstanceState from saving a
            // pending read.
            clearCurrentTask(podcast);
            clearCurrentTrackItem(podcast);
        }
    }

    /**
     * Restores the scroll position of the track info.
     */
    static class ScrollToBottomRunnable implements Runnable
    {
        private final Podcast14397 podcast;
        private final ScrollView scrollView;

        ScrollToBottomRunnable(Podcast14397 podcast, ScrollView scrollView)
        {
            this.podcast = podcast;
            this.scrollView = scrollView;
        }

        @Override
        public void run()
        {
            // Scrolls to the saved offset, which is 0 after a fresh read.
            scrollView.scrollTo(0, podcast.trackInfoScrollY);
        }
    }

    /**
     * Shows the track info a task read in the track info dialog.
     */
    static class ItemLoadCallback implements LoadTrackTask.Callback
    {
        final Podcast14397 podcast;
        final AudioItem item;

        ItemLoadCallback(Podcast14397 podcast, AudioItem item)
        {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onTrackInfo(String title, String album, String artist, String year,
                String shoutcast, String description)
        {
            podcast.trackInfoTitle = title;
            podcast.trackInfoAlbum = album;
            podcast.trackInfoArtist = artist;
            podcast.trackInfoYear = year;
            podcast.trackInfoShoutcast = shoutcast;
            podcast.trackInfoDescription = description;
            podcast.showingTrackInfo = true;
            // The pending task and item are cleared before the dialogs swap, so a recreation from
            // here on restores the info dialog instead of restarting the read; new data starts
            // scrolled to the top.
            clearCurrentTask(podcast);
            clearCurrentTrackItem(podcast);
            resetTrackInfoScroll(podcast);
            podcast.removeDialog(GETTING_TRACK_INFO);
            podcast.showDialog(TRACK_INFO);
        }

        @Override
        public void onTrackInfoFailed()
        {
            // Failure runs ItemErrorRunnable directly, without posting it.
            new ItemErrorRunnable(podcast, item).run();
        }
    }

    /**
     * The same for a file's tags.
     */
    static class FileLoadCallback extends ItemLoadCallback
    {
        FileLoadCallback(Podcast14397 podcast, AudioItem item)
        {
            super(podcast, item);
        }
    }

    /**
     * The track's info could not be read: the progress dialog goes and a toast says so.
     */
    static class ItemErrorRunnable implements Runnable
    {
        private final Podcast14397 podcast;
        private final AudioItem item;

        ItemErrorRunnable(Podcast14397 podcast, AudioItem item)
        {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void run()
        {
            podcast.removeDialog(GETTING_TRACK_INFO);
            Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No track was pending: the progress dialog goes and a toast says so.
     */
    static class PlaylistErrorRunnable implements Runnable
    {
        private final Podcast14397 podcast;

        PlaylistErrorRunnable(Podcast14397 podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public void run()
        {
            podcast.removeDialog(GETTING_TRACK_INFO);
            Toast.makeText(podcast, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
}
