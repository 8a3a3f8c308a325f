/*
 * Shows one podcast's episode list and drives playback, downloads and track details for it through
 * two bound services and a set of broadcast receivers. The playlist is either built at once from
 * resource arrays or, when the arrays mark it expandable, requested from a playlist manager
 * service that loads a saved copy or expands and saves a fresh one, answering by broadcast.
 * onStart binds the audio and cache services and registers four receivers; onStop saves an
 * expandable playlist, then unbinds and unregisters them. Playlists reach the manager and the
 * episode screen through the manager's static setter, and track details go from a background task
 * through a progress dialog (id 3) into an info dialog (id 2).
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
import android.widget.ListAdapter;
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

/**
 * Serves as the click listener for the player buttons; the nested static classes each hold this
 * activity and reach its package-visible fields directly.
 */
public class Podcast14396 extends SherlockListActivity implements View.OnClickListener {
  
  /**
   * Static, so every instance shares it; it gates only the two download entries of the context
   * menu.
   */
  private static boolean offlineDownloadsEnabled = true;

  /**
   * Created with the activity, so its posts run on the main thread; onPrepareDialog uses it to
   * defer error notifiers until after it returns.
   */
  private final Handler handler = new Handler();

  Playlist playlist;
  /**
   * Holds a theme id: onCreate fills it from ActionBarHelper.getThemeId while it is -1, and it
   * then selects the action bar theme and the title used in share texts.
   */
  int selectedPosition = -1;
  private MenuItem refreshItem;
  /**
   * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
   * shows the spinner then. It survives recreation through the saved state.
   */
  private boolean progressPending;
  /**
   * Added to every list row position to get a playlist index, in row clicks and in both context
   * menu methods, so the two must stay in step.
   */
  private int listOffset;
  /**
   * List scroll state taken in onSaveInstanceState or onRestoreInstanceState, applied once in
   * onResume and then cleared.
   */
  private Parcelable listState;
  /**
   * Reread from preferences on every onStart.
   */
  private PlayMode playbackSource = PlayMode.STREAM;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = false;
  /**
   * Decides whether the options menu keeps its refresh item; it is set only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True when the resource arrays mark the playlist as expandable; only then do loading, expanding
   * and saving go through the playlist manager service, and only then does onRestart or onStop
   * touch it.
   */
  private boolean playlistExpandable;

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  boolean autoAdvanceEnabled = false;
  private String statusText;
  private ImageView backgroundImage;
  /**
   * Display rotation recorded at the end of onCreate; -1 until then.
   */
  private int lastRotation = -1;
  AdapterListener adapterListener;
  SeekBar progressBar;
  private CallbackHandler callbackHolder = new CallbackHandler(new ActivityCallback(this));
  Runnable updateRunnable = new UpdateRunnable(this);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    // On a new instance the field still holds its initial -1 here, so the theme id is read from
    // ActionBarHelper.
    if (selectedPosition == -1) {
      selectedPosition = ActionBarHelper.getThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, false, actionBarHelper.getTitle(this, "list"));
      ActionBarHelper.applyTheme(this, actionBar, selectedPosition);
    }
    
    // Long presses on rows then build the per-track menu in onCreateContextMenu.
    ListView listView = getListView();
    registerForContextMenu(listView);
    
    backgroundImage = (ImageView)findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast14396_background_image);
    }
    View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null) {
        backgroundFrosting.setBackgroundColor(0x7f333333);
    }

    
    // Restores the info dialog's data and the refresh flags written by onSaveInstanceState; the
    // keys here and there must match exactly or the values come back as defaults.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A saved status text, such as a player error, is put back into the title view.
      if (statusText != null) {
        setStatusText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    playlistNeedsSync = false;
    // While the manager is still loading or expanding, no new request is sent, since its broadcast
    // will deliver the playlist; only the expandable flags are set, and an expansion gets the
    // spinner.
    if (Podcast14396_PlaylistManager.isLoadingOrExpanding(this)) {
      // With saved state the flags already came from the bundle; only a fresh start reads them
      // from the resources.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14396_track_types, R.array.Podcast14396_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast14396_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14396_track_types, R.array.Podcast14396_track_files);
      if (playlistExpandable) {
        // An expandable playlist is never built here: it arrives through PLAYLIST_LOADED, or a
        // PLAYLIST_NOT_LOADED answer starts an expansion. The age limit 24*60*60*1000 is
        // 86,400,000 ms, one day.
        needRefreshAction = true;
        // Skip the cached copy's age limit while track info is being shown or fetched
        loadPlaylist(((showingTrackInfo == true) || (trackInfoItem != null)) ? 0 : 24 * 60 * 60 * 1000);
      } else {
        // A fixed playlist is built at once from the four resource arrays and shown; onStop never
        // saves it, as the save there requires an expandable playlist.
        playlist = new PlaylistBuilder(this)
            .setName("Podcast14396/podcast_playlist_499822_495624_14396")
            .setTracks(this, R.array.Podcast14396_track_files, R.array.Podcast14396_track_titles, R.array.Podcast14396_track_descriptions, R.array.Podcast14396_track_types)
            .setMode(PlaylistMode.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setEpisodeActivity("com.ralvedex.maha.Podcast14396_Episode")
            .build();
        updateListAdapter(listView);
      }
    }
    
    // Hardware volume keys then change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contentLayout);
    ActivityHooks.onCreate(this, mainLayout);
    
    ThemeHelper.apply(this);
    
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // listState is set only after a save or restore, so an ordinary resume leaves the list where
    // it is; clearing it keeps a later resume from jumping back.
    if (listState != null) {
      ListView listView = getListView();
      listView.onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityHooks.onResume(this);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    ActivityHooks.onStart(this);
    ActionBar actionBar = getSupportActionBar();
    ActionBarHelper.refreshTheme(actionBar, selectedPosition);
    // Rereading the default play mode on each start lets a preference change take effect after
    // returning from the preferences screen.
    playbackSource = PodcastPreferences.getDefaultPlayMode(this);

    // Each binding is guarded by its bound and binding flags, so a second onStart before the
    // connection arrives does not bind twice; onStop clears both flags after unbinding.
    bindAudioService();
    if (!audioCacheBound && !audioCacheBinding) {
      audioCacheBinding = true;
      Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is created and registered only while its field is null, and onStop unregisters
    // it and nulls the field, so registrations pair up across start and stop.
    if (audioCacheReceiver == null) {
      // Cache broadcasts cover status changes, finished or already cached downloads, deletions,
      // cache file loads, cancellations and errors; AudioCacheServiceReceiver dispatches on the
      // action.
      IntentFilter filter = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver(this);
      if (audioCacheReceiver != null) {
        registerReceiver(audioCacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null) {
      // Player broadcasts; AudioServiceReceiver acts on them only while the service holds this
      // podcast's playlist.
      IntentFilter filter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
      filter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralvedex.maha.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      // Ringtone service results, matched on the success and error actions.
      IntentFilter filter = new IntentFilter("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ralvedex.maha.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver(this);
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    
    if (playlistReceiver == null) {
      // Manager results: a loaded or expanded playlist replaces the current one, a failed load
      // starts an expansion, and an expansion error hides the spinner.
      IntentFilter filter = new IntentFilter("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver(this);
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
    // expansion, a SAVED status reloads the saved copy accepting one up to a day old, and any
    // other status leaves the current playlist alone.
    if (playlistExpandable) {
      ActivityHooks.onRestart();
      PlaylistStatus statusCode = Podcast14396_PlaylistManager.readStatus(this);
      if (statusCode == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (statusCode == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }
  
  @Override
  protected void onPause() {
    // Scroll position and player state are written on every pause, so updateListAdapter can
    // restore the scroll even after the process has been dropped.
    ActivityHooks.onPause(this);
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }
  
  @Override
  protected void onStop() {
    super.onStop();

    // Kick off playlist save, if it's expandable
    if (playlistExpandable && (Podcast14396_PlaylistManager.isSavingOrExpanding(this) == false)) {
      // The manager-busy check keeps a save from being queued over a running save or expansion;
      // the save is started before the services are unbound below.
      savePlaylist();
    }
    
    // A pending cache load task is cancelled and dropped so the next LOADED broadcast starts a
    // fresh one.
    if (cacheLoadTask != null) {
      cacheLoadTask.cancel(true);
      cacheLoadTask = null;
    }
    
    // Unbinding mirrors bindAudioService; clearing both flags lets the next onStart bind again.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    // The adapter's listener is cleared before the services and receivers go away.
    if (adapter != null) {
      adapter.setListener(null);
    }
    if (audioCacheBound || audioCacheBinding) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheBinding = false;
    }

    if (audioCacheReceiver != null) {
      unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Views looked up lazily are dropped so their next use looks them up again; the spinner is
    // removed from the menu item and the pending flag cleared.
    trackTitleView = null;
    progressBar = null;
    hideRefreshProgress();
    ActivityHooks.onStop(this);
  }
  
  @Override
  protected void onDestroy() {
    ActivityHooks.onDestroy(this);
    super.onDestroy();
    
    // A running track info task is cancelled, and the pending item and the service reference are
    // dropped.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    
    // The background image's drawables are released together with the view reference.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    ListView listView = getListView();
    // The list state is kept both in listState and in the bundle: onResume applies listState when
    // this instance survives, and onRestoreInstanceState reads the bundle copy when it does not.
    listState = listView.onSaveInstanceState();
    state.putParcelable("listState", listState);
    // GettingTrackInfo is written only while a fetch is pending; onCreate then reads it back as
    // non-null and loads the playlist with no age limit.
    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The pane's scroll offset is written only while the info dialog shows; otherwise no offset is
    // stored and onCreate reads 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressPending);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    // Only the list state is read here; everything else was already restored in onCreate.
    listState = state.getParcelable("listState");
  }
  
  private boolean retainingConfig;

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause clears it
    // again.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  
  /**
   * Asks the manager service to expand the playlist from the resource arrays. A playlist carrying
   * only the name and modes is handed over through the static setter first; the intent then names
   * the arrays, the save file and that the result is to be saved. The answer comes back as
   * PLAYLIST_EXPANDED or an ERROR broadcast.
   */
  final void expandPlaylist() {
    Intent intent = new Intent("com.ralvedex.maha.Podcast14396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14396_PlaylistManager.class);
    Playlist newPlaylist = new PlaylistBuilder(this)
    .setName("Podcast14396/podcast_playlist_499822_495624_14396")
    .setMode(PlaylistMode.MANUAL)
    .setShuffleMode(getShuffleMode())
    .setRepeatMode(RepeatMode.OFF)
    .setEpisodeActivity("com.ralvedex.maha.Podcast14396_Episode")
    .build();
    // If no playlist could be built, the user is told and the list is refreshed with the current
    // playlist instead of waiting for the manager.
    if (newPlaylist != null) {
      Podcast14396_PlaylistManager.setPlaylist(newPlaylist);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14396_track_files);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14396_track_titles);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14396_track_descriptions);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14396_track_types);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14396_playlist.json");
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      showRefreshProgress();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateListAdapter(getListView());
    }
  }
  
  /**
   * The playlist is handed over through the static setter before the service starts, and the file
   * name is the same one loadPlaylist and expandPlaylist send, so a later load reads this copy.
   */
  final void savePlaylist() {
    Intent saveIntent = new Intent("com.ralvedex.maha.Podcast14396.PlaylistManager.action.SAVE", null, this, Podcast14396_PlaylistManager.class);
    saveIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14396_playlist.json");
    Podcast14396_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Asks the manager to read the saved copy, passing maxAgeInMillis as the age limit: 0 from
   * onCreate while track info is pending, one day otherwise. The result arrives as PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeInMillis) {
    Intent intent = new Intent("com.ralvedex.maha.Podcast14396.PlaylistManager.action.LOAD", null, this, Podcast14396_PlaylistManager.class);
    intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14396_playlist.json");
    intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(intent);
  }

  /**
   * Creates the adapter on first use and otherwise swaps the playlist and cache service into the
   * existing one, so the list keeps a single adapter across reloads and expansions.
   */
  private void updateListAdapter(ListView listView) {
    if (listView != null) {
      ListAdapter adapter = getListAdapter();
      if (adapter == null) {
        adapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14396);
        setListAdapter(adapter);
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
          // The cache service may not be bound yet; AudioCacheServiceConnection supplies it once
          // the binding completes.
          if (audioCacheService != null) {
            playlistAdapter.setAudioCacheService(audioCacheService);
          }
        }
      }
      // Restores the scroll saved by saveListPosition; with no saved values the defaults of 0 and
      // 0 put the list at the top.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        int listTop = prefs.getInt("listTop", 0);
        listView = getListView();
        listView.setSelectionFromTop(listIndex, listTop);
      }
      // With a sync pending and the service bound, track 0 starts if the service is stopped, or
      // paused on another playlist; a service paused on this playlist keeps its place. The flag
      // clears once checked with both present.
      if (playlistNeedsSync && (playlist != null) && (audioService != null)) {
        boolean activePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !activePlaylistMatches)) {
          playTrack(0);
        }
        playlistNeedsSync = false;
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected in it
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens until both the service and a new playlist exist.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist currentPlaylist = audioService.getPlaylist();
      // When the service has no playlist yet, the new one is handed over without index matching or
      // a state copy.
      if (currentPlaylist != null) {
        Playlist.checkState();
        // Index matching runs only when the service's playlist is not equal to this activity's
        // current one; if it is a different podcast's playlist altogether the method returns
        // without handing anything over.
        if (!currentPlaylist.equals(playlist)) {
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service playlist's own index is used only if it points at the item the service
          // reports as current; otherwise that item is looked up in the new playlist, first as an
          // item, then by URI. Example: the service is on track 3 of an older copy and the new
          // copy holds that episode at 5, so the new index becomes 5.
          int currentTrack = currentPlaylist.getCurrentIndex();
          if ((currentTrack == -1) || !AudioItem.isSameAs(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
            AudioItem currentTrackItem = audioService.getCurrentItem();
            if (currentTrackItem != null) {
              currentTrack = newPlaylist.indexOf(currentTrackItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(currentTrackItem.getUri());
              }
            } else {
              currentTrack = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's index as it was.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The service's player state is copied onto the new playlist before the hand-over.
        newPlaylist.setPlayerState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  /**
   * True only with the cache service bound, a non-empty URI and an existing file at the cache's
   * path for it; a null or empty URI returns false without asking the service.
   */
  boolean isDownloaded(String uri) {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * Keeps the new task in cacheLoadTask so onStop can cancel it.
   */
  private void startCacheLoadTask() {
    cacheLoadTask = new CacheLoadTask(this);
    if (cacheLoadTask != null) {
      cacheLoadTask.execute();
    }
  }

  @Override
  public void onBackPressed() {
    ActivityHooks.onBackPressed(this);
    super.onBackPressed();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Builds the per-track menu. Each entry's group id picks the action in onContextItemSelected and
   * its item id carries the row position. Remote tracks that are neither local nor cached get
   * download, cancel and stream choices; all other tracks get play, pause, stop and delete. Both
   * kinds can get rewind and, when enabled, share.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    int position = info.position;
    // The row position plus listOffset gives the playlist index for every check, while the raw
    // position still goes into each item id.
    position += listOffset;
    if ((this.playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Without a bound cache service only the share entry can appear.
      if (audioCacheService != null) {
        if ((item != null) && item.isRemote() && (item.isLocal() == false) && (audioCacheService.isCached(item.getUri()) == false)) {
          if (offlineDownloadsEnabled) {
            CacheStatus status = null;
            String fromUri = item.getUri();
            // Download choices appear only when the cache reports no queued, running, finished or
            // playing download for the URI. Download and play is further withheld while the track
            // streams; plain download is not.
            boolean showDownloadAndPlay = (audioCacheService != null) && ((((status = audioCacheService.getStatus(fromUri)) != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)) );
            if (showDownloadAndPlay) {
              if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, info.position, 0, R.string.audio_context_menu_download);
            }
          }
          String downloadUri = item.getUri();
          // Cancel appears only while the cache reports this URI as downloading.
          boolean allowCancelDownload = (audioCacheService != null) && (audioCacheService.getStatus(downloadUri) == CacheStatus.DOWNLOADING);
          if (allowCancelDownload) {
            menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheStatus status = null;
          String str2 = item.getUri();
          // Stream is offered unless the URI is already streaming, downloading, downloaded or
          // playing.
          boolean showStreamMenuItem = (audioCacheService != null) && (((status = audioCacheService.getStatus(str2)) != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
          if (showStreamMenuItem) {
            menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
          }
          // Playback choices here follow the service's own state for this row. Example: the row is
          // current on the service and paused, so stop appears, rewind too when the position is
          // above 0, but not pause.
          boolean thisTrackIsPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (thisTrackIsPlaying && audioService.isPlaying()) {
            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
          }
          if (thisTrackIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && audioService.getPosition() > 0) {
              menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            // For a row not current on the service, rewind is offered when the cache's stored
            // value for the URI is above 0.
            int storedPosition = audioCacheService.getItemCode(item.getUri());
            if (storedPosition > 0) {
              menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
            }
          }
        } else {
          boolean thisTrackIsPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          // This branch reads the player state from the playlist rather than from the service.
          // Play is offered unless this row is current and Playing; pause while Playing or
          // Preparing; stop unless Stopped.
          PlayerState currentState = playlist.getPlayerState();
          boolean thisTrackNotPlaying = !thisTrackIsPlaying || (currentState != PlayerState.Playing);
          if (thisTrackNotPlaying) {
            menu.add(15, info.position, 0, R.string.audio_context_menu_play);
          }
          if (thisTrackIsPlaying) {
            if ((currentState == PlayerState.Playing) || (currentState == PlayerState.Preparing)) {
              menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
            }
            if (currentState != PlayerState.Stopped) {
              menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && audioService.getPosition() > 0) {
              menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            int storedPosition = audioCacheService.getItemCode(item.getUri());
            if (storedPosition > 0) {
              menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
            }
          }
          // Delete appears only for tracks the cache holds.
          if ((item != null) && audioCacheService.isCached(item.getUri())) {
            menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added for every valid row, outside the cache-service check.
      if (shareEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Maps the group id to an action on the playlist index. Every known group reports handled even
   * when its guard skips the action; unknown groups and a -1 item id go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    boolean handled = false;
    int itemId = menuItem.getItemId();
    if (itemId != -1) {
      // Item ids hold raw row positions, so listOffset is added here just as in
      // onCreateContextMenu.
      itemId += listOffset;
      int group = menuItem.getGroupId();
      switch (group) {
        case 1:
          // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each behind its
          // own flag.
          if (ringtoneEnabled) {
            setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
          }
          handled = true;
          break;
        case 2:
          if (notificationEnabled) {
            setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
          }
          handled = true;
          break;
        case 3:
          if (alarmEnabled) {
            setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
          }
          handled = true;
          break;
        case 4:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (this.playlist != null) {
              AudioItem item = playlist.getItem(itemId);
              if (item != null) {
                // The text comes from describeTrack; the fallback names the screen title through
                // the listening line.
                String musicTitle = describeTrack(item);
                if (musicTitle.length() == 0) {
                  musicTitle = getString(R.string.listening_to, ActionBarHelper.getTitle(this, selectedPosition));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, musicTitle);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          handled = true;
          break;
        case 6:
          if (this.playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              item.getTrackType().isLiveStream();
              // The item is stored for onPrepareDialog, which starts the read when dialog 3, the
              // progress dialog, is shown.
              this.trackInfoItem = item;
              showDialog(3);
            }
          }
          handled = true;
          break;
        case 11:
          if (this.playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            // Live streams and non-remote tracks are never downloaded. Without a bound cache
            // service the request goes as a DOWNLOAD intent with AUTOPLAY true; a DOWNLOADED
            // broadcast that carries AUTOPLAY true makes the receiver start playback.
            if ((item != null) && item.isRemote() && !item.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadAudio(item.getUri(), false, true);
              } else {
                Intent downloadAndPlayAfterDownloading = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadAndPlayAfterDownloading.putExtra("com.ralvedex.maha.extra.FROM_URI", item.getUri());
                downloadAndPlayAfterDownloading.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
                startService(downloadAndPlayAfterDownloading);
              }
            }
          }
          handled = true;
          break;
        case 12:
          if (this.playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if ((item != null) && item.isRemote() && !item.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                // The same download request with AUTOPLAY false, so no playback follows.
                audioCacheService.downloadAudio(item.getUri(), false, false);
              } else {
                Intent downloadIntent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", item.getUri());
                downloadIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          handled = true;
          break;
        case 13:
          // Cancelling needs the bound cache service; there is no intent fallback.
          if ((this.playlist != null) && (audioCacheService != null)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              audioCacheService.cancelDownload(item.getUri());
            }
          }
          handled = true;
          break;
        case 14:
          // Stream and play both go through playTrack with the playlist index.
          playTrack(itemId);
          handled = true;
          break;
        case 15:
          playTrack(itemId);
          handled = true;
          break;
        case 16:
          if ((this.audioService != null) && (playlist != null)) {
            // Pause and stop act only on the row the service currently holds; the service is
            // refreshed and told to play when ready before the command intent goes out.
            boolean requestedTrackIsPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId));
            if (requestedTrackIsPlaying) {
              this.audioService.refresh();
              this.audioService.setPlayWhenReady(true);
              Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;
        case 17:
          if ((this.audioService != null) && (playlist != null)) {
            boolean requestedTrackIsPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId));
            if (requestedTrackIsPlaying) {
              this.audioService.refresh();
              this.audioService.setPlayWhenReady(true);
              Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
          }
          handled = true;
          break;
        case 18:
          if ((this.audioService != null) && (playlist != null)) {
            boolean requestedTrackIsPlaying = playlist.isSamePlaylist(this.audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId));
            boolean updateMenu = false;
            // For the current track the player seeks to 0 and the cache gets 0 for the URI through
            // setItemSize; for any other track only the cache value is reset. Either way the rows
            // are redrawn.
            if (requestedTrackIsPlaying) {
              this.audioService.refresh();
              this.audioService.setPlayWhenReady(true);
              this.audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUriAt(itemId), 0);
              }
              updateMenu = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUriAt(itemId), 0);
              updateMenu = true;
            }
            if (updateMenu) {
              BaseAdapter adapter = (BaseAdapter)getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        case 19:
          if (this.playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              // Without a bound cache service a DELETE intent goes to it instead; its DELETED
              // broadcast then shows a toast.
              if (audioCacheService != null) {
                audioCacheService.deleteItem(item.getUri());
              } else {
                Intent deleteIntent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", item.getUri());
                startService(deleteIntent);
              }
            }
          }
          handled = true;
          break;
      }
    }
    // Handled groups return true without consulting the superclass.
    return (handled || super.onContextItemSelected(menuItem));
  }
  
  /**
   * Inflates the menu and trims it: share stays only when shareMenuEnabled, with its provider fed
   * the current share text, and refresh stays only when needRefreshAction. A spinner requested
   * before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          shareActionProvider.setShareIntent(buildShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    {
      ActionBarHelper.addMenuItems(menuInflater, menu, true);
    }
    if (needRefreshAction) {
      // showRefreshProgress and hideRefreshProgress change this item; it is null whenever refresh
      // was removed, so they then only track the pending flag.
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Fills dialog 2, the track info, from the stored fields each time it is shown, and for dialog
   * 3, the progress dialog, starts the background read of the pending track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Acts only while showingTrackInfo is set and the view from onCreateDialog exists.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // A missing or empty title shows a fixed placeholder, while the optional fields below
          // hide instead.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each optional field shows or hides three views together: heading, divider line and text.
        // Example: an empty artist hides all three and the album group moves up.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        View descHeader = trackInfoView.findViewById(R.id.description_heading);
        View descLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descHeader != null) {
            descHeader.setVisibility(View.VISIBLE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // The scroll restore is posted so it runs after the pane lays out its new text; it is
            // only set up when a description is shown.
            final ScrollView pane = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (pane != null) {
              pane.post(new ScrollRestorer(this, pane));
            }
          }
        } else {
          if (descHeader != null) {
            descHeader.setVisibility(View.GONE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Picks the reader by track kind: live streams use TextTrackTask on the URI, bundled assets
      // AssetTrackInfoTask on an opened file descriptor, anything else RemoteTrackInfoTask on the
      // URI. Each task is kept in trackInfoTask so cancelling the dialog or destroying the
      // activity can stop it.
      if (trackInfoItem != null) {
        final AudioItem item = trackInfoItem;
        if (item.getTrackType().isLiveStream()) {
          trackInfoItem = item;
          StreamTrackInfoCallback receiver = new StreamTrackInfoCallback(this, item);
          TextTrackTask trackTask = new TextTrackTask(receiver);
          trackInfoTask = trackTask;
          String filename = item.getUri();
          trackTask.execute(filename);
        } else if (item.isAsset()) {
          // Bundled asset
          trackInfoItem = item;
          FileTrackInfoCallback receiver = new FileTrackInfoCallback(this, item);
          AssetTrackInfoTask trackTask = new AssetTrackInfoTask(receiver);
          trackInfoTask = trackTask;
          String trackFilename = item.getUri();
          // Asset paths get the playlist folder prefixed when one is set. Example: folder shows
          // and URI ep1.mp3 open shows/ep1.mp3.
          String basename = (this.playlist != null) ? this.playlist.getFolder() : null;
          if ((basename != null) && !"".equals(basename)) {
            trackFilename = basename + "/" + trackFilename;
          }
          try {
            trackTask.execute(getAssets().openFd(trackFilename));
          } catch (IOException e) {
            e.printStackTrace();
            // Something went wrong getting the track's metadata
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            // Posting lets the progress dialog be removed after this preparation has returned.
            if (handler != null) {
              handler.post(new TrackReadErrorNotifier(this, item));
            }
          }
        } else {
          trackInfoItem = item;
          FileTrackInfoCallback receiver = new FileTrackInfoCallback(this, item);
          RemoteTrackInfoTask trackTask = new RemoteTrackInfoTask(receiver);
          trackInfoTask = trackTask;
          String filename = item.getUri();
          trackTask.execute(filename);
        }
      } else {
        // No item to get info about...
        if (handler != null) {
          // With no pending item the progress dialog is removed and a toast shown, again from a
          // post.
          handler.post(new MissingTrackNotifier(this));
        }
      }
    }
  }
  
  /**
   * The jump to current track shows only when the service holds this playlist and it has a current
   * index; it hides otherwise, including when the service is not bound.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      if ((playlist != null) && (audioService != null)) {
        boolean activePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        if (activePlaylistMatches && currentTrack != -1) {
          item.setVisible(true);
        } else {
          item.setVisible(false);
        }
      } else {
        item.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items not handled here go to ActionBarHelper and then to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int itemId = item.getItemId();
    boolean handled = false;
    switch (itemId) {
      case R.id.preferences:
        Intent prefs = new Intent(this, PodcastPreferences.class);
        startActivity(prefs);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.share:
        Intent shareIntent = buildShareIntent();
        startActivity(shareIntent);
        handled = true;
        break;
      // The scroll is saved before expanding so updateListAdapter puts the list back in place when
      // the expanded playlist arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        {
          ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        }
        break;
      case R.id.shuffle_mode_off:
        {
          ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        break;
      case R.id.repeat_mode_off:
        // Repeat choices need a playlist; without one they fall through unhandled.
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // Opens the episode screen on the current track, clearing any activities above an existing
      // instance of it, with the playlist handed over through the manager's static setter.
      case R.id.goto_current_track:
        if ((playlist != null) && (audioService != null)) {
          boolean activePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentTrack = playlist.getCurrentIndex();
          if (activePlaylistMatches && currentTrack != -1) {
            // Get intent that will take user to current track
            Intent i = new Intent(this, Podcast14396_Episode.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", currentTrack);
            Podcast14396_PlaylistManager.setPlaylist(playlist);
            startActivity(i);
          } else {
            // No current track
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          // No current track
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
    }
    return (handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
  }

  /**
   * Saves the first visible row and its top offset in this activity's private preferences, plus
   * the playlist's player state name and current index. Example: row 7 first visible with its top
   * 12 pixels scrolled off gives listIndex 7 and listTop -12, which setSelectionFromTop later
   * restores.
   */
  private void saveListPosition() {
    ListView listView = getListView();
    int listIndex = listView.getFirstVisiblePosition();
    int listTop = 0;
    // An empty list has no child, so listTop stays 0.
    View view = listView.getChildAt(0);
    if (view != null) {
      listTop = view.getTop();
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        editor.putInt("listTop", listTop);
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before the pause completes.
        editor.commit();
      }
    }
  }

  /**
   * A tap opens the episode screen for that playlist index, passing the playlist through the
   * manager's static setter; the launch goes through ActivityHooks.startActivity with an
   * ActivityStarter rather than startActivity.
   */
  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    int itemIndex = position + listOffset;
    if (itemIndex >= 0) {
        Intent intent = new Intent(this, Podcast14396_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast14396_PlaylistManager.setPlaylist(playlist);
        ActivityStarter activityStarter = new ActivityStarter(this, intent);
        ActivityHooks.startActivity(this, activityStarter);
    }
    super.onListItemClick(listView, view, position, id);
  }

  /**
   * Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog, 3 the indeterminate
   * progress shown while info loads; any other id goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg = null;
    switch (id) {
      case 0:
        dlg = DialogFactory.create(this);
        break;
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView for onPrepareDialog and for reading the
        // scroll offset in onSaveInstanceState; removeDialog(2) makes the next showDialog inflate
        // a fresh one.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
            .setOnCancelListener(new TrackInfoCancelListener(this))
            .create();
        break;
      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running read and clears the pending item.
        pd.setOnCancelListener(new TrackInfoProgressCancelListener(this));
        dlg = pd;
        break;
      default:
        dlg = super.onCreateDialog(id);
        break;
    }
    return dlg;
  }
  
  /**
   * Builds a plain text share. While the service is active the text is the listening line for its
   * now playing text, left out when empty or the no-track text, followed by the current item's
   * URI. Otherwise the playlist's current track is described, and an empty result falls back to
   * the listening line with the screen title.
   */
  private Intent buildShareIntent() {
    String musicTitle = "";
    if ((audioService != null) && audioService.isActive()) {
      String audioItemName = audioService.getNowPlayingText();
      if ((audioItemName != null) && (audioItemName.length() > 0) && (audioItemName.equals(getString(R.string.no_track)) == false)) {
        musicTitle = getString(R.string.listening_to, audioItemName);
      }
      AudioItem item  = audioService.getCurrentItem();
      if (item != null) {
        if (musicTitle.length() > 0) {
          musicTitle += " ";
        }
        musicTitle += item.getUri();
      }
    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
      musicTitle = describeTrack(playlist.getCurrentItem());
    }
    if (musicTitle.length() == 0) {
      musicTitle = getString(R.string.listening_to, ActionBarHelper.getTitle(this, selectedPosition));
    }
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, musicTitle);
    return shareIntent;
  }
  
  /**
   * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in a
   * shared preferences file. A non-empty statusText goes into one reused toast, so quick taps
   * replace its text rather than queue several toasts.
   */
  private void setRepeatMode(RepeatMode repeatMode, String statusText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }
    SharedPreferences prefs = getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((statusText != null) && (statusText.length() > 0)) {
      if (statusText != null) {
        if (statusText.length() > 0) {
          if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (statusToast != null) {
            statusToast.setText(statusText);
            statusToast.show();
          }
        }
      }
    }
  }
  
  /**
   * Swaps the refresh item for an indeterminate progress view, or, when the menu is not built yet,
   * sets progressPending so onCreateOptionsMenu does it later.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }
  
  /**
   * Clears the pending flag even without a menu item, so a later menu build shows no spinner.
   */
  final void hideRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    progressPending = false;
  }
  
  // Music player stuff
  AudioService audioService;
  private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
  
  /**
   * serviceBinding is set before bindService, so repeated calls while the connection is pending do
   * nothing; AudioServiceConnection clears it on connect.
   */
  final void bindAudioService() {
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.ralvedex.maha.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }
  
  boolean serviceBound = false;
  private boolean serviceBinding = false;
   
  AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  boolean audioCacheBound;
  private boolean audioCacheBinding;
  private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
  
  private SetRingtoneReceiver ringtoneReceiver;
  CacheLoadTask cacheLoadTask;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private Toast statusToast = null;
  private static ActionBarHelper actionBarHelper = new ActionBarHelper();
  /**
   * When set, the next updateListAdapter with a bound service may start track 0; onCreate clears
   * it.
   */
  boolean playlistNeedsSync;

  /**
   * Builds the listening line for a track. A titled track gives the title, then album, artist and
   * date in parentheses, each only if non-empty and comma separated, then a space and the URI.
   * Example: title Ep, album A, artist B and no date give Ep (A, B) followed by the URI. An
   * untitled track gives just its URI and a null item an empty name; every result is wrapped in
   * the listening_to string.
   */
  private String describeTrack(AudioItem item) {
    String musicTitle = "";
    if (item != null) {
      String musicName = item.getTitle();
      if ((musicName != null) && (musicName.length() > 0)) {
        musicTitle = musicName;
        String album = item.getAlbum();
        String artist = item.getArtist();
        String year = item.getDate();
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        boolean hasExtraInfo = hasAlbum || hasArtist || hasYear;
        if (hasExtraInfo) {
          musicTitle = musicName + " (";
          if (hasAlbum) {
            musicTitle += album;
            if (hasArtist) {
              musicTitle += ", " + artist;
            }
            if (hasYear) {
              // The date string is parsed and shown as an abbreviated date in the device's format.
              musicTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            musicTitle += artist;
            if (hasYear) {
              musicTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasYear) {
            musicTitle += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          musicTitle += ")";
        }
        if (musicTitle.length() > 0) {
          musicTitle += " ";
        }
        musicTitle += item.getUri();
      } else {
        String track = item.getUri();
        if ((track != null) && (track.length() > 0)) {
          musicTitle = item.getUri();
        }
      }
    }
    return getString(R.string.listening_to, musicTitle);
  }

  /**
   * Sends the track to SetRingtoneService after checks, each failure shown as a toast: external
   * storage mounted, a playlist, a valid index, not a live stream, and a phone radio when the type
   * is a ringtone. Example: a device whose phone type is NONE can still set notification and alarm
   * sounds.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.getTrackType().isLiveStream()) {
            // Sorry, we don't support that
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            boolean hasPhoneService = true;
            // A missing TelephonyManager counts as having phone service.
            if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
              hasPhoneService = false;
            }
            boolean canSetRingtone = hasPhoneService || (ringtoneType != RingtoneManager.TYPE_RINGTONE);
            if (canSetRingtone) {
              Intent intent = new Intent(this, com.ralvedex.maha.SetRingtoneService.class);
              intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM", (android.os.Parcelable)item);
              intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
              intent.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              // Sorry...need a phone for ringtones
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than the three RingtoneManager types
   * handled here.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String output = "";
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        output = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        output = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        output = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return output;
  }

  public static class SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast14396 activity;
    
    public SetRingtoneReceiver(Podcast14396 theActivity) {
      activity = theActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
        
      } else if ("com.ralvedex.maha.SetRingtoneService.ERROR".equals(action)) {
        
      }
    }
    
  }

  /**
   * Vertical scroll of the info pane, kept across recreation; new info and closing the dialog
   * reset it to 0.
   */
  int trackInfoScrollY;
  /**
   * True from the info callback until the dialog is closed or cancelled; it gates filling dialog 2
   * and saving the scroll offset.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Track whose info is being fetched; set from the menu choice and cleared by the callback, the
   * error notifier or cancelling.
   */
  AudioItem trackInfoItem;
  LoadTrackTask trackInfoTask;

  /**
   * Handles the player controls, the shuffle box and the repeat box.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Play hands this playlist to the service and starts its current index; with no playlist
          // the index sent is 0.
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // Previous and next go to the service only when it holds this playlist; otherwise they
        // only move this playlist's current index and redraw the rows.
        boolean activePlaylistMatches = isCurrentPlaylistPlaying();
        if (activePlaylistMatches) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter)getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        boolean activePlaylistMatches = isCurrentPlaylistPlaying();
        if (activePlaylistMatches) {
          Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.next(AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter)getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle_box) {
        ShuffleMode shuffleMode = getShuffleMode();
        boolean shuffleOn = (shuffleMode == ShuffleMode.SHUFFLE);
        shuffleMode = shuffleOn ? ShuffleMode.SEQUENTIAL : ShuffleMode.SHUFFLE;
        String statusText = shuffleOn ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
      } else if (viewId == R.id.indicator_repeat_box) {
        // The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
        // new mode; a missing playlist counts as OFF.
        RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            String statusText = getString(R.string.repeating_current_song);
            setRepeatMode(RepeatMode.ONE_TRACK, statusText);
            break;
          case ONE_TRACK:
            statusText = getString(R.string.repeating_all_songs);
            setRepeatMode(RepeatMode.ALL_TRACKS, statusText);
            break;
          case ALL_TRACKS:
            statusText = getString(R.string.repeat_is_off);
            setRepeatMode(RepeatMode.OFF, statusText);
            break;
        }
      }
    }
  }

  /**
   * Supplies the shuffle mode given to each built playlist and to each loaded or expanded one, and
   * read by the shuffle box.
   */
  final ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.getShuffleMode();
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * True when the service holds this podcast's playlist, whatever the player state; false when
   * either the service or the playlist is missing.
   */
  final boolean isCurrentPlaylistPlaying() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  public static class AudioServiceReceiver extends BroadcastReceiver {
    final Podcast14396 activity;
    
    public AudioServiceReceiver(Podcast14396 theActivity) {
      activity = theActivity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service holds this podcast's playlist.
      boolean activePlaylistMatches = activity.isCurrentPlaylistPlaying();
      if (activePlaylistMatches) {
        if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
          // Player state changed
          intent.getStringExtra("com.ralvedex.maha.extra.STATE");
          intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
          BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates draw only while the progress bar exists; the time view is looked up
          // once and then kept.
          if (activity.progressBar != null) {
            int trackCurrent = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
            activity.progressBar.setProgress(trackCurrent);
            if (activity.currentTimeView == null) {
              activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
            }
            if (activity.currentTimeView != null) {
              activity.currentTimeView.setText(TimeFormatter.formatMillis(trackCurrent));
            }
          }
        } else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Nothing to do
        } else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
        } else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
          // A player error becomes the status text, which is also kept for the saved state.
          String text = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
          if (text != null) {
            activity.setStatusText(text);
          }
        }
      }
    }
  }
  
  public static class AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast14396 activity;
    
    public AudioCacheServiceReceiver(Podcast14396 theActivity) {
      activity = theActivity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A fresh download or one already cached can start playback, but only for a URI in this
        // playlist and only when the broadcast carries AUTOPLAY true.
        String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          
          int justDownloadedTrackIndex = (activity.playlist != null) ? activity.playlist.indexOfUri(fromUri) : -1;
          if (justDownloadedTrackIndex != -1) {
            boolean autoplay = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
            if (autoplay) {
              if (activity.audioService != null) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlayWhenReady(true);
              }
              // Playback starts by intent even when the service is not bound, then
              // bindAudioService binds so this screen gets the service reference.
              Intent playIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, activity, AudioService.class);
              playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", justDownloadedTrackIndex);
              playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
              activity.startService(playIntent);
              activity.bindAudioService();
            }
          }
        }
      } else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          // The deletion toast shows only for a URI in this playlist.
          int doomedTrackIndex = (activity.playlist != null) ? activity.playlist.indexOfUri(fromUri) : -1;
          if (doomedTrackIndex != -1) {
            Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
        // Only the load of this podcast's cache file, the name passed to switchCache, starts a
        // CacheLoadTask and redraws the rows.
        if ((filename != null) && (filename.equals("Podcast14396_cache.dat"))) {
          activity.startCacheLoadTask();
          BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do
      } else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMsg = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
        if ((errorMsg != null) && (errorMsg.length() > 0)) {
          Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  public static class PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast14396 activity;
    
    public PlaylistManagerReceiver(Podcast14396 theActivity) {
      activity = theActivity;
    }
   
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // wasPlaying is worked out against the old playlist before it is replaced: true when the
        // service has no playlist or holds the same podcast.
        boolean wasPlaying = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
        RepeatMode repeatMode = RepeatMode.saved(context);
        ShuffleMode shuffleMode = activity.getShuffleMode();
        // The manager hands the result through its static getter; the saved repeat mode and the
        // current shuffle mode are applied before the service sees it.
        Playlist newPlaylist = Podcast14396_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          activity.playlist = newPlaylist;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setShuffleMode(shuffleMode);
          activity.syncServicePlaylist(activity.playlist);
          activity.updateListAdapter(activity.getListView());
          // A loaded playlist is saved again at once; an expanded one is not saved here, as the
          // expand request asked the manager to save after expanding.
          activity.savePlaylist();
          if (wasPlaying) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
          }
          if (activity.playlist != null) {
            // Rebuilding the menu lets the refresh and jump items match the new playlist.
            activity.invalidateOptionsMenu();
          }
        }
      } else if ("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand
        activity.expandPlaylist();
      } else if ("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The same replacement as for a load, without the save, and the spinner is hidden
        // afterwards.
        boolean wasPlaying = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
        RepeatMode repeatMode = RepeatMode.saved(context);
        ShuffleMode shuffleMode = activity.getShuffleMode();
        Playlist newPlaylist = Podcast14396_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          activity.playlist = newPlaylist;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setShuffleMode(shuffleMode);
          activity.syncServicePlaylist(activity.playlist);
          activity.updateListAdapter(activity.getListView());
          if (wasPlaying) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
          }
          if (activity.playlist != null) {
            activity.invalidateOptionsMenu();
          }
        }
        // The spinner is hidden even when no playlist came back.
        activity.hideRefreshProgress();
      } else if ("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.ralvedex.maha.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant. Only an expansion error hides the spinner; other error statuses change
          // nothing here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
   * Stores the text for the saved state and shows it in the title view, looked up again after
   * onStop or playTrack dropped it.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Makes trackIndex current, then, with an item at that index and a bound service, hands over the
   * playlist and sends a play intent. A cache value of 0 or more for the URI goes along as
   * SEEK_TO; when neither bound nor binding, the same intent is also used to bind.
   */
  final void playTrack(int trackIndex) {
    if (this.playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The item is read from the list adapter at the same index as the playlist.
    AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(this.playlist);
      audioService.refresh();
      audioService.setPlayWhenReady(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
      // Without a bound cache service no seek position is sent.
      if (audioCacheService != null) {
        int seekPos = audioCacheService.getItemCode(item.getUri());
        if (seekPos >= 0) {
          intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPos);
        }
      }
      startService(intent);
      // The title view is dropped so setStatusText looks it up again.
      trackTitleView = null;
      if (serviceBound == false && serviceBinding == false) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Takes the bound audio service: hands it this list's playlist when it holds this podcast or
   * nothing, then redraws the rows and the menu.
   */
  static class AudioServiceConnection implements ServiceConnection {
    private final Podcast14396 activity;

    AudioServiceConnection(Podcast14396 activity) {
      this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Stores the service, syncs this playlist into it, redraws the rows and rebuilds the menu so
      // the jump to current track can appear.
      activity.audioService = (AudioService)((LocalBinder)service).getService();
      activity.serviceBound = true;
      activity.serviceBinding = false;
      activity.syncServicePlaylist(activity.playlist);
      BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      activity.invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the reference and bound flag are cleared; the binding flag is left as it is.
      activity.audioService = null;
      activity.serviceBound = false;
    }
  }

  /**
   * Takes the bound cache service, switches it to this podcast's cache file and gives it to the
   * rows.
   */
  static class AudioCacheServiceConnection implements ServiceConnection {
    private final Podcast14396 activity;

    AudioCacheServiceConnection(Podcast14396 activity) {
      this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The file name is the one AudioCacheServiceReceiver compares with on LOADED; the adapter
      // then gets the service for its rows.
      activity.audioCacheService = (AudioCacheService)((LocalBinder)service).getService();
      activity.audioCacheBound = true;
      activity.audioCacheBinding = false;
      activity.audioCacheService.switchCache("Podcast14396_cache.dat");
      PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
      if (adapter != null) {
        adapter.setAudioCacheService(activity.audioCacheService);
        adapter.notifyDataSetChanged();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      activity.audioCacheService = null;
      activity.audioCacheBound = false;
    }
  }

  /**
   * Shows the player's position on the progress bar and the time text.
   */
  static class UpdateRunnable implements Runnable {
    private final Podcast14396 activity;

    UpdateRunnable(Podcast14396 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      // Does nothing until both the service and the progress bar exist; the position is read
      // straight from the service.
      if ((activity.audioService != null) && (activity.progressBar != null)) {
        int position = activity.audioService.getPosition();
        activity.progressBar.setProgress(position);
        if (activity.currentTimeView != null) {
          activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
        }
      }
    }
  }

  /**
   * Scrolls the track info pane back to where it was.
   */
  static class ScrollRestorer implements Runnable {
    private final Podcast14396 activity;
    private final ScrollView pane;

    ScrollRestorer(Podcast14396 activity, ScrollView pane) {
      this.activity = activity;
      this.pane = pane;
    }

    @Override
    public void run() {
      pane.scrollTo(0, activity.trackInfoScrollY);
    }
  }

  /**
   * Shows the info that a task read from a file in the track info dialog.
   */
  static class FileTrackInfoCallback implements LoadTrackTask.Callback {
    final Podcast14396 activity;
    final AudioItem item;

    FileTrackInfoCallback(Podcast14396 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onTrackInfo(String title, String album, String artist, String year, String shoutcast, String description) {
      // Stores the fields and resets the scroll, marks the info as showing before dialog 2 is
      // shown, since onPrepareDialog fills it only then, and clears the pending task and item
      // before removing the progress dialog.
      activity.trackInfoTitle = title;
      activity.trackInfoAlbum = album;
      activity.trackInfoArtist = artist;
      activity.trackInfoYear = year;
      activity.trackInfoShoutcast = shoutcast;
      activity.trackInfoDescription = description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
      activity.removeDialog(3);
      activity.showDialog(2);
    }

    @Override
    public void onTrackInfoFailed() {
      // Failure runs the read error notifier inline.
      new TrackReadErrorNotifier(activity, item).run();
    }
  }

  /**
   * The same for a live stream's station details.
   */
  static class StreamTrackInfoCallback extends FileTrackInfoCallback {
    StreamTrackInfoCallback(Podcast14396 activity, AudioItem item) {
      super(activity, item);
    }
  }

  /**
   * The track could not be read: the progress dialog goes and a toast says so.
   */
  static class TrackReadErrorNotifier implements Runnable {
    private final Podcast14396 activity;

    TrackReadErrorNotifier(Podcast14396 activity, AudioItem item) {
      this.activity = activity;
    }

    @Override
    public void run() {
      // Clears the pending task and item so a later save or start does not resume the failed read.
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * With no track pending there is nothing to show: the progress dialog goes.
   */
  static class MissingTrackNotifier implements Runnable {
    private final Podcast14396 activity;

    MissingTrackNotifier(Podcast14396 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      // Unlike the read error, there is no task or item to clear.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Closes the track info dialog.
   */
  static class TrackInfoOkListener implements DialogInterface.OnClickListener {
    private final Podcast14396 activity;

    TrackInfoOkListener(Podcast14396 activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // removeDialog discards the dialog so the next showDialog(2) builds it again through
      // onCreateDialog.
      activity.showingTrackInfo = false;
      activity.trackInfoScrollY = 0;
      activity.removeDialog(2);
    }
  }

  /**
   * The same when the track info dialog is cancelled.
   */
  static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast14396 activity;

    TrackInfoCancelListener(Podcast14396 activity) {
      this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // Cancelling the info dialog resets it exactly as OK does.
      new TrackInfoOkListener(activity).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
  }

  /**
   * Cancelling the progress dialog cancels the task reading the track.
   */
  static class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast14396 activity;

    TrackInfoProgressCancelListener(Podcast14396 activity) {
      this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // Clearing trackInfoItem also keeps onSaveInstanceState from recording a pending fetch.
      if (activity.trackInfoTask != null) {
        activity.trackInfoTask.cancel(true);
      }
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
    }
  }
}
