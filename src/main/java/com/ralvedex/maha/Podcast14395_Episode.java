/*
 * Shows one episode of a playlist and controls its playback and download. onStart binds a local
 * audio player service and a download cache service and registers three receivers that call back
 * into the package-private helpers here. onStop saves the cache file, unbinds both services and
 * unregisters the receivers, so the service fields are null while the activity is stopped.
 * currentTrack indexes the playlist and drives getCurrentUri, which every cache lookup and
 * broadcast match uses. showTrack fills the views for that index, startPlayback chooses how to
 * play it, and syncPlaybackUi keeps the seek bar on the player.
 */
package com.ralvedex.maha;

import android.app.Dialog;
import android.content.ComponentName;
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

public class Podcast14395_Episode extends SherlockActivity {

    /**
     * Static, so every instance shares it. While it is false, the context menu omits the download
     * entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadEnabled = true;

    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * Set by AudioCacheServiceConnection and cleared in onStop or on disconnect. Callers check it
     * for null, and download, delete and save send intents to the service instead when it is
     * unbound.
     */
    AudioCacheService audioCache;

    boolean serviceFlag;

    Playlist playlist;

    AudioService audioService;

    /**
     * Together with audioServiceBinding, keeps onStart and startAudioService from binding twice.
     * Binding is set before bindService and cleared when the connection arrives, and onStop
     * unbinds if either flag is set.
     */
    boolean audioServiceBound;

    private boolean audioServiceBinding;

    private Podcast14395_Episode$AudioServiceReceiver audioServiceReceiver;

    /**
     * Set in onCreateOptionsMenu; it is null until the menu exists, and updateGotoMenuItem does
     * nothing in that case.
     */
    private MenuItem gotoCurrentMenuItem;

    private Podcast14395_Episode$FileDownloaderReceiver fileDownloaderReceiver;

    private Podcast14395_Episode$AudioCacheServiceReceiver cacheReceiver;

    /**
     * Looked up lazily by the two download receivers, which both show and hide it.
     */
    ProgressBar downloadProgress;

    SeekBar seekBar;

    TextView currentTimeText;

    private TextView totalTimeText;

    private TextView statusText;

    boolean cacheServiceBound;

    private boolean cacheServiceBinding;

    private ImageView backgroundImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * -1 means the title index has not been looked up yet. onCreate fills it, and a negative
     * result makes the title fall back to the app name.
     */
    int iconResId = -1;

    /**
     * Kept from onCreateOptionsMenu, like the cancel and delete items below. All three are null
     * until the menu is first created, and the visibility updaters test for that.
     */
    private MenuItem downloadMenuItem;

    private MenuItem cancelDownloadMenuItem;

    private MenuItem deleteMenuItem;

    /**
     * Index into playlist of the episode on screen, with -1 for none. It is saved under "Track" in
     * onSaveInstanceState.
     */
    int currentTrack = -1;

    private boolean shareEnabled = false;

    /**
     * onStart replaces this default with the preference value. The play button and the Play entry
     * of the context menu both use it.
     */
    PlayMode playbackMode = PlayMode.STREAM; // Default

    // Handler for delayed execution of runnable
    final Handler handler = new Handler();

    private PlayClickListener playClickListener = new PlayClickListener(this);
    
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
    
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
    
    /**
     * Runs ProgressIndicatorCallback through ListUpdater; showProgressIndicator starts it and
     * hideProgressIndicator stops it.
     */
    private ListUpdater progressIndicator = new ListUpdater(new ProgressIndicatorCallback(this));
    
    /**
     * syncPlaybackUi posts this on the seek bar one second later while the player is playing, and
     * it calls syncPlaybackUi back. That gives a once-a-second refresh that ends when playback
     * stops or onStop clears the seek bar.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Looks the seek bar up lazily. onStop clears the field, so the view is found again after a
     * restart.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A file the cache knows keeps its status: a DOWNLOADED file gives DOWNLOADED. A status of
     * NONE, or an unbound cache, gives the default.
     */
    final CacheStatus statusOrDefault(final String uri, final CacheStatus defaultStatus) {
        CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
        return status == CacheStatus.NONE ? defaultStatus : status;
    }

    /**
     * Makes the index current and fills every view from its item. It then sets the status, the
     * stored position, the duration and the menu, and, when the audio service is bound, controls
     * matching the player's state. An index with no item changes nothing, currentTrack included.
     */
    void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                currentTrack = track;
                String title = item.getTitle();
                String description = item.getDescription();

                String pubDate = "";
                if (item.getDate() != null && item.getDate().length() > 0) {
                    // A date DateParser cannot read is shown as the raw string. A parsed date
                    // becomes abbreviated text relative to now, at minute resolution.
                    Date uncleansedPubDate = DateParser.parse(item.getDate());
                    Date now = new Date();
                    pubDate = uncleansedPubDate != null ? (DateUtils.getRelativeTimeSpanString(uncleansedPubDate.getTime(),
                                                                                               now.getTime(),
                                                                                               DateUtils.MINUTE_IN_MILLIS,
                                                                                               DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString() :
                                                        item.getDate();
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // Shown 1-based: index 0 in a 12-item playlist gives x_of_y with 1 and 12.
                    String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(pubDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                String artist = item.getArtist() != null ? item.getArtist() : "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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

                // Status and stored position come from the cache service, so while it is unbound
                // these two calls leave the views as they were.
                updateStatusFor(item.getUri());
                updateProgress(item.getUri());
                // The item's duration is in seconds and the seek bar works in milliseconds, so 300
                // s gives a max of 300000. A zero duration leaves the previous max and total text
                // in place.
                if (item.getDuration() > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                updateGotoMenuItem();
                updateMenuItems();

                if (audioService != null) {
                    updateControlButtons(audioService.isPlaying());

                    // The same per-state handling as the STATE_CHANGED branch of
                    // AudioServiceReceiver, applied here so a newly shown track reflects the
                    // player at once.
                    PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing) {
                        syncPlaybackUi();
                        showProgressIndicator();
                        updateStatusText(statusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        hideProgressIndicator();
                        updateStatusText(CacheStatus.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetProgress();
                        showProgressIndicator();
                        updateStatusText(statusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        showProgressIndicator();
                        if (playlist != null) {
                            AudioItem extra = playlist.getItem(currentTrack);
                            if (extra != null) {
                                if (extra.isRemote()) {
                                    if (audioCache == null || !audioCache.isCached(extra.getUri())) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starting the service keeps it running apart from any binding. It binds with the same intent
     * only if no bind is done or pending. When already bound, the UI is synced right away;
     * otherwise AudioServiceConnection syncs it on connect.
     */
    void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    private static void addMenuItem(final ContextMenu menu, final int id, final int stringId) {
        // Add the menu item only if it doesn't already exist.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    void updateStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show empty text, so an idle track has no status line; every other
            // status shows its own label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the current track. Local and asset items play directly. A remote item
     * plays from the cache if it is downloaded, streams in STREAM mode, or else starts a download
     * when its status allows. Each play path sends the seek bar position as SEEK_TO and sets the
     * status text before startAudioService. A missing playlist does nothing.
     */
    void startPlayback(PlayMode playbackMode) {
        if (playlist != null) {
            // Make sure the current track is valid.
            if (!playlist.isValidIndex(currentTrack)) {
                // An index outside the playlist returns without any feedback.
                return;
            }

            // Hand the playlist to the service.
            if (audioService != null) {
                // This happens before any PLAY intent is sent, and only when the service is
                // already bound.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setPlayWhenReady(true);
            }

            AudioItem current = playlist.getItem(currentTrack);
            if (current != null) {
                if (current.isLocal() || current.isAsset()) {
                    Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY",
                                               null,
                                               getApplicationContext(),
                                               AudioService.class);
                    intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);

                    // Start from the current seek bar position.
                    int seekTo = getProgressPosition();
                    intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekTo);
                    if (audioCache != null) {
                        // The seek position is also passed to the cache service under the item's
                        // URI.
                        audioCache.setItemSize(current.getUri(), seekTo);
                    }

                    updateStatusText(CacheStatus.PLAYING);

                    startAudioService(intent);

                } else if (!current.isUnavailable() && current.isRemote()) {
                    if (audioCache != null) {
                        if (audioCache.isCached(current.getUri())) {
                            // A downloaded file is always played from the cache.
                            Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioService.class);
                            intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                            int seekTo = getProgressPosition();
                            intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekTo);
                            audioCache.setItemSize(current.getUri(), seekTo);

                            // When the service already holds this track, its own mode picks
                            // between STREAMING and PLAYING; otherwise PLAYING is shown.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri())) {
                                if (audioService.isStreaming()) {
                                    updateStatusText(CacheStatus.STREAMING);
                                } else {
                                    updateStatusText(CacheStatus.PLAYING);
                                }
                            } else {
                                updateStatusText(CacheStatus.PLAYING);
                            }

                            startAudioService(intent);
                        } else if (playbackMode == PlayMode.STREAM) {
                            // Stream.
                            Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioService.class);
                            intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                            int seekTo = getProgressPosition();
                            intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekTo);
                            audioCache.setItemSize(current.getUri(), seekTo);

                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri())) {
                                if (audioService.isPlayingLocal()) {
                                    updateStatusText(CacheStatus.PLAYING);
                                } else {
                                    updateStatusText(CacheStatus.STREAMING);
                                }
                            } else {
                                updateStatusText(CacheStatus.STREAMING);
                            }
                            startAudioService(intent);
                        } else if (isDownloadable(current.getUri())) {
                            // Download.
                            String fromUri = current.getUri();

                            // Reached only outside STREAM mode, for an uncached remote file whose
                            // status is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. A file in
                            // one of those states gets no action here.
                            if (fromUri != null && fromUri.length() > 0) {
                                if (StorageChecker.isExternalStorageAvailable()) {

                                    // Remember the current position for this file.
                                    audioCache.setItemSize(current.getUri(), getProgressPosition());

                                    // Uses the same arguments as the Download-and-play context
                                    // entry, whose intent fallback sets AUTOPLAY true. A false
                                    // return means the download did not start and gives a toast.
                                    if (!audioCache.downloadAudio(fromUri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Looks the three views up once and keeps them. A click on the buttons area goes to pause
     * while playing and to play otherwise, so tapping it toggles.
     */
    void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache and a status other than QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. An unbound cache gives false, which hides the download entries.
     */
    private boolean isDownloadable(final String uri) {
        boolean downloadable = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if (status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING) {
                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * True whenever the service holds this activity's playlist, whatever track it is on and
     * whether or not it plays. isCurrentTrackActive adds the track index test.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Both QUEUED and DOWNLOADING count, so Cancel is offered before the transfer begins.
     */
    private boolean isQueued(final String uri) {
        boolean queued = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if (status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING) {
                queued = true;
            }
        }
        return queued;
    }
    
    private boolean isCurrentTrackActive() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
    			&& audioService.getTrackIndex() == currentTrack;
    }

    /**
     * The same match the receivers make inline: non-null, non-empty and equal to getCurrentUri.
     */
    final boolean isCurrentTrack(final String fromUri) {
        return fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentUri());
    }

    /**
     * Pauses only when the service is on this playlist and on the shown track, storing PAUSED in
     * the cache before sending PAUSE. A pause while another track plays does nothing.
     */
    final void pausePlayback() {
        boolean currentTrackPlaying = (audioService != null && playlist != null &&
                                       playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                       (audioService.getTrackIndex() == currentTrack));
        if (currentTrackPlaying) {
            // Notify cache about paused status.
            if (audioCache != null) {
                audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }

            // Pause.
            Intent intent = new Intent("com.ralvedex.maha.audio.action.PAUSE",
                                       null,
                                       getApplicationContext(),
                                       AudioService.class);
            startService(intent);
        }
    }

    final void showStatus(final String status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns the seek bar's progress, which showTrack and syncPlaybackUi keep in milliseconds, or
     * 0 when there is no seek bar.
     */
    private int getProgressPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Leaves the text unchanged while the cache service is unbound.
     */
    final void updateStatusFor(final String fromUri) {
        if (audioCache != null) {
            updateStatusText(audioCache.getStatus(fromUri));
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at
     * currentTrack.
     */
    final String getCurrentUri() {
        String fromUri = "";
        if (playlist != null) {
            AudioItem current = playlist.getItem(currentTrack);
            if (current != null) {
                fromUri = current.getUri();
            }
        }
        return fromUri;
    }

    final void updateProgress(final String fromUri) {
        if (audioCache != null) {
            // Only a positive value moves the seek bar, so 0 or a negative value leaves the shown
            // position as it was.
            int itemCode = audioCache.getItemCode(fromUri);

            if (itemCode > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(itemCode);
                    setCurrentTimeText(TimeFormatter.formatMillis(itemCode));
                }
            }
        }
    }

    /**
     * Shows "go to current" only when the service holds this playlist and the playlist's current
     * index differs from the shown track. invalidateOptionsMenu runs only on a real change, which
     * limits menu rebuilds.
     */
    final void updateGotoMenuItem() {
        if (gotoCurrentMenuItem != null) {
            boolean currentVisible = gotoCurrentMenuItem.isVisible();
            boolean newVisible = (audioService != null) &&
                                 (currentTrack != -1) &&
                                 isCurrentTrackPlaying() &&
                                 !((playlist != null) && (playlist.getCurrentIndex() == currentTrack));
            if (currentVisible != newVisible) {
                gotoCurrentMenuItem.setVisible(newVisible);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Recomputes the visibility of download, cancel and delete, and rebuilds the menu only when
     * one of them changed. Download needs an uncached remote item with a downloadable status,
     * cancel needs DOWNLOADING, and delete needs a cached file. With no cache or no playlist, all
     * three are hidden.
     */
    final void updateMenuItems() {
        boolean menuChanged = false;
        boolean enabled = false;
        if (audioCache != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem current = playlist.getItem(currentTrack);
            enabled = (current != null && current.isRemote() && !audioCache.isCached(fromUri));
            if (downloadMenuItem != null) {
                boolean newVisible = enabled && isDownloadable(fromUri);
                boolean currentVisible = downloadMenuItem.isVisible();
                if (currentVisible != newVisible) {
                    downloadMenuItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean newVisible = enabled && (audioCache != null) && (audioCache.getStatus(fromUri) == CacheStatus.DOWNLOADING);
                boolean currentVisible = cancelDownloadMenuItem.isVisible();
                if (currentVisible != newVisible) {
                    cancelDownloadMenuItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean newVisible = audioCache.isCached(getCurrentUri());
                boolean currentVisible = deleteMenuItem.isVisible();
                if (currentVisible != newVisible) {
                    deleteMenuItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadMenuItem != null &&
            		downloadMenuItem.isVisible()) {
            	downloadMenuItem.setVisible(false);
            	menuChanged = true;
            }
            if (cancelDownloadMenuItem != null &&
                    cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
            	menuChanged = true;            	
            }
            if (deleteMenuItem != null &&
                    deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
            	menuChanged = true;            	
            }
        }

        if (menuChanged) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTimeText(final String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Sets the time text to 0:00 even when there is no seek bar.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing unless there is both a seek bar and a bound audio service. When the player is
     * prepared on this track, the seek bar follows the player. Otherwise it shows the cache's
     * value for the track, or 0. The seek bar is always looked up again here, and the listener and
     * buttons are reset each time.
     */
    final void syncPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isTrackActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                      (audioService.getTrackIndex() == currentTrack));
            if (audioService.isPrepared() && isTrackActive) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Each call adds one post. ProgressUpdater removes any pending copies before
                    // calling back, so repeated calls don't stack up refreshes.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // The player is elsewhere or not prepared, so the value the cache holds for this
                // track is shown through getItemCode, or 0 when there is none.
                AudioItem current = null;
                if (playlist != null) {
                    current = playlist.getItem(currentTrack);
                }
                if (audioCache != null && current != null) {
                    int itemCode = audioCache.getItemCode(current.getUri());
                    if (itemCode > 0) {
                        seekBar.setProgress(itemCode);
                        setCurrentTimeText(TimeFormatter.formatMillis(itemCode));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is attached on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

            // Show the pause button while this track is playing, the play button otherwise.
            updateControlButtons(audioService.isPlaying() && isTrackActive);
        }
    }

    final void hideProgressIndicator() {
        if (progressIndicator != null) {
            progressIndicator.stop();
        }
    }

    final void showProgressIndicator() {
        // Needs the time view to have been found already. Until setCurrentTimeText has run once,
        // the field is null and the indicator does not start.
        if (progressIndicator != null && currentTimeText != null) {
            progressIndicator.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);

        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // These ids match the ones added in onCreateContextMenu; unknown ids go to the superclass.
        switch (item.getItemId()) {
        case 11:    // Download and play
            // With a bound cache the call is direct; otherwise a DOWNLOAD intent with the same URI
            // and AUTOPLAY true starts the cache service.
            if (audioCache != null) {
                audioCache.downloadAudio(getCurrentUri(), false, true);
            } else {
                Intent intent = new Intent(
                        "com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
                startService(intent);
            }
            return true;
        case 12:    // Download
            if (audioCache != null) {
                audioCache.downloadAudio(getCurrentUri(), false, false);
            } else {
                Intent intent = new Intent(
                        "com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case 13:    // Cancel download
            // Cancel has no intent fallback, so the entry does nothing while the cache service is
            // unbound.
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            return true;
        case 14:    // Stream
            startPlayback(PlayMode.STREAM);
            return true;
        case 15:    // Play
            startPlayback(playbackMode);
            return true;
        case 16:    // Pause
            if (isCurrentTrackActive()) {
                pausePlayback();
            }
            return true;
        case 17:    // Stop
            // Stop is sent whenever the service holds this playlist, even if it is on another
            // track of it.
            if (isCurrentTrackPlaying()) {
                Intent intent = new Intent("com.ralvedex.maha.audio.action.STOP",
                                           null,
                                           getApplicationContext(),
                                           AudioService.class);
                startService(intent);
            }
            return true;
        case 18:    // Rewind
            if (isCurrentTrackPlaying()) {
                // Seeks the service to 0 and resets the stored value for the playlist's current
                // item, which may differ from the shown track. The seek bar resets only when the
                // shown track is the active one.
                audioService.seekTo(0);
                // Reset the saved position in the cache.
                if (audioCache != null && playlist != null) {
                    AudioItem extra = playlist.getCurrentItem();
                    if (extra != null) {
                        audioCache.setItemSize(extra.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        case 19:    // Delete
            if (audioCache != null) {
                audioCache.deleteItem(getCurrentUri());
            } else {
                Intent intent = new Intent(
                        "com.ralvedex.maha.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            return true;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_episode_podcast14395);

        // A colour parse failure is ignored, which keeps the layout's colour.
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
            try {
                status.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) {
            }
        }

        // Hook up the play and pause buttons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registered for context menus, so a long press opens the menu built by
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (iconResId == -1) {
            // Looked up once per instance; a negative result makes the title fall back to app_name
            // below.
            iconResId = ActionBarHelper.findTitleIndex(this, "com.ralvedex.maha.Podcast14395");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, actionBarHelper.getTitle(this, "list"));
            if (iconResId >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, iconResId));
            } else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage,
                                         getResources(),
                                         R.drawable.podcast14395_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // showTrack runs here only if the playlist is already set; otherwise onStart shows the
        // restored index.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14395_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        ActivityHooks.onCreate(this);

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the entries from cache and player state each time the menu opens. Entries need
        // both a bound cache and a playlist, so with either missing only the header appears.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                AudioItem current = playlist.getItem(currentTrack);

                // Remote file that is not downloaded yet: offer download, cancel and stream
                // as fits its cache status.
                if (current != null && current.isRemote() && !audioCache.isCached(getCurrentUri())) {
                    if (downloadEnabled) {
                        if (isDownloadable(getCurrentUri())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }

                    if (isQueued(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String fromUri = getCurrentUri();
                    boolean showStream = false;
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(fromUri);
                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused; a QUEUED file still offers it.
                        if (status != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED) {
                            showStream = true;
                        }
                    }
                    if (showStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackActive returns false without a service, so the isPlaying and
                    // isPaused calls run only with a bound service that holds this track.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Show "Play" if not playing, "Pause" if playing.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Rewind is offered whenever the seek bar is past zero. The action itself then
                // acts only when the service holds this playlist.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (audioCache.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Cache references to the menu items.
        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        // These references let updateMenuItems and updateGotoMenuItem toggle the items without
        // inflating the menu again.
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // Set up the share intent.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    String fileHint = "share_history.xml";
                    shareProvider.setShareHistoryFileName(fileHint);

                    String payload = "";
                    String activityTitle = getTitle().toString();
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(currentTrack);
                        if (current != null) {
                            String title = current.getTitle();
                            String artist = current.getArtist();
                            String album = current.getAlbum();
                            String pubDate = current.getDate();
                            boolean hasArtist = (artist != null && (artist.length() > 0));
                            boolean hasAlbum = (album != null && (album.length() > 0));
                            boolean hasPubDate = (pubDate != null && (pubDate.length() > 0));
                            // Builds "title (artist, album, date) uri" and drops the missing
                            // parts. With only an album and a date it gives "title (album, date)
                            // uri"; with only a date it gives "title (date) uri".
                            if (hasArtist || hasAlbum || hasPubDate) {
                                title += " (";
                                if (hasArtist) {
                                    title += artist;
                                    if (hasAlbum) {
                                        title += ", " + album;
                                    }
                                    if (hasPubDate) {
                                        Date uncleansedPubDate = DateParser.parse(pubDate);
                                        if (uncleansedPubDate != null) {
                                            title += ", " +
                                                DateUtils.formatDateTime(this,
                                                                         uncleansedPubDate.getTime(),
                                                                         DateUtils.FORMAT_ABBREV_ALL |
                                                                         DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    title += album;
                                    if (hasPubDate) {
                                        Date uncleansedPubDate = DateParser.parse(pubDate);
                                        if (uncleansedPubDate != null) {
                                            title += ", " +
                                                DateUtils.formatDateTime(this,
                                                                         uncleansedPubDate.getTime(),
                                                                         DateUtils.FORMAT_ABBREV_ALL |
                                                                         DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                if (hasPubDate && !hasArtist && !hasAlbum) {
                                    Date uncleansedPubDate = DateParser.parse(pubDate);
                                    if (uncleansedPubDate != null) {
                                        title += DateUtils.formatDateTime(this,
                                                                          uncleansedPubDate.getTime(),
                                                                          DateUtils.FORMAT_ABBREV_ALL |
                                                                          DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                title += ")";
                            }

                            title += " ";
                            title += current.getUri();
                            payload = title;
                        }
                    } else {
                        // With no playlist the activity title is shared instead; an index with no
                        // item leaves the payload empty.
                        payload = activityTitle;
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra (android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, payload));
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        // Release the background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Takes the manager's current playlist when there is one and keeps the old playlist
        // otherwise, then shows the new index. An intent without TRACK_INDEX keeps the shown
        // track.
        if (intent != null) {
            // Use the data of the new intent for the current track.
            setIntent(intent);

            Playlist livePlaylist = Podcast14395_PlaylistManager.getCurrentPlaylist();
            if (livePlaylist != null) {
                playlist = livePlaylist;
            }

            int filteredTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (filteredTrack != -1) {
                showTrack(filteredTrack);
            }
        }
    }

    // Handle touches on the action bar, for example, when the "Up" button is
    // touched.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            // As in the context menu, Stop is sent whenever the service holds this playlist,
            // whatever track it is on.
            if (isCurrentTrackPlaying()) {
                Intent intent = new Intent("com.ralvedex.maha.audio.action.STOP",
                                           null,
                                           getApplicationContext(),
                                           AudioService.class);
                startService(intent);
            }
            handled = true;
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
        case R.id.download:
            // Same direct call or DOWNLOAD intent as the plain Download context entry, with
            // AUTOPLAY false.
            if (audioCache != null) {
                audioCache.downloadAudio(getCurrentUri(), false, false);
            } else {
                Intent intent = new Intent(
                        "com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                startService(intent);
            }
            handled = true;
            break;
        case R.id.cancel_download:
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                // The screen jumps to the playlist's current index; -1 means there is none and
                // gives a toast.
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    showTrack(index);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.rewind:
            if (isCurrentTrackPlaying()) {
                audioService.seekTo(0);
                // Reset the saved position in the cache.
                if (audioCache != null && playlist != null) {
                    AudioItem extra = playlist.getCurrentItem();
                    if (extra != null) {
                        audioCache.setItemSize(extra.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            handled = true;
            break;
        case R.id.delete:
            if (audioCache != null) {
                audioCache.deleteItem(getCurrentUri());
            } else {
                Intent intent = new Intent(
                        "com.ralvedex.maha.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            handled = true;
            break;
        default:
            if (ActionBarHelper.handleMenuItem(this, item)) {
                handled = true;
            }
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
          break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu show and recomputes the same items. Here "go to current" tests the
        // playlist index only, and cancel uses isQueued, so QUEUED files also show it.
        if (gotoCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != currentTrack);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCache != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem current = playlist.getItem(currentTrack);
            boolean enabled = (current != null && current.isRemote() && !audioCache.isCached(fromUri));
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible((enabled && isDownloadable(fromUri)));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible((enabled && isQueued(fromUri)));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioCache.isCached(getCurrentUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this back with getInt.
        savedInstanceState.putInt("Track", currentTrack);
    }

    /**
     * The playlist and track are shown first, then both services are bound, the three receivers
     * are registered, and syncPlaybackUi runs last. Until the connections arrive the service
     * fields stay null; the connections then call showTrack, syncPlaybackUi and updateMenuItems
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        // A restarted instance keeps its playlist; only an instance without one loads the
        // manager's current playlist.
        if (playlist == null) {
            playlist = Podcast14395_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known track takes precedence over the launching intent's TRACK_INDEX.
            if (currentTrack != -1) {
                showTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding) {
            // Binds with a START intent that carries the same player type as the play requests.
            // Unlike startAudioService this only binds, and BIND_AUTO_CREATE creates the service
            // if needed.
            audioServiceBinding = true;
            Intent intent = new Intent("com.ralvedex.maha.audio.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioService.class);
            intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast14395_Episode$AudioServiceReceiver(this);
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
            fileDownloaderReceiver = new Podcast14395_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast14395_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the cache under this podcast's file name before unbinding. While the service is
        // unbound, a SAVE_CACHE intent asks it to save instead.
        if (audioCache != null) {
            audioCache.saveCache("Podcast14395_cache.dat");
        } else {
            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.SAVE_CACHE",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
            intent.putExtra("com.ralvedex.maha.extra.FILENAME", "Podcast14395_cache.dat");
            startService(intent);
        }

        // Unbinds even while a bind is still pending, so a late connection does not reach a
        // stopped activity. The flags reset so that onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCache = null;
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
        // The lazy getters find these views again after a restart. A null seek bar also stops
        // ProgressUpdater from syncing.
        statusText = null;
        seekBar = null;

        ActivityHooks.onStop(this);
    }

    /**
     * Takes the bound audio service and shows the episode with the player's state.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast14395_Episode episode;

        AudioServiceConnection(Podcast14395_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder, so the service object is used directly within this
            // process.
            episode.audioService = (AudioService) ((LocalBinder) service).getService();
            episode.audioServiceBound = true;
            // Clearing the pending flag tells startAudioService that later binds are unnecessary.
            episode.audioServiceBinding = false;
            // Refreshes the screen now that the player's state can be read.
            episode.showTrack(episode.currentTrack);
            episode.syncPlaybackUi();
            episode.updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioService = null;
            episode.audioServiceBound = false;
        }
    }

    /**
     * Takes the bound cache service, switches it to this podcast's cache file and shows the
     * episode's download state and saved position.
     */
    static class AudioCacheServiceConnection implements ServiceConnection {
        private final Podcast14395_Episode episode;

        AudioCacheServiceConnection(Podcast14395_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
            episode.cacheServiceBound = true;
            episode.cacheServiceBinding = false;
            // Switches the shared cache service to this podcast's file before any status is read,
            // so the lookups that follow use it.
            episode.audioCache.switchCache("Podcast14395_cache.dat");
            episode.updateMenuItems();
            episode.updateStatusFor(episode.getCurrentUri());
            episode.updateProgress(episode.getCurrentUri());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCache = null;
            episode.cacheServiceBound = false;
        }
    }

    /**
     * Plays the episode in the preferred play mode.
     */
    static class PlayClickListener implements View.OnClickListener {
        private final Podcast14395_Episode episode;

        PlayClickListener(Podcast14395_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            episode.startPlayback(episode.playbackMode);
        }
    }

    /**
     * Pauses the episode.
     */
    static class PauseClickListener implements View.OnClickListener {
        private final Podcast14395_Episode episode;

        PauseClickListener(Podcast14395_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    /**
     * Keeps the time text on the player's position while this episode plays.
     */
    static class ProgressIndicatorCallback implements ListUpdater.Callback {
        private final Podcast14395_Episode episode;

        ProgressIndicatorCallback(Podcast14395_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onUpdate() {
            // isCurrentTrackActive is false without a service, so the isPlaying and getPosition
            // calls run only while it is bound.
            if (episode.isCurrentTrackActive() && episode.audioService.isPlaying()) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
            }
        }
    }

    /**
     * Moves the seek bar and times with the player; syncPlaybackUi posts it again while playing.
     */
    static class ProgressUpdater implements Runnable {
        private final Podcast14395_Episode episode;

        ProgressUpdater(Podcast14395_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // Removes any other pending posts of itself before syncing, because every
            // syncPlaybackUi call while playing posts it again.
            if (episode.seekBar != null) {
                episode.seekBar.removeCallbacks(this);
                episode.syncPlaybackUi();
            }
        }
    }

    /**
     * Seeking: the time follows the thumb; on release the player seeks when it is on this
     * episode, otherwise the position is saved for it.
     */
    static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast14395_Episode episode;

        SeekBarChangeListener(Podcast14395_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only drags by the user update the time text; the code that calls setProgress
                // sets the text itself.
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // When this track is active, the player seeks directly. Otherwise the value is passed
            // to the cache service for the shown track's URI. With neither, the bar simply keeps
            // the new value, which startPlayback later sends as SEEK_TO.
            if (episode.isCurrentTrackActive()) {
                episode.audioService.seekTo(bar.getProgress());
            } else if (episode.audioCache != null) {
                episode.audioCache.setItemSize(episode.getCurrentUri(), bar.getProgress());
            }
        }
    }
}
