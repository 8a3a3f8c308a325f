/*
 * Lists the tracks of one podcast and lets the user play, pause, download, delete, share, inspect
 * or set a track as a ringtone, keeping the list in step with a bound audio player service and a
 * bound audio cache service. onCreate either builds the playlist straight from resource arrays or
 * asks Podcast14393_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs
 * whatever playlist comes back, syncs it with the audio service and redraws the rows. onStart
 * binds both services and registers four broadcast receivers; onStop unbinds and unregisters them
 * and saves the playlist. Track details flow from showing the TRACK_INFO_LOADER progress dialog
 * through a background task and TrackLoadCallback to TRACK_INFO_DIALOG. The list position and the
 * repeat mode are kept in shared preferences.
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

public class Podcast14393 extends SherlockListActivity implements View.OnClickListener {

  /**
   * Static, so every instance of this activity shares the value; when false, onCreateContextMenu
   * leaves out the download and download-and-play entries for remote tracks that are not yet
   * cached.
   */
  private static boolean showDownloadOptions = true;

  // Dialog ids
  private static final int TRACK_SELECTION_DIALOG  = 0;
  /**
   * These ids go through showDialog and removeDialog; onCreateDialog builds the dialog for an id
   * and onPrepareDialog fills it each time it is shown. TRACK_INFO_DIALOG holds the loaded track
   * details.
   */
  private static final int TRACK_INFO_DIALOG       = 2;
  /**
   * Showing this progress dialog is what starts a track info load: onPrepareDialog picks and runs
   * a task for trackInfoItem, and the task's callback removes this dialog and shows
   * TRACK_INFO_DIALOG.
   */
  private static final int TRACK_INFO_LOADER       = 3;

  // Context menu groups
  private static final int MENUGROUP_RINGTONE          = 1;
  /**
   * onCreateContextMenu adds each entry with one of these group ids and the row's list position as
   * its item id; onContextItemSelected switches on the group to choose the action and adds
   * listOffset back to the item id to find the playlist index.
   */
  private static final int MENUGROUP_NOTIFICATION      = 2;
  private static final int MENUGROUP_ALARM             = 3;
  private static final int MENUGROUP_SHARE             = 4;
  private static final int MENUGROUP_TRACK_INFO        = 6;
  private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENUGROUP_DOWNLOAD          = 12;
  private static final int MENUGROUP_CANCEL_DOWNLOAD   = 13;
  private static final int MENUGROUP_STREAM            = 14;
  private static final int MENUGROUP_PLAY              = 15;
  private static final int MENUGROUP_PAUSE             = 16;
  private static final int MENUGROUP_STOP              = 17;
  private static final int MENUGROUP_REWIND            = 18;
  private static final int MENUGROUP_DELETE            = 19;

  /**
   * Shared instance used in onCreate to get the action bar title for the "list" screen; the other
   * ActionBarHelper calls in this class are static.
   */
  private static ActionBarHelper actionBarHelper = new ActionBarHelper();
 
  /**
   * -1 marks the theme as not yet read; onCreate fetches it once from ActionBarHelper, and
   * onStart, the action bar setup and the share fallback title then reuse it.
   */
  int themeId = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * One toast reused by setRepeatMode, so quick repeated taps on the repeat indicator replace its
   * text in place instead of queuing a new toast per tap.
   */
  private Toast toast = null;

  /**
   * The playlist behind the list. onCreate builds it when it cannot be expanded; otherwise it
   * arrives from Podcast14393_PlaylistManager through PlaylistManagerReceiver, so it can still be
   * null early on and most methods check it before use.
   */
  Playlist playlist;

  SeekBar seekBar;
  TextView currentTimeView;
  private TextView titleView;
  private ImageView backgroundImage;
  /**
   * Last text passed to setTrackTitle; saved as "StatusText" in onSaveInstanceState and put back
   * on the title view in onCreate.
   */
  private String statusText;

  /**
   * The bound flag is set in onServiceConnected and the binding flag covers the gap between
   * bindService and that callback; bindAudioService and playTrack bind only when both are false,
   * and onStop unbinds when either is true, so the connection is never bound twice.
   */
  boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * These three gate the ringtone, notification and alarm entries in onContextItemSelected; while
   * one is false, choosing its group does nothing but is still reported as handled.
   */
  private boolean ringtoneEnabled  = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled     = false;
  /**
   * shareMenuShown adds the share entry to the track context menu and lets MENUGROUP_SHARE act;
   * shareEnabled decides whether onCreateOptionsMenu keeps the share action provider or removes
   * the share item.
   */
  private boolean shareMenuShown = true;
  private boolean shareEnabled   = false;
  boolean loadComplete = false;

  /**
   * Created on the thread that builds the activity, so the runnables posted from onPrepareDialog
   * run on that thread after the current call returns.
   */
  private final Handler handler = new Handler();
  /**
   * Read from the default display at the end of onCreate.
   */
  private int displayRotation = -1;

  // Reference to the service for the mediaplayer
  AudioService audioService;
  /**
   * Same bound and binding pair as for the audio service, here for AudioCacheService;
   * AudioCacheConnection sets it and onStop clears it.
   */
  boolean audioCacheBound;
  private boolean audioCacheBinding;
  AudioCacheService audioCacheService;

  /**
   * Each connection is kept in a field because unbindService in onStop must receive the same
   * instance that was passed to bindService.
   */
  private ServiceConnection audioServiceConnection =
          new AudioServiceConnection(this);
  private ServiceConnection audioCacheConnection =
          new AudioCacheConnection(this);

  // Broadcast receivers
  private AudioServiceReceiver audioReceiver;
  /**
   * Each receiver field is null while unregistered; onStart creates and registers a receiver only
   * when its field is null, and onStop unregisters it and nulls the field, so no receiver is
   * registered twice.
   */
  private AudioCacheServiceReceiver audioCacheReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  // Listener handed to the playlist adapter
  AdapterListener adapterListener;

  // Track info dialog contents
  private View trackInfoView;
  /**
   * When true, the next refreshList that finds both the playlist and the audio service starts
   * track 0 if the service is stopped, or paused on another playlist, and then clears the flag.
   */
  boolean shouldCheckPlayback;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again on every
   * onPause.
   */
  private boolean retainingInstance;
  /**
   * Added to list positions to turn them into playlist indices in the context menu handlers and in
   * onListItemClick.
   */
  private int listOffset;

  // Shared state variables
  private ListUpdater listUpdater = new ListUpdater(new ListUpdaterCallback(this));
  /**
   * Result of Playlist.isExpandable for this podcast's track arrays; when true the playlist is
   * loaded, expanded and saved through Podcast14393_PlaylistManager instead of being built
   * directly from the arrays, and onStop and onRestart take part in that cycle.
   */
  private boolean playlistExpandable;
  /**
   * Its run method only calls notifyDataSetChanged on the list adapter, so posting it redraws the
   * rows.
   */
  Runnable uiRefreshRunnable = new UiRefreshRunnable(this);
  /**
   * Started when the cache service reports LOADED for this podcast's cache file and cancelled in
   * onStop.
   */
  CacheLoadTask cacheLoadTask;  

  // State variables saved between orientation changes etc.
  // note that statusText is also saved as a state variable
  private Parcelable listState;
  /**
   * Track whose info is being loaded; a non-null value means a load is pending, and it is saved as
   * "GettingTrackInfo" so onCreate can see that a load was under way.
   */
  AudioItem trackInfoItem;
  /**
   * The running track info task; cancelled by the progress dialog's cancel listener and in
   * onDestroy, and nulled by the callback once a result or failure arrives.
   */
  LoadTrackTask loadTask;
  /**
   * True while TRACK_INFO_DIALOG should show the stored trackInfo fields; TrackLoadCallback sets
   * it and the OK and cancel listeners clear it.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
   * applied by ScrollToEndRunnable after the dialog is rebuilt.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // Menu items
  private MenuItem refreshMenuItem;
  /**
   * Records a showRefreshing call made before the options menu existed, so onCreateOptionsMenu can
   * start the spinner once it has found the refresh item.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps the refresh item; set in onCreate for playlists that can be
   * expanded.
   */
  private boolean refreshPending;

  // Describe an audio track with album, artist and date
  // (if applicable and available) following it in parentheses
  private String describeTrack(AudioItem track) {
    // The builder gets the title, then in parentheses whichever of album, artist and year are
    // non-empty, then the uri. For example, title "Intro", no album, artist "Band" and a year
    // "2010" that DateParser cannot read give "Intro (Band, 2010) " followed by the uri. A track
    // with no title gives just its uri and a null track gives an empty string; either way the text
    // is then wrapped in the listening_to string.
    StringBuilder sb = new StringBuilder();
    if (track != null) {
      String title = track.getTitle();
      if ((title != null) && (title.length() > 0)) {
        String album  = track.getAlbum();
        String artist = track.getArtist();
        String year   = track.getYear();
        boolean hasAlbum  = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear   = ((year != null) && (year.length() > 0));
        sb.append(title);
        if (hasAlbum || hasArtist || hasYear) {
          sb.append(" (");
          if (hasAlbum) {
            sb.append(album);
            if (hasArtist) {
              sb.append(", ").append(artist);
            }
            if (hasYear) {
              // The year string is parsed to a date and shown as an abbreviated localized date;
              // one DateParser can't read (a bare year) is shown as it is.
              Date date = DateParser.parse(year);
              String dateString = (date == null) ? year : DateUtils.formatDateTime(this,
                      date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              sb.append(", ").append(dateString);
            }
          } else if (hasArtist) {
            sb.append(artist);
            if (hasYear) {
              Date date = DateParser.parse(year);
              String dateString = (date == null) ? year : DateUtils.formatDateTime(this,
                      date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              sb.append(", ").append(dateString);
            }
          } else if (hasYear) {
            Date date = DateParser.parse(year);
            String dateString = (date == null) ? year : DateUtils.formatDateTime(this,
                    date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            sb.append(dateString);
          }
          sb.append(")");
        }
        // The title is already in the builder at this point, so a space always separates the
        // description from the uri.
        if (sb.length() > 0) {
          sb.append(" ");
        }
        sb.append(track.getUri());
      } else {
        String uri = track.getUri();
        if ((uri != null) && (uri.length() > 0)) {
          sb.append(track.getUri());
        }
      }
    }
    return getString(R.string.listening_to, sb.toString());
  }

  private void setAsRingtone(int position, int type) {
    // Checks run in this order, each failure ending in a long toast: storage mounted, playlist
    // present, index valid with an item, not a live stream, then the phone type. When all pass,
    // SetRingtoneService does the work from the extras below and reports back through a
    // RINGTONE_SET or ERROR broadcast.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(position)) {
          track = playlist.getItem(position);
        }
        if (track != null) {
          if (track.getTrackType().isLiveStream()) {
            String typeString = ringtoneTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            // Assumed true when no TelephonyManager is available. A device reporting
            // PHONE_TYPE_NONE can still request alarm and notification sounds, but a ringtone
            // request on it ends in a toast.
            boolean isDefaultPhone = true;
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
              isDefaultPhone =
                      (telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);
            }
            if (isDefaultPhone || (type != RingtoneManager.TYPE_RINGTONE)) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              // The service receives the track itself, the playlist's folder and the
              // RingtoneManager type constant.
              intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM", track);
              intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_FOLDER",
                      playlist.getFolder());
              intent.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              int stringId = R.string.unable_to_set_ringtone_on_wifi;
              Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          String message = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      } else {
        String message = getString(R.string.error_no_playlist);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeString = ringtoneTypeName(type);
      String message = getString (R.string.unable_to_set_no_external_storage, typeString);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private void loadPlaylist(long maxPlaylistAgeMillis) {
    // Asks Podcast14393_PlaylistManager to read this podcast's saved playlist file, passing the
    // given maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver installs a loaded playlist and falls
    // back to expandPlaylist when none was loaded.
    Intent intent = new Intent("com.ralvedex.maha.Podcast14393.PlaylistManager.action.LOAD",
            null, this, Podcast14393_PlaylistManager.class);
    intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14393_playlist.json");
    intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAgeMillis);
    startService(intent);
  }

  private void refreshList (ListView audioList) {
    // A null list view skips everything, including the pending playback check. The first call
    // creates the adapter from the current playlist and cache service, either of which may still
    // be null; later calls push the newest playlist into the existing adapter.
    if (audioList != null) {
      if (getListAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast14393);
        setListAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
          // A null cache service is not passed on, so the adapter keeps any service it was given
          // earlier.
          if (audioCacheService != null) {
            adapter.setAudioCacheService(audioCacheService);
          }
        }
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // Set the list selection to the position saved at the last call to saveListPosition().
        // If there was no previous call to saveListPosition(), this will select the entry at
        // position 0 on the list and place it 0 pixels from the top.
        int listSelection = preferences.getInt("listIndex", 0);
        int listTop = preferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(listSelection, listTop);
      }

      // Start the first track if a playback check is pending
      if (shouldCheckPlayback && (playlist != null) && (audioService != null)) {
        // A service paused on another playlist is taken over by playing track 0 here, while one
        // paused on this playlist is left paused.
        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && !playlistPlaying)) {
          playTrack(0);
        }
        shouldCheckPlayback = false;
      }
    }
  }

  private void setRepeatMode(RepeatMode mode, String desc) {
    // Applies the mode to the service and the playlist, then writes the enum's name under
    // "REPEAT_MODE" in the named preferences file. A non-empty desc is shown in the reused toast;
    // the options menu passes null, so its changes show no toast.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }
    SharedPreferences currentPlayState =
            getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", MODE_PRIVATE);
    if (currentPlayState != null) {
      SharedPreferences.Editor editor = currentPlayState.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes the preference synchronously before returning.
        editor.commit();
      }
    }
    if ((desc != null) && (desc.length() > 0)) {
      if (desc != null) {
        if (desc.length() > 0) {
          if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (toast != null) {
            toast.setText(desc);
            toast.show();
          }
        }
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when no title view can be found, so the text still survives a
    // restart through onSaveInstanceState.
    statusText = title;
    // The lookup is cached; playTrack and onStop set titleView back to null so the next call finds
    // the view again in the current layout.
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  // Whether the cached file for the given uri exists on storage
  boolean isCachedFilePresent(String uri) {
    // False when the cache service is not bound or the uri is null or empty; otherwise true only
    // when a file exists at the path the cache service gives for that uri.
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
            new File(audioCacheService.getFilePath(uri)).exists();
  }

  // Plays the specified track in the currently loaded playlist
  final void playTrack(int trackIndex) {
    // Set the current track index in the play list to
    // the specified track index
    if (playlist != null) {
      // The track is then read from the list adapter at trackIndex, so refreshList must already
      // have set the adapter. With a track and a bound service, the service adopts this playlist
      // and is told to play when ready before the play intent arrives; without a bound service
      // nothing is started.
      playlist.setCurrentIndex(trackIndex);
    }
    // Get the audio track metadata from the list
    AudioItem track = (AudioItem) getListAdapter().getItem(trackIndex);
    // Start playing the selected track with AudioService
    if ((track != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setPlayWhenReady(true);
      // The play action comes from the service object. TRACK_INDEX picks the track; the value
      // getItemCode returns for the track's uri is passed as SEEK_TO when it is zero or more, and
      // a negative value leaves the extra out.
      Intent playIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
      playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null) {
        String key = track.getUri();
        int seekTo = audioCacheService.getItemCode(key);
        if (seekTo >= 0) {
          playIntent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekTo);
        }
      }
      startService(playIntent);
      // Cleared so the next setTrackTitle looks the title view up again.
      titleView = null;
      // Binding reuses the play intent, but bindService does not deliver its action; startService
      // above already did.
      if (!audioServiceBound && !audioServiceBinding) {
        audioServiceBinding = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  private String ringtoneTypeName(int type) {
    // Maps the three RingtoneManager type constants to their labels for toasts; any other value
    // throws IllegalArgumentException, and every caller here passes one of the three.
    String typeName;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  final void expandPlaylist() {
    // Sends an EXPAND request to Podcast14393_PlaylistManager. The playlist built below carries
    // only settings (name, manual mode, current shuffle mode, repeat off, episode activity) and is
    // handed over through the static setCurrentPlaylist; the tracks come from the four resource
    // arrays named in the extras. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and the
    // spinner started here by showRefreshing is hidden on either.
    Intent intent = new Intent("com.ralvedex.maha.Podcast14393.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast14393_PlaylistManager.class);
    PlaylistBuilder builder = new PlaylistBuilder(this);
    String mediaPath = "Podcast14393/podcast_playlist_499822_495624_14393";
    builder = builder.setName(mediaPath).setMode(PlaylistMode.MANUAL);
    // Read before the local playlist exists, so it comes from the field, the bound service or the
    // SEQUENTIAL default.
    ShuffleMode shuffleMode = getShuffleMode();
    // This local shadows the playlist field, which stays as it was until PlaylistManagerReceiver
    // installs the expanded playlist.
    Playlist playlist = builder.setShuffleMode(shuffleMode).setRepeatMode(RepeatMode.OFF).
            setEpisodeActivity("com.ralvedex.maha.Podcast14393_Episode").build();
    if (playlist != null) {
      Podcast14393_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILES_RES_ID",
              R.array.Podcast14393_track_files);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Podcast14393_track_titles);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Podcast14393_track_descriptions);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Podcast14393_track_types);
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14393_playlist.json");
      // Saving after expansion is requested here; the PLAYLIST_EXPANDED handler does not call
      // savePlaylist itself.
      intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshing();
    } else {
      // When no playlist could be built, the user is told and the list is redrawn with the
      // playlist already held.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      ListView audioList = getListView();
      if (audioList != null) {
        refreshList(audioList);
      }
    }
  }

  final ShuffleMode getShuffleMode() {
    // Sources in order: this activity's playlist, then the bound audio service, then SEQUENTIAL
    // when neither exists.
    ShuffleMode shuffleMode = null;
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

  private void saveListPosition() {
    // The first visible row's index and the pixel offset of its top edge, 0 when the list has no
    // child views; refreshList feeds both back into setSelectionFromTop.
    int listSelection = getListView().getFirstVisiblePosition();
    View firstListItem = getListView().getChildAt(0);
    int listTop = (firstListItem == null) ? 0 : firstListItem.getTop();
    // This activity's own preferences file. refreshList reads the same
    // "listIndex" and "listTop" keys.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", listSelection);
        editor.putInt("listTop", listTop);
        // The player state name and current index are stored only when a playlist exists.
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  final boolean isPlaylistPlaying() {
    // False while the service or the playlist is missing; otherwise whether the service's playlist
    // is the same playlist as this one by isSamePlaylist. Previous, next and the audio receiver
    // use it to decide whether the service or the local playlist is in charge.
    boolean isPlaying = 
            ((audioService != null) && (playlist != null)) ? 
                    playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    return isPlaying;
  }

  private Intent createShareIntent() {
    // Text is chosen in order: for an active service, its now-playing text wrapped in listening_to
    // (left out when it equals the no_track string) followed by the current item's uri; else the
    // playlist's current item through describeTrack; and when that still leaves nothing,
    // listening_to with the themed app title. For example, now-playing text "Ep 2" and uri u give
    // the listening_to text for "Ep 2", a space, then u.
    String shareText = "";
    if ((audioService != null) && audioService.isActive()) {
      String status = audioService.getNowPlayingText();
      if ((status != null) && (status.length() > 0)) {
        if (!status.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, status);
        }
      }
      AudioItem item = audioService.getCurrentItem();
      if (item != null) {
        if (shareText.length() > 0) {
          shareText += " ";
        }
        shareText += item.getUri();
      }
    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
      AudioItem item = playlist.getCurrentItem();
      shareText = describeTrack(item);
    }
    if (shareText.length() == 0) {
      shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
    }

    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
    return sendIntent;
  }

  private void showRefreshing() {
    // Before onCreateOptionsMenu has found the refresh item the request is remembered in
    // progressPending and replayed there.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  final void hideRefreshing() {
    // Clearing progressPending also drops a spinner request that had not yet reached the menu.
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressPending = false;
  }

  final void savePlaylist() {
    // Only the file name travels in the intent; the playlist itself is handed over through the
    // static setCurrentPlaylist, which has to happen before the service is started.
    Intent intent = new Intent("com.ralvedex.maha.Podcast14393.PlaylistManager.action.SAVE",
            null, this, Podcast14393_PlaylistManager.class);
    intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14393_playlist.json");      
    Podcast14393_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  final void bindAudioService() {
    Intent intent;
    // Does nothing while bound or binding. BIND_AUTO_CREATE creates the service if it is not
    // running, and AudioServiceConnection sets the bound flag when the connection arrives.
    if (!audioServiceBound) {
      if (!audioServiceBinding) {
        audioServiceBinding = true;
        intent = new Intent("com.ralvedex.maha.audio.action.START",
                null, this, AudioService.class);
        intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
        bindService (intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult (requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // The hook runs before super, which finishes the activity.
    ActivityHooks.onBackPressed(this);
    super.onBackPressed();
  }

  // Handles taps on the player buttons and on the shuffle and repeat indicators
  @Override
  public void onClick(View view) {
    // Play hands this playlist to the service and starts it at the playlist's current index, or 0
    // without a playlist. Pause and stop send the service's own actions. Previous and next go to
    // the service when it plays this playlist; otherwise they move the local playlist's current
    // index and redraw the rows so the new current row shows.
    if (view != null) {
      Intent intent;
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlaylistPlaying()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            
          }
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(AdvanceMode.MANUAL);
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle_box) {
        ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          shuffleMode = ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat_box) {
        // Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
        // naming the new mode; without a playlist the cycle starts from OFF.
        RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
        switch (mode) {
          case ALL_TRACKS:
            mode = RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));
            break;
          case OFF:
            mode = RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            mode = RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;
        }
      }
    }
  }

  // Handles context menu item selections from context menu for tracks in the playlist
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    boolean result = false;
    // onCreateContextMenu put the list position in the item id, so -1 marks an item that is not
    // one of this list's entries and it goes to super. Every group handled below returns true even
    // when its checks stop it from acting.
    int id = menuItem.getItemId();
    if (id != -1) {
      int position = id + listOffset;
      Intent intent;
      int groupId = menuItem.getGroupId();
      switch (groupId) {
        case MENUGROUP_RINGTONE:
          if (ringtoneEnabled) {
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          }
          result = true;
          break;
        case MENUGROUP_ALARM:
          if (alarmEnabled) {
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          }
          result = true;
          break;
        case MENUGROUP_NOTIFICATION:
          if (notificationEnabled) {
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          }
          result = true;
          break;
        case MENUGROUP_SHARE:
          // Shares a description of the clicked track built by describeTrack, or the app title
          // fallback when that is empty; without a playlist or item, a toast explains instead.
          if (shareMenuShown) {
            intent = null;
            if (playlist != null) {
              AudioItem clickedTrack = playlist.getItem(position);
              if (clickedTrack != null) {
                String shareText = describeTrack(clickedTrack);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                          ActionBarHelper.getTitle(this, themeId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          result = true;
          break;
        case MENUGROUP_DOWNLOAD:
          // Only remote items that are not live streams are downloaded. A bound cache service is
          // called directly; otherwise the DOWNLOAD intent starts AudioCacheService. AUTOPLAY is
          // false here and true in the next group, and AudioCacheServiceReceiver starts playback
          // on the DOWNLOADED broadcast when it is set.
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(position);
            if ((listItem != null) &&
                    listItem.isRemote() &&
                              !listItem.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadAudio(listItem.getUri(), false, false);
              } else {
                intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralvedex.maha.extra.FROM_URI", listItem.getUri());
                intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case MENUGROUP_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(position);
            if ((listItem != null) &&
                    listItem.isRemote() &&
                              !listItem.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadAudio(listItem.getUri(), false, true);
              } else {
                intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralvedex.maha.extra.FROM_URI", listItem.getUri());
                intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case MENUGROUP_CANCEL_DOWNLOAD:
          if (playlist != null) {
            // Cancelling works only through a bound cache service; without one the choice has no
            // effect.
            if (audioCacheService != null) {
              AudioItem listItem = playlist.getItem(position);
              if (listItem != null) {
                audioCacheService.cancelDownload(listItem.getUri());
              }
            }
          }
          result = true;
          break;
        case MENUGROUP_DELETE:
          // Deletion goes through the bound service or a DELETE intent; the DELETED broadcast
          // later shows a toast when the uri belongs to this playlist.
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(listItem.getUri());
              } else {
                intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralvedex.maha.extra.FROM_URI", listItem.getUri());
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case MENUGROUP_STREAM:
          // Streaming and playing both go through playTrack.
          playTrack(position);
          result = true;
          break;
        case MENUGROUP_PLAY:
          playTrack(position);
          result = true;
          break;
        case MENUGROUP_PAUSE:
          // Pause and stop act only when the service plays this playlist and the chosen row is its
          // current track; for any other row the choice is ignored.
          if ((audioService != null) && (playlist != null)) {
            boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean selectedTrack   = playlistPlaying && playlist.isCurrentIndex(position);
            if (playlistPlaying && selectedTrack) {
              audioService.refresh();
              audioService.setPlayWhenReady(true);
              intent = new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
              startService(intent);
            }
          }
          result = true;
          break;
        case MENUGROUP_STOP:
          if ((audioService != null) && (playlist != null)) {
            boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean selectedTrack   = playlistPlaying && playlist.isCurrentIndex(position);
            if (playlistPlaying && selectedTrack) {
              audioService.refresh();
              audioService.setPlayWhenReady(true);
              intent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
              startService(intent);
            }
          }
          result = true;
          break;
        case MENUGROUP_REWIND:
          if ((audioService != null) && (playlist != null)) {
            // For the current track of the playing playlist, playback seeks to 0 and the cache
            // entry's size is set to 0; for another row only the cache entry is reset, which needs
            // a bound cache service. The rows are redrawn when either happened.
            boolean refresh = false;
            boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean selectedTrack   = playlistPlaying && playlist.isCurrentIndex(position);
            if (playlistPlaying && selectedTrack) {
              audioService.refresh();
              audioService.setPlayWhenReady(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String key = playlist.getUriAt(position);
                audioCacheService.setItemSize(key, 0);
              }
              refresh = true;
            } else if (audioCacheService != null) {
              String key = playlist.getUriAt(position);
              audioCacheService.setItemSize(key, 0);
              refresh = true;
            }
            if (refresh) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          result = true;
          break;
        case MENUGROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null) {
              listItem.getTrackType().isLiveStream();
              // The item is stored before showDialog because onPrepareDialog for TRACK_INFO_LOADER
              // reads trackInfoItem to start the load.
              trackInfoItem = listItem;
              showDialog(TRACK_INFO_LOADER);
            }
          }
          result = true;
          break;
        default:
          result = super.onContextItemSelected(menuItem);
      }
    } else {
      result = super.onContextItemSelected(menuItem);
    }
    return result;
  }

  // Called when an activity is created. This could be after rotating the phone, returning from
  // the background, etc.
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout must exist before the list view, background and title views are looked up, and
    // saved state is read before the playlist decision below because a pending or shown track info
    // changes the maximum playlist age passed on.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    if (themeId == -1) {
      themeId = ActionBarHelper.getThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setupActionBar(
              actionBar, false, actionBarHelper.getTitle(this, "list"));
      ActionBarHelper.applyTheme(this, actionBar, themeId);
    }
    ListView audioList = getListView();
    registerForContextMenu(audioList);
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.loadImage(backgroundImage, getResources(),
              R.drawable.podcast14393_background_image);
    }
    View frostedGlassView = findViewById(R.id.background_frosting);
    if (frostedGlassView != null) {
      frostedGlassView.setBackgroundColor(0x7F333333);
    }
    // Restore the saved state of the activity, if any
    boolean restoringState = false;
    // restoringState is true only when a track info load was pending at save time, so a loader
    // dialog restored by the system can start that load again from trackInfoItem.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoringState = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshPending  = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    shouldCheckPlayback =  false;
    // When the manager is idle, an expandable playlist is loaded from its saved file, with a
    // one-day limit on a plain start and 0 when track info is showing or being restored; a fixed
    // playlist is built straight from the resource arrays and shown at once. When the manager is
    // busy, its broadcast delivers the playlist instead.
    if (!Podcast14393_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
              Playlist.isExpandable(this, R.array.Podcast14393_track_types, R.array.Podcast14393_track_files);
      if (playlistExpandable) {
        refreshPending = true;
        long maxAge = 0;
        if (!showingTrackInfo && !restoringState) {
          maxAge = 86400000L; // 1 day
        }
        loadPlaylist(maxAge);
      } else {
        this.playlist = new PlaylistBuilder(this).
                setName("Podcast14393/podcast_playlist_499822_495624_14393").setTracks(
                        this, R.array.Podcast14393_track_files, R.array.Podcast14393_track_titles,
                        R.array.Podcast14393_track_descriptions, R.array.Podcast14393_track_types).
                        setMode(PlaylistMode.MANUAL).setShuffleMode(getShuffleMode()).
                        setRepeatMode(RepeatMode.OFF).
                        setEpisodeActivity("com.ralvedex.maha.Podcast14393_Episode").build();
        refreshList(audioList);
      }
    } else {
      // If we are not returning from a screen rotation etc...
      if (savedInstanceState == null) {
        // On a fresh start the expandable flag is recomputed; after a restart it came from the
        // saved state.
        playlistExpandable =
                Playlist.isExpandable(this, R.array.Podcast14393_track_types, R.array.Podcast14393_track_files);
        refreshPending = playlistExpandable;
      }
      // An expansion already running restarts the spinner.
      if (Podcast14393_PlaylistManager.isExpanding(this)) {
        showRefreshing();
      }
    }

    // Set the hardware volume controls to control music.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
    ActivityHooks.onCreate(this, contentLayout);

    ThemeHelper.apply(this);
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }  
  }

  // Add a context menu (pop up) when the Activity is in the foreground
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu (menu, view, menuInfo);
    // Each entry's item id is info.position without listOffset, which onContextItemSelected adds
    // back. Without a bound cache service the menu gets at most its header and the share entry.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int position = info.position + listOffset;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem listItem = playlist.getItem(position);
        if (listItem != null) {
          menu.setHeaderTitle(listItem.getTitle());
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
          // This branch covers remote tracks that are neither local nor cached; the other branch
          // covers every other track.
          if ((listItem != null) && listItem.isRemote() && !listItem.isLocal() &&
              !audioCacheService.isCached(listItem.getUri())) {
            if (showDownloadOptions) {
              boolean downloadable = false;
              if (audioCacheService != null) {
                String key = listItem.getUri();
                CacheStatus status = audioCacheService.getStatus(key);
                // Downloading is offered unless the track is queued, downloading, downloaded or
                // playing; download-and-play is also left out while it streams.
                downloadable = (status != CacheStatus.QUEUED) &&
                               (status != CacheStatus.DOWNLOADING) &&
                               (status != CacheStatus.DOWNLOADED) &&
                               (status != CacheStatus.PLAYING);
              }
              if (downloadable) {
                if (audioCacheService.getStatus(listItem.getUri()) != CacheStatus.STREAMING) {
                  menu.add(MENUGROUP_DOWNLOAD_AND_PLAY, info.position, 0,
                          R.string.audio_context_menu_download_and_play);
                }
                menu.add(MENUGROUP_DOWNLOAD, info.position, 0,
                        R.string.audio_context_menu_download);
              }
            }
            // Cancel appears only while the cache service reports the track as downloading.
            boolean isDownloading = false;
            if (audioCacheService != null) {
              String key = listItem.getUri();
              isDownloading = (audioCacheService.getStatus(key) == CacheStatus.DOWNLOADING);
            }
            if (isDownloading) {
              menu.add(MENUGROUP_CANCEL_DOWNLOAD, info.position, 0,
                      R.string.audio_context_menu_cancel_download);
            }
            boolean streamable = false;
            if (audioCacheService != null) {
              String key = listItem.getUri();
              CacheStatus status = audioCacheService.getStatus(key);
              // Streaming is offered in the same states as downloading except that a queued track
              // can still be streamed while a streaming one cannot.
              streamable = (status != CacheStatus.STREAMING) &&
                           (status != CacheStatus.DOWNLOADING) &&
                           (status != CacheStatus.DOWNLOADED) &&
                           (status != CacheStatus.PLAYING);
            }
            if (streamable) {
              menu.add(MENUGROUP_STREAM, info.position, 0,
                      R.string.audio_context_menu_stream);
            }
            boolean playlistPlaying = false;
            if ((audioService != null) && (playlist != null)) {
              playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            boolean selectedTrack = playlistPlaying && playlist.isCurrentIndex(position);
            // For the service's current track, pause appears while playing, and stop while playing
            // or paused, with rewind when the service position is past 0; when the service is
            // neither playing nor paused, and for other rows, rewind appears when getItemCode for
            // the uri is above 0.
            if (playlistPlaying && selectedTrack) {
              if (audioService.isPlaying()) {
                menu.add(MENUGROUP_PAUSE, info.position, 0,
                        R.string.audio_context_menu_pause);
              }
              if (audioService.isPlaying() ||
                  audioService.isPaused()) {
                menu.add(MENUGROUP_STOP, info.position, 0,
                        R.string.audio_context_menu_stop);
                if (audioService != null) {
                  if (audioService.getPosition() > 0) {
                    menu.add(MENUGROUP_REWIND, info.position, 0,
                            R.string.audio_context_menu_rewind);
                  }
                }
              } else {
                String key = listItem.getUri();
                if (audioCacheService.getItemCode(key) > 0) {
                  menu.add(MENUGROUP_REWIND, info.position, 0,
                          R.string.audio_context_menu_rewind);
                }
              }
            } else {
              String key = listItem.getUri();
              if (audioCacheService.getItemCode(key) > 0) {
                menu.add(MENUGROUP_REWIND, info.position, 0,
                        R.string.audio_context_menu_rewind);
              }
            }
          } else {
            boolean playlistPlaying = false;
            if ((audioService != null) && (playlist != null)) {
              playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            boolean selectedTrack = playlistPlaying && playlist.isCurrentIndex(position);
            // Here the playlist's player state drives the entries rather than the service's: play
            // unless playing, pause while playing or preparing, stop unless stopped.
            PlayerState state = playlist.getPlayerState();
            if (playlistPlaying && selectedTrack) {
              if (state != PlayerState.Playing) {
                menu.add(MENUGROUP_PLAY, info.position, 0,
                        R.string.audio_context_menu_play);
              }
              if ((state == PlayerState.Playing) ||
                  (state == PlayerState.Preparing)) {
                menu.add(MENUGROUP_PAUSE, info.position, 0,
                        R.string.audio_context_menu_pause);
              }
              if (state != PlayerState.Stopped) {
                menu.add(MENUGROUP_STOP, info.position, 0,
                        R.string.audio_context_menu_stop);
              }
              if (audioService != null) {
                if (audioService.getPosition() > 0) {
                  menu.add(MENUGROUP_REWIND, info.position, 0,
                          R.string.audio_context_menu_rewind);
                }
              }
            } else {
              // Rows that are not the current track of the service's playlist always get play.
              menu.add(MENUGROUP_PLAY, info.position, 0,
                      R.string.audio_context_menu_play);
              String key = listItem.getUri();
              if (audioCacheService.getItemCode(key) > 0) {
                menu.add(MENUGROUP_REWIND, info.position, 0,
                        R.string.audio_context_menu_rewind);
              }
            }
            if (listItem != null) {
              String key = listItem.getUri();
              // Delete appears only for tracks the cache service reports as cached.
              if (audioCacheService.isCached(key)) {
                menu.add(MENUGROUP_DELETE, info.position, 0,
                        R.string.audio_context_menu_delete);
              }
            }
          }
        }
        if (shareMenuShown) {
          menu.add(MENUGROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  // Generate a track selection dialog or a dialog showing track info
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog runs on
    // every show, so building and filling are kept apart.
    switch (id) {
      case TRACK_SELECTION_DIALOG:
        dialog = DialogFactory.create(this);
        break;
      case TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its
        // scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                setPositiveButton(android.R.string.ok,
                        new TrackInfoOkListener(this)).
                setOnCancelListener(
                        new TrackInfoCancelListener(this)).create();
        break;
      case TRACK_INFO_LOADER:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the loader stops the task through ProgressCancelListener.
        progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        break;
      default:
        dialog = super.onCreateDialog(id);    
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share intent is built once here; the invalidateOptionsMenu calls after binding and after
    // playlist changes rebuild the menu and with it the intent.
    if (shareEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        ShareActionProvider actionProvider =
                (ShareActionProvider) shareMenuItem.getActionProvider();
        if (actionProvider != null) {
          actionProvider.setShareHistoryFileName("share_history.xml");
          actionProvider.setShareIntent(createShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    ActionBarHelper.addMenuItems(inflater, menu, true);

    // Keep references to the menu items that we need to show/hide/prepare at runtime
    if (refreshPending) {
      // refreshMenuItem stays set only while the refresh item is in the menu, and a spinner
      // requested before the menu existed is started now.
      refreshMenuItem = menu.findItem (R.id.refresh);
      if (progressPending) {
        showRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  // Called when an activity is finished running (before it is killed)
  @Override
  protected void onDestroy() {
    ActivityHooks.onDestroy(this);
    super.onDestroy();
    // Any track info load still running is cancelled, and the references to the pending item and
    // the service are dropped.
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    // If a background image was used, clean up its resources
    if (backgroundImage != null) {
      // Clearing both drawables lets the background bitmap go with the activity.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  // Opens the episode screen for the clicked track
  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    // Opens the episode screen for the playlist index; the playlist is published through the
    // static setCurrentPlaylist before the start, and FLAG_ACTIVITY_CLEAR_TOP brings an episode
    // screen already in the task to the top instead of stacking another.
    int trackIndex = position + listOffset;
    if (trackIndex >= 0) {
      Intent intent = new Intent(this, Podcast14393_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", trackIndex);
      Podcast14393_PlaylistManager.setCurrentPlaylist(playlist);
      // The start goes through ActivityHooks with an ActivityStarter that wraps the intent.
      ActivityHooks.startActivity(this, new ActivityStarter(this, intent));
    }
    super.onListItemClick(list, view, position, id);
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem menuItem) {
    Intent intent;
    boolean result = false;
    switch (menuItem.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      case R.id.preferences:
        startActivity (new Intent(this, PodcastPreferences.class));
        result = true;
        break;
      case R.id.refresh:
        // The position is saved before expanding so refreshList can restore it once the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();
        result = true;
        break;
      case R.id.share:
        Intent shareIntent = createShareIntent();
        startActivity(shareIntent);
        result = true;
        break;
      case R.id.shuffle_mode_on:
        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = ShuffleMode.SEQUENTIAL;
        break;
      case R.id.repeat_mode_off:
        // The repeat items count as handled only when a playlist exists, and they pass null so no
        // toast is shown.
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.goto_current_track:
        // Opens the episode screen for the current track only when the service plays this playlist
        // and a current index exists; otherwise a toast says there is none.
        if ((playlist != null) && (audioService != null)) {
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          int index = playlist.getCurrentIndex();
          if (playlistPlaying && (index != -1)) {
            intent = new Intent(this, Podcast14393_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast14393_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
          } else {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
        }
        result = true;
        break;
    }
    // Items not handled above get a chance in ActionBarHelper.handleMenuItem before the
    // superclass.
    if (result || ActionBarHelper.handleMenuItem(this, menuItem)) {
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    // Call hook
    ActivityHooks.onPause(this);
    // Call superclass
    super.onPause();
    // Save list position
    saveListPosition();
    // Cleared on every pause; onRetainNonConfigurationInstance sets it again when the activity is
    // handed on across a configuration change.
    retainingInstance = false;
  }

  // Fills in the track info dialog, or starts loading the track info
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      // The fields stored by TrackLoadCallback fill the dialog; the title falls back to
      // track_has_no_title, and each of artist, album, year, shoutcast and description hides its
      // heading, line and text with GONE when empty so no blank section remains.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = (TextView)
                  trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if ((trackInfoTitle != null) &&
                (trackInfoTitle.length() > 0)) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine    = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText   = (TextView)
                  trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine    = trackInfoView.findViewById(R.id.album_line);
          TextView albumText    = (TextView)
                  trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine    = trackInfoView.findViewById(R.id.year_line);
          TextView yearText    = (TextView)
                  trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText    = (TextView)
                  trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText    = (TextView)
                  trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) &&
                  (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the dialog's layout, when trackInfoScrollY
              // can take effect; it is 0 for a dialog opened fresh.
              ScrollView scroller = (ScrollView)
                      trackInfoView.findViewById(R.id.scrollview);
              if (scroller != null) {
                scroller.post(new ScrollToEndRunnable
                        (this, scroller));
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == TRACK_INFO_LOADER) {
      // Live streams are read from the stream uri by TextTrackTask, asset tracks by
      // AssetTrackInfoTask on a file descriptor for the asset, and any other track by
      // RemoteTrackInfoTask on its uri; each task reports to a callback that shows the details or
      // an error.
      AudioItem trackItem = trackInfoItem;
      if (trackItem != null) {
        if (trackItem.getTrackType().isLiveStream()) {
          trackInfoItem = trackItem;
          TrackSourceCallback callback =
                  new TrackSourceCallback(this, trackItem);
          TextTrackTask textTask = new TextTrackTask(callback);
          loadTask = textTask;
          textTask.execute(new String[]{ trackItem.getUri() });
        } else {
          trackInfoItem = trackItem;
          TrackLoadCallback callback = new TrackLoadCallback(this, trackItem);
          if (trackItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            loadTask = assetTask;
            try {
              String fileName = trackItem.getUri();
              String folderName = (playlist != null) ? playlist.getFolder() : null;
              String assetName = fileName;
              // The asset path joins the playlist folder and the uri: folder "pod" and uri "a.mp3"
              // give "pod/a.mp3", while a null or empty folder leaves "a.mp3".
              if ((folderName != null) && !"".equals(folderName)) {
                assetName = folderName + "/" + fileName;
              }
              AssetFileDescriptor descriptor = getAssets().openFd(assetName);
              assetTask.execute(new AssetFileDescriptor[]{ descriptor });
            } catch (IOException e) {
              // On a failed open the pending state is cleared and the error runnable is posted
              // rather than run, so its removeDialog happens after this prepare call has returned.
              e.printStackTrace();
              loadTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new ShowTrackErrorRunnable(this, trackItem));
              }
            }
          } else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
            loadTask = remoteTask;
            remoteTask.execute(new String[]{ trackItem.getUri() });
          }
        }
      } else {
        // With no pending item the loader is removed again and a no_track toast is shown, also
        // through a posted runnable.
        if (handler != null) {
          handler.post(new ShowNoTrackRunnable(this));
        }
      }
    }
  }

  // Show the "go to current track" item only while a track of this playlist is current
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);

    if (menuItem != null) {
      if ((playlist != null) && (audioService != null)) {
        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        menuItem.setVisible(playlistPlaying && (index != -1));
      } else {
        menuItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are revisited: a manager status of EXPANDED asks for a new
    // expansion, SAVED reloads the saved file with a one-day limit, and any other status changes
    // nothing.
    if (playlistExpandable) {
      ActivityHooks.onRestart();
      PlaylistStatus status = Podcast14393_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 86400000L; // 1 day
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    // Kept until onResume, which applies it to the list view and clears it so it is applied once.
    listState = state.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (listState != null) {
      ListView listView = getListView();
      listView.onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityHooks.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The keys written here are the ones onCreate reads back. The dialog's scroll position is read
    // from the live view and written only while track info is showing.
    super.onSaveInstanceState(outState);
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scroller = trackInfoView.findViewById(R.id.scrollview);
        if (scroller != null) {
          trackInfoScrollY = scroller.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshPending);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Binds both services and registers the four receivers, each step guarded by its flag or null
    // field; onStop undoes each of them.
    super.onStart();
    ActivityHooks.onStart(this);
    ActionBar actionBar = getSupportActionBar();
    ActionBarHelper.refreshTheme(actionBar, themeId);
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    bindAudioService();
    // The cache service is bound with BIND_AUTO_CREATE, and AudioCacheConnection points it at this
    // podcast's cache file once connected.
    if (!audioCacheBound &&
        !audioCacheBinding) {
      audioCacheBinding = true;
      Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.START",
              null, this, AudioCacheService.class);
      bindService (intent, audioCacheConnection,
              Context.BIND_AUTO_CREATE);
    }
    // Cache broadcasts for AudioCacheServiceReceiver; every filter here also carries
    // CATEGORY_DEFAULT.
    if (audioCacheReceiver == null) {
      String action = "com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED";
      IntentFilter filter = new IntentFilter(action);
      action = "com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE";
      filter.addAction(action);
      action = "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE";
      filter.addAction(action);
      action = "com.ralvedex.maha.AudioCache.broadcast.DELETED";
      filter.addAction(action);
      action = "com.ralvedex.maha.AudioCache.broadcast.LOADED";
      filter.addAction(action);
      action = "com.ralvedex.maha.AudioCache.broadcast.CANCELLED";
      filter.addAction(action);
      action = "com.ralvedex.maha.AudioCache.broadcast.ERROR";
      filter.addAction(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver(this);
      if (audioCacheReceiver != null) {
        registerReceiver(audioCacheReceiver, filter);
      }
    }
    // Player broadcasts for AudioServiceReceiver, which acts on them only while the service plays
    // this playlist.
    if (audioReceiver == null) {
      String action = "com.ralvedex.maha.broadcast.STATE_CHANGED";
      IntentFilter filter = new IntentFilter(action);
      action = "com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED";
      filter.addAction(action);
      action = "com.ralvedex.maha.broadcast.POSITION_CHANGED";
      filter.addAction(action);
      action = "com.ralvedex.maha.broadcast.TRACK_CHANGED";
      filter.addAction(action);
      action = "com.ralvedex.maha.broadcast.ERROR";
      filter.addAction(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver(this);
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    // Results of the ringtone requests sent by setAsRingtone.
    if (ringtoneReceiver == null) {
      String action = "com.ralvedex.maha.SetRingtoneService.RINGTONE_SET";
      IntentFilter filter = new IntentFilter(action);
      action = "com.ralvedex.maha.SetRingtoneService.ERROR";
      filter.addAction(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver(this);
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Replies to the load, save and expand requests sent to Podcast14393_PlaylistManager.
    if (playlistReceiver == null) {
      String action = "com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.PLAYLIST_LOADED";
      IntentFilter filter = new IntentFilter(action);
      action = "com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      filter.addAction(action);
      action = "com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.PLAYLIST_SAVED";
      filter.addAction(action);
      action = "com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      filter.addAction(action);
      action = "com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.ERROR";
      filter.addAction(action);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver(this);
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
  }

  // Called when an activity is no longer visible to the user
  @Override
  protected void onStop() {
    // Call the superclass
    super.onStop();
    // Save the current playlist state
    if (playlistExpandable) {
      // The playlist is saved only when it can be expanded and the manager is not already saving
      // or expanding.
      if (!Podcast14393_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // Cancel the cache load task
    if (cacheLoadTask != null) {
      cacheLoadTask.cancel(true);
      cacheLoadTask = null;
    }
    // Unbind the AudioService
    if (audioServiceBound || audioServiceBinding) {
      // unbindService does not call onServiceDisconnected, so the flags are reset here by hand.
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    // Clear the adapter listener
    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
    if (adapter != null) {
      // The adapter's listener is cleared while the activity is stopped.
      adapter.setListener(null);
    }
    // Unbind the AudioCacheService
    if (audioCacheBound || audioCacheBinding) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheBinding = false;
    }
    // Unregister audio cache receiver
    if (audioCacheReceiver != null) {
      unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    // Unregister audio receiver
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    // Unregister ringtone receiver
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    // Unregister playlist receiver
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clean up view references
    titleView = null;
    seekBar = null;
    // Hide refresh item
    hideRefreshing();    
    // Call hook
    ActivityHooks.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Handles cache broadcasts while the activity is started: status changes and the load of this
   * podcast's cache file redraw the rows, finished downloads marked AUTOPLAY start playback, and
   * deletions of this playlist's tracks and errors show toasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    final Podcast14393 activity;

    public AudioCacheServiceReceiver(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
              "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // The uri must be found in this playlist, and its index becomes TRACK_INDEX. With AUTOPLAY
        // set, a bound service gets the playlist first, the PLAY intent goes straight to
        // AudioService, and bindAudioService then binds if needed.
        String key = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          int position = -1;
          if (activity.playlist != null) {
            position = activity.playlist.indexOfUri(key);
          }
          if (position != -1) {
            boolean autoplay = intent.getBooleanExtra(
                    "com.ralvedex.maha.extra.AUTOPLAY", false);
            if (autoplay) {
              if (activity.audioService != null) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlayWhenReady(true);
              }
              Intent playIntent = new Intent("com.ralvedex.maha.audio.action.PLAY",
                      null, activity, AudioService.class);
              playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
              activity.startService(playIntent);
              activity.bindAudioService();
            }
          }
        }
      } else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
        String key = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
        if ((key != null) && (key.length() > 0)) {
          if (activity.playlist != null) {
            int index = activity.playlist.indexOfUri(key);
            if (index != -1) {
              String message = getString(R.string.downloaded_file_deleted);
              Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
        // Only the cache file this activity switched to counts; loads of other files are ignored.
        if ((filename != null) && (filename.equals("Podcast14393_cache.dat"))) {
          activity.cacheLoadTask = new CacheLoadTask(activity);
          if (activity.cacheLoadTask != null) {
            activity.cacheLoadTask.execute();
          }
          BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do when a download is cancelled
      } else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
        if ((message != null) && (message.length() > 0)) {
          Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    final Podcast14393 activity;

    public AudioServiceReceiver(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Every broadcast is ignored unless the service plays this playlist. State changes redraw
      // the rows, position changes move the seek bar and the time label when a seek bar exists,
      // and errors replace the title text.
      String action = intent.getAction();
      if (activity.isPlaylistPlaying()) {
        if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // No adapter display differences, for now
        } else if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.ralvedex.maha.extra.STATE");
          intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
          BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
          if (activity.seekBar != null) {
            // The position in milliseconds both sets the seek bar and, through
            // TimeFormatter.formatMillis, the time label, which is looked up on first use.
            int position = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(position);
            if (activity.currentTimeView == null) {
              activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
            }
            if (activity.currentTimeView != null) {
              activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
            }
          }
        } else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
          // No adapter display changes for a track change
        } else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
          if (message != null) {
            activity.setTrackTitle(message);
          }
        }
      }
    }    
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast14393 activity;

    public PlaylistManagerReceiver(Podcast14393 activity) {
      this.activity = activity;
    }

    // Hands the new playlist to the audio service, keeping its current track if it plays
    // the same playlist
    private void syncAudioPlaylist(Podcast14393 activity, Playlist localPlaylist) {
      // Hands localPlaylist to the service after copying across the service's current track and
      // player state, and returns early without handing anything over when the service holds a
      // different playlist. For the same playlist in another object, the old current index is kept
      // if it still points at the service's current item; otherwise that item is searched by
      // equality, then by uri. For example, if the service's index 3 no longer matches and its
      // item now sits at 5 in the new list, index 5 becomes current.
      if ((activity.audioService != null) && (localPlaylist != null)) {
        Playlist audioPlaylist = activity.audioService.getPlaylist();
        if (audioPlaylist != null) {
          Playlist.checkState();
          // From onReceive, activity.playlist already is localPlaylist, so this asks whether the
          // service holds this very object; if it does, only the player state is copied.
          if (!audioPlaylist.equals(activity.playlist)) {
            if (!audioPlaylist.isSamePlaylist(localPlaylist)) {
              return;
            }
            int position = audioPlaylist.getCurrentIndex();
            if (position == -1 ||
                    !AudioItem.isSameAs(
                            audioPlaylist.getItem(position),
                            activity.audioService.getCurrentItem())) {
              AudioItem serviceItem = activity.audioService.getCurrentItem();
              if (serviceItem != null) {
                position = localPlaylist.indexOf(serviceItem);
                if (position == -1) {
                  position = localPlaylist.indexOfUri(serviceItem.getUri());
                }
              } else {
                position = -1;
              }
            }
            if (localPlaylist.isValidIndex(position)) {
              localPlaylist.setCurrentIndex(position);
            }
          }
          localPlaylist.setPlayerState(activity.audioService.getState());
        }
        activity.audioService.setPlaylist(localPlaylist);
        activity.audioService.refresh();
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // mustSync is computed before the field is replaced, from the old playlist: true when the
        // service has no playlist or holds the same playlist as the old one. The new playlist
        // takes the saved repeat mode and the shuffle mode read from the old playlist, is synced,
        // shown and saved, and is pushed to the service again when mustSync held.
        boolean mustSync = (activity.audioService != null) &&
                           ((activity.audioService.getPlaylist() == null) ||
                            (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
        RepeatMode repeatMode = RepeatMode.saved(context);
        ShuffleMode shuffleMode = activity.getShuffleMode();
        Playlist playlist = Podcast14393_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          activity.playlist = playlist;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setShuffleMode(shuffleMode);
          syncAudioPlaylist(activity, activity.playlist);
          ListView audioList = activity.getListView();
          activity.refreshList(audioList);
          activity.savePlaylist();
          if (mustSync) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
          }
          activity.invalidateOptionsMenu();
        }
      } else if ("com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // No saved playlist could be loaded, so it is built by expansion instead.
        activity.expandPlaylist();
      } else if ("com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // Same steps as for PLAYLIST_LOADED without the save, which the expand request already
        // asked for; the spinner is hidden even when no playlist came back.
        boolean mustSync = (activity.audioService != null) &&
                           ((activity.audioService.getPlaylist() == null) ||
                            (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
        RepeatMode repeatMode = RepeatMode.saved(context);
        ShuffleMode shuffleMode = activity.getShuffleMode();
        Playlist playlist = Podcast14393_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          activity.playlist = playlist;
          activity.playlist.setRepeatMode(repeatMode);
          activity.playlist.setShuffleMode(shuffleMode);
          syncAudioPlaylist(activity, activity.playlist);
          ListView audioList = activity.getListView();
          activity.refreshList(audioList);
          if (mustSync) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
          }
          activity.invalidateOptionsMenu();
        }
        activity.hideRefreshing();
      } else if ("com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
        // Nothing to do when the playlist is saved
      } else if ("com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is turned back into the enum, and only ERROR_EXPANDING has a visible
        // effect, hiding the spinner. A name not in PlaylistStatus makes valueOf throw
        // IllegalArgumentException.
        String statusName = intent.getStringExtra("com.ralvedex.maha.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              activity.hideRefreshing();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast14393 activity;

    public SetRingtoneReceiver(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.ralvedex.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ralvedex.maha.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Takes the bound audio service, then redraws the list and the menu.
   */
  static class AudioServiceConnection implements ServiceConnection {
    private final Podcast14393 activity;

    AudioServiceConnection(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is cast to LocalBinder, so the service runs in this process. The list is
      // refreshed so a pending playback check can run, and the menu is rebuilt so the
      // go-to-current-track item can appear.
      activity.audioService = (AudioService) ((LocalBinder) service).getService();
      activity.audioServiceBound = true;
      activity.audioServiceBinding = false;
      activity.refreshList(activity.getListView());
      activity.invalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Called when the service goes away unexpectedly, not on unbindService.
      activity.audioService = null;
      activity.audioServiceBound = false;
    }
  }

  /**
   * Takes the bound cache service, switches it to this podcast's cache file and gives it to the
   * rows.
   */
  static class AudioCacheConnection implements ServiceConnection {
    private final Podcast14393 activity;

    AudioCacheConnection(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // switchCache selects this podcast's cache file before the adapter starts asking the service
      // about rows.
      activity.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
      activity.audioCacheBound = true;
      activity.audioCacheBinding = false;
      activity.audioCacheService.switchCache("Podcast14393_cache.dat");
      PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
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
   * Redraws the list.
   */
  static class UiRefreshRunnable implements Runnable {
    private final Podcast14393 activity;

    UiRefreshRunnable(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Shows the track info that a task read in the track info dialog; on a failure, says so.
   */
  static class TrackLoadCallback implements LoadTrackTask.Callback {
    final Podcast14393 activity;
    final AudioItem item;

    TrackLoadCallback(Podcast14393 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onTrackInfo(String title, String album, String artist, String year, String shoutcast,
            String description) {
      // The fields and the showing flag are set before showDialog because onPrepareDialog reads
      // them when the dialog is shown; the loader is removed so it is built afresh next time, and
      // trackInfoItem is cleared so a later save no longer records a pending load.
      activity.trackInfoTitle = title;
      activity.trackInfoAlbum = album;
      activity.trackInfoArtist = artist;
      activity.trackInfoYear = year;
      activity.trackInfoShoutcast = shoutcast;
      activity.trackInfoDescription = description;
      activity.showingTrackInfo = true;
      activity.loadTask = null;
      activity.trackInfoItem = null;
      activity.removeDialog(TRACK_INFO_LOADER);
      activity.showDialog(TRACK_INFO_DIALOG);
    }

    @Override
    public void onTrackInfoFailed() {
      // The error runnable is run directly here, removing the loader dialog and showing a toast
      // naming the track.
      activity.loadTask = null;
      activity.trackInfoItem = null;
      new ShowTrackErrorRunnable(activity, item).run();
    }
  }

  /**
   * The same for a live stream's station details.
   */
  static class TrackSourceCallback extends TrackLoadCallback {
    TrackSourceCallback(Podcast14393 activity, AudioItem item) {
      super(activity, item);
    }
  }

  /**
   * The track could not be read: the progress dialog goes and a toast names the track.
   */
  static class ShowTrackErrorRunnable implements Runnable {
    private final Podcast14393 activity;
    private final AudioItem item;

    ShowTrackErrorRunnable(Podcast14393 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void run() {
      // The track's title fills the error_message string.
      activity.removeDialog(TRACK_INFO_LOADER);
      Toast.makeText(activity, activity.getString(R.string.error_message, item.getTitle()),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * No track was pending: the progress dialog goes and a toast says so.
   */
  static class ShowNoTrackRunnable implements Runnable {
    private final Podcast14393 activity;

    ShowNoTrackRunnable(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      activity.removeDialog(TRACK_INFO_LOADER);
      Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Scrolls the track info back to where it was before the screen was rebuilt.
   */
  static class ScrollToEndRunnable implements Runnable {
    private final Podcast14393 activity;
    private final ScrollView scroller;

    ScrollToEndRunnable(Podcast14393 activity, ScrollView scroller) {
      this.activity = activity;
      this.scroller = scroller;
    }

    @Override
    public void run() {
      // After OK or cancel trackInfoScrollY is 0, so a newly opened dialog starts at the top.
      scroller.scrollTo(0, activity.trackInfoScrollY);
    }
  }

  /**
   * Closes the track info dialog.
   */
  static class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Podcast14393 activity;

    TrackInfoOkListener(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // The dialog is removed, not just dismissed, so the next show builds a new view through
      // onCreateDialog.
      activity.showingTrackInfo = false;
      activity.trackInfoScrollY = 0;
      activity.removeDialog(TRACK_INFO_DIALOG);
    }
  }

  /**
   * The same when the dialog is cancelled.
   */
  static class TrackInfoCancelListener extends TrackInfoOkListener
          implements DialogInterface.OnCancelListener {
    TrackInfoCancelListener(Podcast14393 activity) {
      super(activity);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // onClick does not use the button value, so a cancel has the same effect as OK.
      onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
  }

  /**
   * Cancelling the progress dialog stops reading the track info.
   */
  static class ProgressCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast14393 activity;

    ProgressCancelListener(Podcast14393 activity) {
      this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      // cancel(true) may interrupt the running task; clearing trackInfoItem also keeps
      // onSaveInstanceState from recording a pending load.
      if (activity.loadTask != null) {
        activity.loadTask.cancel(true);
      }
      activity.loadTask = null;
      activity.trackInfoItem = null;
    }
  }
}
