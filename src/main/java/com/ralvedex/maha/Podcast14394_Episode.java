/*
 * Episode screen for one item of this podcast's current playlist: it shows the item's title, date,
 * description and artist, plays or pauses it through a bound audio service, and downloads, cancels
 * or deletes its cached copy through a bound cache service. onStart loads the playlist, binds both
 * services and registers three broadcast receivers; onStop saves the cache, unbinds and
 * unregisters, and clears the service fields, so code must handle them being null. The nested
 * receivers and service connections call back into the package-private methods here. The shown
 * item is found through currentTrack in playlist, and menu entries are shown or hidden from the
 * cache status of its URI.
 */
package com.ralvedex.maha;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast14394_Episode extends SherlockActivity {

  /**
   * Name of the history file handed to the ShareActionProvider in onCreateOptionsMenu.
   */
  static final String SHARE_HISTORY_FILENAME = "share_history.xml";
  /**
   * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
   */
  private boolean shareEnabled = false;

  private static ActionBarHelper actionBarHelper = new ActionBarHelper();

  /**
   * Used by AudioCacheServiceReceiver to post the delayed status reset after a delete.
   */
  final Handler handler = new Handler();
  /**
   * Menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so every
   * visibility update null-checks them.
   */
  private MenuItem goToTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * When false, onPrepareOptionsMenu hides the download, cancel and delete items and the context
   * menu omits both download entries.
   */
  private static boolean downloadAllowed = true;

  private ImageView backgroundImage;
  private TextView statusView;

  /**
   * Looked up lazily and cleared in onStop, so the next start looks the view up again.
   */
  SeekBar seekBar;
  /**
   * Timer whose callback writes the player's position into the current time text;
   * showProgressTimer starts it and pauseProgressTimer stops it.
   */
  private ListUpdater progressTimer = new ListUpdater(new ProgressTimerCallback(this));
  TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Posted on the seek bar by updatePlaybackUi while the shown track plays; it reposts itself each
   * second.
   */
  Runnable progressRunnable = new ProgressUpdateRunnable(this);
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * The byte argument is ignored by the listener constructors.
   */
  private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
  private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);

  /**
   * Shared with the receivers; filled from Podcast14394_PlaylistManager in onStart and replaced in
   * onNewIntent.
   */
  Playlist playlist;
  /**
   * Non-null only from the connection's onServiceConnected until onStop or a disconnect.
   */
  AudioService audioService;
  /**
   * Non-null only from the cache connection's onServiceConnected until onStop or a disconnect;
   * callers fall back to intents or skip work while it is null.
   */
  AudioCacheService audioCacheService;

  /**
   * Bound is set by the connection, binding when bindService is called; onStart binds only when
   * both are false, which prevents a second bind while one is pending.
   */
  boolean cacheBound;
  private boolean cacheBinding;

  boolean audioBound;
  private boolean audioBinding;

  boolean connectionFlag;

  /**
   * Action-bar title index; starts at -1 so onCreate looks it up, and a negative result makes the
   * title the app name.
   */
  int pendingTrackIndex = -1;
  /**
   * Index in playlist of the shown item, -1 when none; getCurrentUri then returns an empty string,
   * and the value is saved under "Track".
   */
  int currentTrack = -1;

  /**
   * Overwritten in onStart from the preferences; used by the play button and the Play context
   * entry.
   */
  PlayMode playMode = PlayMode.STREAM;

  /**
   * Shared with the receivers, which look it up lazily and show or hide it.
   */
  ProgressBar downloadProgress;

  private ServiceConnection audioConnection = new AudioServiceConnection(this);
  private ServiceConnection cacheConnection = new CacheServiceConnection(this);
  private Podcast14394_Episode$AudioServiceReceiver audioServiceReceiver;
  private Podcast14394_Episode$FileDownloaderReceiver fileDownloaderReceiver;
  private Podcast14394_Episode$AudioCacheServiceReceiver cacheReceiver;

  /**
   * Returns the cached seek bar, looking it up on first use; null when the layout has no seekbar
   * view.
   */
  final SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Example: cache reports DOWNLOADED, result DOWNLOADED; cache reports NONE or is unbound, result
   * defaultStatus.
   */
  final CacheStatus stateOrDefault(String uri, CacheStatus defaultStatus) {
    CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
    return (status == CacheStatus.NONE) ? defaultStatus : status;
  }

  /**
   * Makes trackIndex the shown item and fills the views from it, then syncs status, stored
   * position, duration, menus and, when bound, the play controls with the audio service's state.
   * Without a playlist or an item at the index, nothing changes, not even currentTrack. It starts
   * no playback.
   */
  void playTrack(int trackIndex) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        // Set before anything else so getCurrentUri and the menu updates further down refer to the
        // new item.
        currentTrack = trackIndex;
        String title = item.getTitle();
        String description = item.getDescription();

        String date = "";
        if (item.getDate() != null && item.getDate().length() > 0) {
          Date parsed = DateParser.parse(item.getDate());
          Date currentDate = new Date();
          if (parsed != null) {
            // A parsable date is shown relative to now at minute resolution with abbreviated units
            // and month; an unparsable one is shown as the raw string.
            date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            date = item.getDate();
          }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null) {
          // Shown 1-based: currentTrack 0 in a 12-item playlist passes 1 and 12 to the x_of_y
          // string.
          String trackCount = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
          if (trackView != null) {
            trackView.setText(trackCount);
            trackView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackView != null) {
            trackView.setVisibility(View.GONE);
          }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (dateView != null) {
            dateView.setText(date);
            dateView.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateView != null) {
            dateView.setVisibility(View.GONE);
          }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
          if (description != null) {
            descriptionView.setText(description);
          } else {
            descriptionView.setText(getString(R.string.no_description));
          }
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        final TextView artistView = (TextView) findViewById(R.id.artist_text);
        // A null artist counts as empty, which hides the heading, divider line and text together.
        String artistName = item.getArtist() != null ? item.getArtist() : "";
        if (artistName.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(artistName);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        // Status and stored position come from the cache service; both calls do nothing while it
        // is unbound, and the cache connection repeats them on connect.
        updateStatusFor(item.getUri());
        updateProgressFor(item.getUri());

        if (item.getDuration() > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
          if (getSeekBar() != null) {
            // The item's duration is in seconds and the seek bar works in milliseconds: 90 seconds
            // gives a max of 90000.
            seekBar.setMax(item.getDuration() * 1000);
          }
        }

        updateGotoMenuItem();
        updateMenuItems();

        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver against the service's current
        // state, so a screen opened during playback matches the player.
        if (audioService != null) {
          updatePlayPauseButtons(audioService.isPlaying());

          PlayerState playerState = audioService.getState();
          if (playerState == PlayerState.Playing) {
            updatePlaybackUi();
            showProgressTimer();
            showState(stateOrDefault(getCurrentUri(), CacheStatus.PLAYING));
          } else if (playerState == PlayerState.Paused) {
            pauseProgressTimer();
            showState(CacheStatus.PAUSED);
          } else if (playerState == PlayerState.Stopped) {
            resetSeekBar();
            showProgressTimer();
            showState(stateOrDefault(getCurrentUri(), CacheStatus.STOPPED));
          } else if (playerState == PlayerState.Preparing) {
            showProgressTimer();
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(this.currentTrack);
              if (currentItem != null && currentItem.isRemote() &&
                      (audioCacheService == null || !audioCacheService.isCached(currentItem.getUri()))) {
                setStatusText(getString(R.string.buffering));
              }
            }
          }
        }
      }
    }
  }

  /**
   * startService always runs, so the command is delivered even when already bound; binding happens
   * only when neither bound nor binding, otherwise the UI is refreshed at once because no
   * onServiceConnected will follow.
   */
  void startAndBindService(Intent audioIntent) {
    startService(audioIntent);
    if (!audioBound && !audioBinding) {
      audioBinding = true;
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updatePlaybackUi();
    }
  }

  /**
   * Context menus are rebuilt on each long press; checking the id first keeps an entry from being
   * added twice.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
    if (menu.findItem(itemId) == null) {
      menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }
  }

  /**
   * Context-menu item ids, dispatched in onContextItemSelected.
   */
  static final int MENU_DOWNLOAD_AND_PLAY = 11;
  static final int MENU_DOWNLOAD_ITEM = 12;
  static final int MENU_CANCEL_DOWNLOAD_ITEM = 13;
  static final int MENU_STREAM_ITEM = 14;
  static final int MENU_PLAY_ITEM = 15;
  static final int MENU_PAUSE_ITEM = 16;
  static final int MENU_STOP_ITEM = 17;
  static final int MENU_REWIND_ITEM = 18;
  static final int MENU_DELETE_ITEM = 19;

  /**
   * STOPPED and READY clear the status text; every other state shows its label.
   */
  void showState(CacheStatus status) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
      if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
        statusView.setText(status.getLabel(this));
      } else {
        statusView.setText("");
      }
    }
  }

  /**
   * Plays the shown track in the given mode. Local and asset items go straight to the audio
   * service. A remote, available item plays from the cache when cached, streams when mode is
   * STREAM, and otherwise starts a download when canDownload allows it, with toasts for missing
   * storage or a failed start. An invalid index does nothing, and a remote item still needs the
   * bound cache service.
   */
  private void startPlayback(PlayMode mode) {
    if (playlist != null && playlist.isValidIndex(currentTrack)) {
      if (audioService != null) {
        // The bound service gets this playlist and is told to play when ready before the PLAY
        // intent reaches it.
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setPlayWhenReady(true);
      }
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null) {
        if (!item.isLocal() && !item.isAsset()) {
          if (!item.isUnavailable() && item.isRemote()) {
            if (audioCacheService != null) {
              if (audioCacheService.isCached(item.getUri())) {
                Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
                audioIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                // Starts from the seek bar's position, 0 when there is no bar, and stores that
                // position for the URI.
                int seekPosition = getSeekProgress();
                audioIntent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPosition);
                audioCacheService.setItemSize(item.getUri(), seekPosition);
                // A cached item normally shows PLAYING, but STREAMING when the service is already
                // streaming this same track.
                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                  showState(CacheStatus.STREAMING);
                } else {
                  showState(CacheStatus.PLAYING);
                }
                startAndBindService(audioIntent);
              } else if (mode == PlayMode.STREAM) {
                Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
                audioIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekProgress();
                audioIntent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPosition);
                audioCacheService.setItemSize(item.getUri(), seekPosition);
                // A stream normally shows STREAMING, but PLAYING when the service is already
                // playing this track from a local file.
                if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
                  showState(CacheStatus.PLAYING);
                } else {
                  showState(CacheStatus.STREAMING);
                }
                startAndBindService(audioIntent);
              } else if (canDownload(item.getUri())) {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                  if (StorageChecker.isExternalStorageAvailable()) {
                    audioCacheService.setItemSize(item.getUri(), getSeekProgress());
                    // Same downloadAudio arguments as the download-and-play context entry; a false
                    // return means the download did not start.
                    if (!audioCacheService.downloadAudio(uri, false, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            } else {
              // Remote items depend on the cache service, so while it is unbound the user gets a
              // toast instead of playback.
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          // Local items play directly without going through the cache
          Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
          audioIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
          audioIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekProgress();
          audioIntent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPosition);
          if (audioCacheService != null) {
            audioCacheService.setItemSize(item.getUri(), seekPosition);
          }
          // Local items show PLAYING at once; the cache status of their URI is not consulted.
          showState(CacheStatus.PLAYING);
          startAndBindService(audioIntent);
        }
      }
    }
  }

  /**
   * Shows either the play or the pause button and sets a tap on the button area to match: while
   * playing it pauses, otherwise it plays.
   */
  void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
   * or PLAYING; for example NONE or CANCELLED allows a download, and an unbound service gives
   * false.
   */
  private boolean canDownload(String uri) {
    boolean canDownload = false;
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(uri);
      canDownload = (status != CacheStatus.QUEUED
              && status != CacheStatus.DOWNLOADING
              && status != CacheStatus.DOWNLOADED
              && status != CacheStatus.PLAYING);
    }
    return canDownload;
  }

  /**
   * Compares only the playlists, not the track index; isCurrentTrackActive also requires the
   * service's track to be currentTrack.
   */
  private boolean isCurrentTrackPlaying() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * True for QUEUED or DOWNLOADING; false when the cache service is unbound.
   */
  private boolean isQueuedOrDownloading(String uri) {
    boolean downloading = false;
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(uri);
      downloading = (status == CacheStatus.QUEUED
              || status == CacheStatus.DOWNLOADING);
    }
    return downloading;
  }

  /**
   * A null or empty name never matches, so it cannot match the empty string getCurrentUri returns
   * when nothing is shown.
   */
  final boolean isCurrentTrack(String fileName) {
    //noinspection SimplifiableIfStatement
    if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True only with a bound service holding this playlist and playing at index currentTrack;
   * callers rely on it to know audioService is non-null.
   */
  private boolean isCurrentTrackActive() {
    if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.getTrackIndex() == currentTrack) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Records PAUSED in the cache for the current URI before sending PAUSE, and only when the
   * service is on this very track.
   */
  final void pausePlayback() {
    boolean active = isCurrentTrackActive();

    if (audioService != null && playlist != null && active)
    {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
      }
      Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(audioIntent);
    }
  }

  final void setStatusText(String statusText) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
      statusView.setText(statusText);
    }
  }

  /**
   * Milliseconds from the seek bar, or 0 when the layout has none.
   */
  private int getSeekProgress() {
    return (getSeekBar() != null) ? seekBar.getProgress() : 0;
  }

  /**
   * Empty string when there is no playlist or no item at currentTrack, for example while
   * currentTrack is -1.
   */
  final String getCurrentUri() {
    AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
    return (item != null) ? item.getUri() : "";
  }

  /**
   * Does nothing while the cache service is unbound, leaving the previous status text.
   */
  final void updateStatusFor(String uri) {
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(uri);
      showState(status);
    }
  }

  /**
   * Restores the stored position when it is above 0; 0 or less leaves the seek bar and time text
   * as they are.
   */
  final void updateProgressFor(String uri) {
    if (audioCacheService != null) {
      int position = audioCacheService.getItemCode(uri);
      if (position > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        }
      }
    }
  }

  // Choose the correct value for visibility of the "Go to current track" menu item
  final void updateGotoMenuItem() {
    if (goToTrackItem != null) {
      boolean currentVisible = goToTrackItem.isVisible();
      // Visible only with a bound service, a shown track, the service holding this playlist and
      // the playlist's current index differing from the shown track, so the user can jump to the
      // playing track.
      boolean menuShowTrack = (this.audioService != null && currentTrack != -1) &&
              (isCurrentTrackPlaying() &&
                      (!(playlist != null && playlist.getCurrentIndex() == currentTrack)));

      // The menu is invalidated only on an actual change, not on every call.
      if (currentVisible != menuShowTrack) {
        goToTrackItem.setVisible(menuShowTrack);
        invalidateOptionsMenu();
      }
    }
  }

  private void setTotalTimeText(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Updates the visibility of menu items already created: download for a remote, uncached item
   * that canDownload allows, cancel only while DOWNLOADING, delete while cached. Without a cache
   * service or playlist all three are hidden. invalidateOptionsMenu runs once, and only if a
   * visibility changed.
   */
  final void updateMenuItems() {
    boolean requireInvalidate = false;
    if (audioCacheService != null && playlist != null) {
      String uri = getCurrentUri();
      AudioItem currentItem = playlist.getItem(currentTrack);
      // Local flag: the item is remote and not yet cached; it shadows the canDownload method,
      // which the lines below still call.
      boolean canDownload = (currentItem != null && currentItem.isRemote() &&
              !audioCacheService.isCached(uri));

      if (downloadItem != null) {
        boolean downloadVisible = downloadItem.isVisible();
        boolean show = canDownload && this.canDownload(uri);
        if (downloadVisible != show) {
          downloadItem.setVisible(show);
          requireInvalidate = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean downloadVisible = cancelDownloadItem.isVisible();
        boolean downloading = canDownload && (audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING);
        boolean show = downloading;
        if (downloadVisible != show) {
          cancelDownloadItem.setVisible(show);
          requireInvalidate = true;
        }
      }
      if (deleteItem != null) {
        boolean deleteVisible = deleteItem.isVisible();

        String downloadUri = getCurrentUri();
        boolean cached = audioCacheService.isCached(downloadUri);
        boolean show = cached;
        if (deleteVisible != show) {
          deleteItem.setVisible(show);
          requireInvalidate = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        requireInvalidate = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        requireInvalidate = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        requireInvalidate = true;
      }
    }
    if (requireInvalidate) {
      invalidateOptionsMenu();
    }
  }

  final void setCurrentTimeText(String position) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(position);
    }
  }

  final void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    // Same "0:00" text the other resets use.
    setCurrentTimeText("0:00");
  }

  /**
   * Syncs the seek bar with the audio service and does nothing without a seek bar or bound
   * service. If the service is unprepared or on another track, the bar shows the cache's stored
   * position for the shown item, or 0. If it is on this track, max, position and total time come
   * from the service, and progressRunnable starts while playing. The seek listener and play/pause
   * buttons are set either way.
   */
  final void updatePlaybackUi() {
    // Looked up anew on each call instead of reusing the cached field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean active = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
              audioService.getTrackIndex() == currentTrack);
      if (!audioService.isPrepared() || !active) {
        AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
        if (audioCacheService != null && item != null) {
          int position = audioCacheService.getItemCode(item.getUri());
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMillis(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      } else if (active) {
        // Max comes from the service in milliseconds, replacing the value playTrack derived from
        // the item's duration.
        seekBar.setMax(audioService.getDuration());

        int seekPosition = audioService.getPosition();
        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTimeText(TimeFormatter.formatMillis(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // First tick after one second; ProgressUpdateRunnable then reposts itself while the
          // track plays.
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

      // The pause button shows only when the service is playing this very track.
      updatePlayPauseButtons(audioService.isPlaying() && active);
    }
  }

  final void pauseProgressTimer() {
    if (progressTimer != null) {
      progressTimer.stop();
    }
  }

  final void showProgressTimer() {
    // Does nothing until currentTimeView has been looked up by setCurrentTimeText, since the view
    // is not fetched here.
    if (progressTimer != null && currentTimeView != null) {
      progressTimer.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets up the layout, the play and pause buttons with their context menus, the action bar title
   * and the background, then reads the saved track index.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_episode_podcast14394);

    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      try {
        // A color that fails to parse leaves the layout's own text color.
        statusText.setTextColor(ColorParser.parseColor("#bebebe"));
      } catch (IllegalArgumentException e) {
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // pendingTrackIndex starts at -1, so the lookup runs on each creation; a result of 0 or more
    // picks the action bar title.
    if (pendingTrackIndex == -1) {
      pendingTrackIndex = ActionBarHelper.findTitleIndex(this, "com.ralvedex.maha.Podcast14394");
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, true, actionBarHelper.getTitle(this, "list"));
      if (pendingTrackIndex >= 0) {
        ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, pendingTrackIndex));
      } else {
        ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
      }
    }

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast14394_background_image);
    }
    final View backgroundFrosting = findViewById(R.id.background_frosting);
    if (backgroundFrosting != null) {
      backgroundFrosting.setBackgroundColor(0x7f333333);
    }

    if (savedInstanceState != null) {
      // Saved by onSaveInstanceState under "Track"; getInt gives 0 if the key is missing, and
      // onStart shows this track.
      currentTrack = savedInstanceState.getInt("Track");

      if (playlist != null && currentTrack != -1) {
        playTrack(currentTrack);
      }
    }

    if (playlist != null && currentTrack == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast14394_PlaylistManager.getCurrentPlaylist();
        playTrack(trackIndex);
      }
    }

    ActivityHooks.onCreate(this);

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog id 0 is built by DialogFactory; other ids go to the default handling.
      case 0:
        dialog = DialogFactory.create(this);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
  }

  /**
   * Keeps references to the goto, download, cancel and delete items so later state changes can
   * toggle them without rebuilding the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

    goToTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILENAME);

          // Example: title "Ep 5", artist "Ann", album "Show", no date gives "Ep 5 (Ann, Show) "
          // followed by the item's URI; with only a date, the formatted date alone goes in the
          // parentheses. An unparsable date is left out, and without a playlist the activity title
          // is shared.
          String shareLink = "";
          String showName = getTitle().toString();
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(this.currentTrack);
            if (currentItem != null) {
              String trackTitle = currentItem.getTitle();
              String trackArtist = currentItem.getArtist();
              String show = currentItem.getAlbum();
              String trackDate = currentItem.getDate();
              boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
              boolean hasShow = (show != null && show.length() > 0);
              boolean hasDate = (trackDate != null && trackDate.length() > 0);
              if (hasArtist || hasShow || hasDate) {
                trackTitle = trackTitle + " (";
                if (hasArtist) {
                  trackTitle = trackTitle + trackArtist;
                  if (hasShow) {
                    trackTitle = trackTitle + ", " + show;
                  }
                  if (hasDate) {
                    Date date = DateParser.parse(trackDate);
                    if (date != null) {
                      trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                } else if (hasShow) {
                  trackTitle = trackTitle + show;
                  if (hasDate) {
                    Date date = DateParser.parse(trackDate);
                    if (date != null) {
                      trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                } else if (hasDate) {
                  Date date = DateParser.parse(trackDate);
                  if (date != null) {
                    trackTitle = trackTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                trackTitle = trackTitle + ")";
              }
              shareLink = trackTitle + " ";

              shareLink = shareLink + currentItem.getUri();
            }
          } else {
            shareLink = showName;
          }

          Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          // The text is wrapped in the listening_to string before it is shared.
          shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareLink));

          shareActionProvider.setShareIntent(shareIntent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    ActionBarHelper.addMenuItems(menuInflater, menu, true);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    // Download and delete use the bound cache service when present, else send an intent to
    // AudioCacheService so they still work while it is unbound.
    switch (item.getItemId()) {
      case R.id.preferences:
        Intent preferences = new Intent(this, PodcastPreferences.class);
        startActivity(preferences);
        break;
      case R.id.stop:
        // STOP is sent only when the service holds this playlist.
        if (this.isCurrentTrackPlaying()) {
          Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioIntent);
        }
        break;
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.downloadAudio(getCurrentUri(), false, false);
        } else {
          Intent downloadIntent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          // -1 means the playlist has no current track, reported by a toast.
          if (currentIndex != -1) {
            playTrack(currentIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.rewind:
        if (this.isCurrentTrackPlaying()) {
          // isCurrentTrackPlaying implies a bound service. The stored position is reset for the
          // playlist's current item, and the bar is reset only if this screen shows the active
          // track.
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setItemSize(currentItem.getUri(), 0);
            }
          }
          if (getSeekBar() != null && this.isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteItem(getCurrentUri());
        } else {
          Intent deleteIntent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
          startService(deleteIntent);
        }
        break;
      default:
        if (!ActionBarHelper.handleMenuItem(this, item)) {
          handled = super.onOptionsItemSelected(item);
        }
        break;
    }
    return handled;
  }

  /**
   * Recomputes goto, download, cancel and delete visibility each time the menu is prepared. Goto
   * needs the service on this playlist and a current index other than -1 that differs from the
   * shown track. Download entries also need downloadAllowed, and here cancel covers QUEUED as well
   * as DOWNLOADING.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (goToTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIdx = playlist.getCurrentIndex();
        goToTrackItem.setVisible((currentTrackPlaying && (currentIdx != -1 && currentIdx != currentTrack)));
      } else {
        goToTrackItem.setVisible(false);
      }
    }
    if (Podcast14394_Episode.downloadAllowed && audioCacheService != null && playlist != null) {
      String uri = getCurrentUri();
      AudioItem currentItem = playlist.getItem(currentTrack);
      boolean canDownload = (currentItem != null && currentItem.isRemote() &&
              !audioCacheService.isCached(uri));
      if (downloadItem != null) {
        downloadItem.setVisible(canDownload && canDownload(uri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Builds the context menu for the play controls from the current state, and only with both a
   * cache service and a playlist. A remote, uncached item gets download, cancel, stream, pause and
   * stop entries as its status allows; any other item gets play, pause or stop from the player
   * state. Rewind is added when the bar is past 0, delete when the file is cached.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu,
                                  View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {
      AudioItem currentItem = playlist.getItem(currentTrack);
      if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
        if (Podcast14394_Episode.downloadAllowed && canDownload(getCurrentUri())) {
          addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItemIfAbsent(menu, MENU_DOWNLOAD_ITEM, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD_ITEM, R.string.audio_context_menu_cancel_download);
        }

        // Offer "Stream" only while the current URI is not already streaming, downloading, downloaded, playing or paused
        String currentUri = getCurrentUri();
        CacheStatus status;
        boolean canStream = (audioCacheService != null) && ((status = audioCacheService.getStatus(currentUri)) != CacheStatus.STREAMING)
                && (status != CacheStatus.DOWNLOADING)
                && (status != CacheStatus.DOWNLOADED)
                && (status != CacheStatus.PLAYING)
                && (status != CacheStatus.PAUSED);
        if (canStream) {
          addMenuItemIfAbsent(menu, MENU_STREAM_ITEM, R.string.audio_context_menu_stream);
        }

        // isCurrentTrackActive is true only with a bound service, so audioService is non-null when
        // isPlaying is reached.
        if (isCurrentTrackActive() && audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfAbsent(menu, MENU_STOP_ITEM, R.string.audio_context_menu_stop);
        }
      } else if (audioService != null) {
        // Play is offered unless this track is playing now, pause only while it is, and stop while
        // it is playing or paused.
        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, MENU_PLAY_ITEM, R.string.audio_context_menu_play);
        }
        if (!(!isCurrentTrackActive() || !audioService.isPlaying())) {
          addMenuItemIfAbsent(menu, MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);
        }
        if (!(!isCurrentTrackActive() || (!audioService.isPlaying() &&
                !audioService.isPaused()))) {
          addMenuItemIfAbsent(menu, MENU_STOP_ITEM, R.string.audio_context_menu_stop);
        }
      } else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
        addMenuItemIfAbsent(menu, MENU_PLAY_ITEM, R.string.audio_context_menu_play);
      }

      // Reads the field directly, so rewind is not offered before the seek bar has been looked up.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfAbsent(menu, MENU_REWIND_ITEM, R.string.audio_context_menu_rewind);
      }

      if (audioCacheService.isCached(getCurrentUri())) {
        addMenuItemIfAbsent(menu, MENU_DELETE_ITEM, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * MENU_PLAY_ITEM plays in the preferred playMode, while MENU_STREAM_ITEM forces streaming; the
   * download, cancel and delete entries use the bound cache service when present.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case MENU_DOWNLOAD_AND_PLAY:
        if (audioCacheService != null) {
          audioCacheService.downloadAudio(getCurrentUri(), false, true);
        } else {
          Intent downloadIntent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
          // Differs from MENU_DOWNLOAD_ITEM only in AUTOPLAY true and in the last downloadAudio
          // argument above.
          downloadIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
          startService(downloadIntent);
        }
        break;
      case MENU_DOWNLOAD_ITEM:
        if (audioCacheService != null) {
          audioCacheService.downloadAudio(getCurrentUri(), false, false);
        } else {
          Intent downloadIntent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      case MENU_CANCEL_DOWNLOAD_ITEM:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        break;
      case MENU_STREAM_ITEM:
        startPlayback(PlayMode.STREAM);
        break;
      case MENU_PLAY_ITEM:
        startPlayback(playMode);
        break;
      case MENU_PAUSE_ITEM:
        if (this.isCurrentTrackActive()) {
          pausePlayback();
        }
        break;
      case MENU_STOP_ITEM:
        if (this.isCurrentTrackPlaying()) {
          Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioIntent);
        }
        break;
      case MENU_REWIND_ITEM:
        if (this.isCurrentTrackPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setItemSize(currentItem.getUri(), 0);
            }
          }
          if (getSeekBar() != null && this.isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        break;
      case MENU_DELETE_ITEM:
        if (audioCacheService != null) {
          audioCacheService.deleteItem(getCurrentUri());
        } else {
          Intent deleteIntent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
          startService(deleteIntent);
        }
        break;
      default:
        handled = super.onContextItemSelected(item);
        break;
    }
    return handled;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Lets onCreate restore the shown track after the activity is recreated.
    outState.putInt("Track", currentTrack);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  protected void onPause() {
    ActivityHooks.onPause(this);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityHooks.onResume(this);
  }

  /**
   * Loads the playlist and shows the track, reads the play mode, binds the audio and cache
   * services, registers the three receivers and syncs the playback UI. Binding is asynchronous, so
   * the service-dependent parts of playTrack do nothing here and run again from the connections.
   */
  @Override
  protected void onStart() {
    super.onStart();
    ActivityHooks.onStart(this);

    if (playlist == null) {
      // A playlist set by onNewIntent is kept; only a missing one is fetched.
      playlist = Podcast14394_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      if (currentTrack != -1) {
        playTrack(currentTrack);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          // Without a TRACK_INDEX extra nothing is shown until a track is chosen.
          if (trackIndex != -1) {
            playTrack(trackIndex);
          }
        }
      }
    }

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioBound && !audioBinding) {
      audioBinding = true;
      Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.START", null, getApplicationContext(), AudioService.class);
      // The bind intent uses the START action with player type 2; the flag set above stops a
      // second bind until the connection clears it.
      audioIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Setup the broadcast receiver
      IntentFilter filter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
      filter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
      filter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
      filter.addAction("com.ralvedex.maha.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Podcast14394_Episode$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new Podcast14394_Episode$FileDownloaderReceiver(this);
      if (fileDownloaderReceiver != null) {
        registerReceiver(fileDownloaderReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
      filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new Podcast14394_Episode$AudioCacheServiceReceiver(this);
      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, filter);
      }
    }

    // audioService is normally still null at this point, so this does nothing;
    // AudioServiceConnection calls it again on connect.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The timer is started again from playTrack once the audio service reconnects after onStart.
    pauseProgressTimer();

    if (audioCacheService != null) {
      // Saves this podcast's cache file; while unbound the same save is requested through an
      // intent.
      audioCacheService.saveCache("Podcast14394_cache.dat");
    } else {
      Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.ralvedex.maha.extra.FILENAME", "Podcast14394_cache.dat");
      startService(intent);
    }

    // Unbinds what is bound or still binding. The service references are cleared so code running
    // after onStop does not use a released binding.
    if (audioBound || audioBinding) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
      audioService = null;
    }

    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Cleared so the next start looks up the status view and seek bar again.
    statusView = null;
    seekBar = null;

    ActivityHooks.onStop(this);
  }

  @Override
  protected void onDestroy() {
    // Releases the background image's drawables after the hook and the framework teardown.
    ActivityHooks.onDestroy(this);
    super.onDestroy();
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  public void onBackPressed() {
    ActivityHooks.onBackPressed(this);
    // The hook runs first, then the screen always closes.
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Takes the playlist manager's current playlist when one exists, then shows TRACK_INDEX;
    // without that extra the shown track stays.
    if (intent != null) {
      setIntent(intent);

      Playlist playlist = Podcast14394_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.playlist = playlist;
      }

      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        playTrack(trackIndex);
      }
    }
  }

  /**
   * Takes the bound audio service and shows the episode and its seek bar with its state.
   */
  static class AudioServiceConnection implements ServiceConnection {
    private final Podcast14394_Episode episode;

    AudioServiceConnection(Podcast14394_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      episode.audioService = (AudioService) ((LocalBinder) service).getService();
      episode.audioBound = true;
      // Clearing binding lets onStart and onStop tell a finished bind from a pending one.
      episode.audioBinding = false;
      // Redraws the shown track now that the service's state can be read; with currentTrack -1
      // this may change nothing.
      episode.playTrack(episode.currentTrack);
      episode.updatePlaybackUi();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      episode.audioService = null;
      episode.audioBound = false;
    }
  }

  /**
   * Takes the bound cache service, switches it to this podcast's cache file and shows the
   * episode's download state and saved position.
   */
  static class CacheServiceConnection implements ServiceConnection {
    private final Podcast14394_Episode episode;

    CacheServiceConnection(Podcast14394_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      episode.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
      episode.cacheBound = true;
      episode.cacheBinding = false;
      // Switches the service to this podcast's cache file before any status lookups, so the calls
      // below read this podcast's entries.
      episode.audioCacheService.switchCache("Podcast14394_cache.dat");
      episode.updateStatusFor(episode.getCurrentUri());
      episode.updateProgressFor(episode.getCurrentUri());
      episode.updateMenuItems();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      episode.audioCacheService = null;
      episode.cacheBound = false;
    }
  }

  /**
   * Plays the episode in the preferred play mode.
   */
  static class PlayClickListener implements View.OnClickListener {
    private final Podcast14394_Episode episode;

    PlayClickListener(Podcast14394_Episode episode, byte unused) {
      this.episode = episode;
    }

    @Override
    public void onClick(View view) {
      episode.startPlayback(episode.playMode);
    }
  }

  /**
   * Pauses the episode.
   */
  static class PauseClickListener implements View.OnClickListener {
    private final Podcast14394_Episode episode;

    PauseClickListener(Podcast14394_Episode episode, byte unused) {
      this.episode = episode;
    }

    @Override
    public void onClick(View view) {
      episode.pausePlayback();
    }
  }

  /**
   * Seeking: the time follows the thumb; on release the player seeks when it plays this episode,
   * and the position is saved for it.
   */
  static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    private final Podcast14394_Episode episode;

    SeekBarChangeListener(Podcast14394_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      if (fromUser) {
        // Only user drags update the text here; code that calls setProgress sets the text itself.
        episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
      // The player seeks only when it is on this track; the position is stored for the URI either
      // way.
      if (episode.isCurrentTrackActive()) {
        episode.audioService.seekTo(bar.getProgress());
      }
      if (episode.audioCacheService != null) {
        episode.audioCacheService.setItemSize(episode.getCurrentUri(), bar.getProgress());
      }
    }
  }

  /**
   * Moves the seek bar and time with the playing episode, once a second while it plays.
   */
  static class ProgressUpdateRunnable implements Runnable {
    private final Podcast14394_Episode episode;

    ProgressUpdateRunnable(Podcast14394_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void run() {
      SeekBar bar = episode.seekBar;
      // Stops rescheduling once the track stops playing, another track becomes active, or onStop
      // has cleared the bar.
      if (bar != null && episode.isCurrentTrackActive() && episode.audioService.isPlaying()) {
        int position = episode.audioService.getPosition();
        bar.setProgress(position);
        episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
        // Removing pending callbacks first keeps at most one tick of this runnable queued on the
        // bar.
        bar.removeCallbacks(this);
        bar.postDelayed(this, 1000L);
      }
    }
  }

  /**
   * Keeps the time text on the player's position while the timer runs.
   */
  static class ProgressTimerCallback implements ListUpdater.Callback {
    private final Podcast14394_Episode episode;

    ProgressTimerCallback(Podcast14394_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onUpdate() {
      // Updates the text only while the service is playing this very track.
      if (episode.isCurrentTrackActive() && episode.audioService.isPlaying()) {
        episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
      }
    }
  }
}
