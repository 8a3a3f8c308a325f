/*
 * Shows one episode of a podcast playlist and controls its playback and download from that screen.
 * In onStart the activity takes the playlist from Podcast14398_PlaylistManager, shows the chosen
 * track, binds the audio and cache services and registers three broadcast receivers; onStop saves
 * the cache file, unbinds the services and unregisters the receivers. Buttons, options and context
 * menu send commands either directly to a bound service or as intents to AudioService and
 * AudioCacheService, and the services' broadcasts come back through the receivers into showStatus,
 * updateMenuItems, the seek bar and the play/pause buttons. Package-visible fields such as
 * trackIndex, playlist, audioService and audioCache are shared with those receivers and the nested
 * listener classes.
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

/**
 * Shows details for each episode of this channel
 */
public class Podcast14398_Episode extends SherlockActivity {
    /** MenuItem reference for quick access to this control. */
    private MenuItem goToTrackItem;

    boolean created;

    /** Playlist instance. */
    Playlist playlist;

    /** Reference to an AudioService instance. */
    AudioService audioService;

    /** True when audioService is bound. */
    boolean audioBound;

    /** The track index in the playlist to be played. */
    int trackIndex = -1;

    /** The audio cache service reference */
    AudioCacheService audioCache;

    /** True if cache service bound. */
    boolean cacheBound;

    /** True if cache service binding. */
    private boolean cacheBinding;

    /** True if audio service binding. */
    private boolean audioBinding;

    /** True if downloads allowed. */
    private static boolean downloadsEnabled = true;

    /** True if sharing is enabled. */
    private boolean shareEnabled = false;

    /** Play mode */
    PlayMode playMode = PlayMode.STREAM;

    /** Download menu item. */
    private MenuItem downloadItem;

    /** Cancel download menu item. */
    private MenuItem cancelDownloadItem;

    /**
     * Menu item for deleting the downloaded file; like the other menu fields it stays null until
     * onCreateOptionsMenu runs, and every use checks for that.
     */
    private MenuItem deleteItem;

    /** Quick access to the status text view. */
    private TextView statusText;

    /** Quick access to the time total text view. */
    private TextView totalTimeText;

    /** Quick access to the time current text view. */
    TextView currentTimeText;

    /** Quick access to the ProgressBar view. */
    ProgressBar downloadProgress;

    /**
     * Created with the activity and used by the cache receiver to post the delayed clear of the
     * deleted notice.
     */
    final Handler handler = new Handler();

    /** Quick access to the seek bar. */
    SeekBar seekBar;

    /**
     * Moves the seek bar once a second; syncSeekBar posts it on the bar and it reposts itself
     * while this track plays.
     */
    Runnable seekUpdater;

    /** Quick access to the background image. */
    private ImageView backgroundImage;

    /**
     * Looked up lazily; updatePlayPauseButtons shows one of the play and pause buttons and hides
     * the other.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Container of the play and pause buttons; updatePlayPauseButtons swaps its click listener
     * between play and pause, and it also opens the context menu.
     */
    private View buttonsView;

    /** Play and pause click listeners. */
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;

    /**
     * The same connection objects are used for every bind and unbind, so onStop unbinds exactly
     * what onStart or startAudioService bound.
     */
    private ServiceConnection audioConnection, cacheConnection;

    /**
     * Drives the blinking of the current time text through LoadingCallback while a track loads or
     * waits.
     */
    private ListUpdater loadingAnimator;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers one only
     * when the field is null, and onStop unregisters it and clears the field.
     */
    private Podcast14398_Episode$AudioServiceReceiver audioReceiver;
    private Podcast14398_Episode$FileDownloaderReceiver downloaderReceiver;
    private Podcast14398_Episode$AudioCacheServiceReceiver cacheReceiver;

    /**
     * -1 means the title index has not been looked up yet; onCreate looks it up, and a negative
     * result makes the action bar fall back to the app name.
     */
    int titleIndex = -1;
    private static ActionBarHelper actionBarHelper = new ActionBarHelper();

    /**
     * The listeners, connections, loading animator and seek updater hold this activity, so they
     * are built here and reused for the whole life of the instance.
     */
    public Podcast14398_Episode() {
        super();
        playClickListener = new PlayClickListener(this);
        pauseClickListener = new PauseClickListener(this);
        audioConnection = new AudioServiceConnection(this);
        cacheConnection = new AudioCacheServiceConnection(this);
        loadingAnimator = new ListUpdater(new LoadingCallback(this));
        seekUpdater = new SeekUpdateRunnable(this);
    }

    /**
     * Gets the seek bar.
     *
     * @return The seek bar.
     */
    final SeekBar getSeekBar() {
        // onStop clears this field, so the first call after a restart looks the view up again.
        if (seekBar == null) {
            // Note, the seek bar has to exist in the current layout
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public void onBackPressed() {
        // Notify the activity hooks
        ActivityHooks.onBackPressed(this);
        // The activity is finished after the hooks run rather than being left to the default back
        // handling.
        finish();
    }

    /**
     * Called when an item in a context menu is selected.
     *
     * @param   item    The item selected.
     * @return  True if handled here, false to allow processing down-line.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Items come from onCreateContextMenu with the MenuItems IDs; any other ID goes to the
        // superclass, whose result is returned.
        boolean result = true;

        switch (item.getItemId()) {
            case Podcast14398_Episode.MenuItems.ID_STREAM:
                // Stream ignores the preferred playMode and always uses PlayMode.STREAM.
                playTrack(PlayMode.STREAM);
                break;

            case Podcast14398_Episode.MenuItems.ID_PLAY:
                // Play uses the preferred mode that onStart loads from the preferences.
                playTrack(playMode);
                break;

            case Podcast14398_Episode.MenuItems.ID_PAUSE:
                // Pause is sent only when the service is on this track, and pausePlayback checks
                // the same condition again before acting.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case Podcast14398_Episode.MenuItems.ID_STOP:
                // Stop is sent as a service start with the STOP action whenever the service plays
                // this playlist, whatever track of it is playing.
                if (isPlaylistServiceActive()) {
                    Intent intent = new Intent(
                            "com.ralvedex.maha.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                break;

            case Podcast14398_Episode.MenuItems.ID_REWIND:
                if (isPlaylistServiceActive()) {
                    // The bound service is rewound directly, then the cache is handed position 0
                    // for the playlist's current item so the stored position matches the seek.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        // Force an update for the seek position
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCache.setItemSize(item2.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        // The visible bar is reset only when it shows the track being rewound; for
                        // another track of the same playlist it keeps that track's position.
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            case Podcast14398_Episode.MenuItems.ID_DOWNLOAD_AND_PLAY:
                // With the cache bound the download is started directly; otherwise
                // AudioCacheService is started with the uri and AUTOPLAY extras, so the request
                // still goes out when the cache is not bound.
                if (audioCache != null) {
                    // The last argument is true here and false for ID_DOWNLOAD, mirroring the
                    // AUTOPLAY extra of the intent branches.
                    audioCache.downloadAudio(getCurrentFile(), false, true);
                } else {
                    Intent intent = new Intent(
                            "com.ralvedex.maha.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;

            case Podcast14398_Episode.MenuItems.ID_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.downloadAudio(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent(
                            "com.ralvedex.maha.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case Podcast14398_Episode.MenuItems.ID_CANCEL_DOWNLOAD:
                // Cancel is only sent to a bound cache; with no binding the choice does nothing.
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;

            case Podcast14398_Episode.MenuItems.ID_DELETE:
                if (audioCache != null) {
                    // Delete uses the same bound-or-intent pattern; the cache receiver shows the
                    // deleted notice if a DELETED broadcast for this file comes back.
                    audioCache.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent(
                            "com.ralvedex.maha.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    /*
     * Responds to a new intent event
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent, so a later getIntent in onStart reads this
        // TRACK_INDEX instead of the one the activity was created with.
        if (intent != null) {
            setIntent(intent);

            // If playlist already saved, update it...
            final Playlist playlist2 = Podcast14398_PlaylistManager.getPlaylist();
            if (playlist2 != null) {
                playlist = playlist2;
            }

            // Get the desired track to play
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Called when an item in the options menu is selected.
     *
     * @param   item    The item selected.
     * @return  True if handled here, false to allow processing down-line.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options items use the menu resource IDs; an item not handled here goes first to
        // ActionBarHelper and only then to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistServiceActive()) {
                    Intent intent = new Intent(
                            "com.ralvedex.maha.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                break;

            case R.id.rewind:
                if (isPlaylistServiceActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        // Force an update for the seek position
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCache.setItemSize(item2.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            // Jumps to the playlist's current index; -1 means nothing is current, and a toast says
            // so instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.download:
                if (audioCache != null) {
                    audioCache.downloadAudio(getCurrentFile(), false, false);
                } else {
                    Intent intent = new Intent(
                            "com.ralvedex.maha.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentFile());
                } else {
                    Intent intent = new Intent(
                            "com.ralvedex.maha.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            case R.id.preferences:
               // Opens the preferences; playMode is reloaded from them on each onStart.
               startActivity(new Intent(this, PodcastPreferences.class));
                break;

            default:
                if (!ActionBarHelper.handleMenuItem(this, item)) {
                    result = super.onOptionsItemSelected(item);
                }
        }
        return result;
    }

    /**
     * Called then the activity is paused.
     */
    @Override
    protected void onPause() {
        // Notify the activity hooks
        ActivityHooks.onPause(this);
        super.onPause();
    }

    /**
     * Called to prepare the options menu for display.
     *
     * @param   menu    The menu.
     * @return  True if handled here, false to allow processing down-line.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        // Enable goto-current item if necessary...
        if (goToTrackItem != null) {
            // Go-to-track shows only when the bound service plays this same playlist and the
            // playlist's current index is a real track other than the one on screen.
            if (playlist != null && audioService != null) {
                final boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(visible && (currentIndex != -1 && currentIndex != trackIndex));
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // The download items need the static downloadsEnabled flag, a bound cache and a playlist;
        // if any of these is missing all three items are hidden.
        if (Podcast14398_Episode.downloadsEnabled && audioCache != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            // Only a remote item that is not cached can be downloaded or cancelled; e.g. a cached
            // remote item hides both and shows delete.
            final boolean canDownload = (item != null && item.isRemote() && !audioCache.isCached(currentFile));

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                // Cancel shows here for a queued or downloading file, while updateMenuItems checks
                // DOWNLOADING alone.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isCached(getCurrentFile()));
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

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Called to prepare a context menu for display.
     *
     * @param   menu    The menu.
     * @param   v       The view.
     * @param   info    Context menu info
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, v, info);

        if (menu != null) {
            // Items are added only when both the cache and the playlist are available; otherwise
            // the menu shows just its header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                // A null item, a non-remote item or a cached file gets the playback choices; only
                // an uncached remote item gets the download and stream choices.
                if (item == null || !item.isRemote() || audioCache.isCached(getCurrentFile())) {
                    // Local or cached item - offer playback options
                    if (audioService != null) {
                        // Play is offered unless this track is playing, pause only while it plays,
                        // and stop while it plays or is paused.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_PLAY, R.string.audio_context_menu_play);
                        }

                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_PAUSE, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_STOP, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // No audio service bound - then only playing should be posted
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            // Reached with no service bound: isPlayingCurrentTrack is false then,
                            // so the condition above is true without touching the service and play
                            // is offered.
                            addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_PLAY, R.string.audio_context_menu_play);
                        }
                    }
                } else {
                    // Streamable audio file/item
                    if (Podcast14398_Episode.downloadsEnabled && canDownload(getCurrentFile())) {
                        // Both download choices need downloads enabled and a status canDownload
                        // accepts, i.e. not queued, downloading, downloaded or playing.
                        addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    // Cancel is offered for a queued or downloading file, independently of the
                    // download choices above.
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    final String currentFile = getCurrentFile();
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(currentFile);
                        // Stream is offered only for a status outside these five, e.g. NONE or
                        // CANCELLED, so a file already streaming, downloading or playing is not
                        // offered again.
                        if (status != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED) {
                            addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_STREAM, R.string.audio_context_menu_stream);
                        }
                    }

                    // isPlayingCurrentTrack is false without a service, so the service calls on
                    // the right run only when one is bound.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind shows whenever the bar is past 0, even for a track the service is not
                // playing; the handler then acts only when the service plays this playlist.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any cached file in both branches above.
                if (audioCache.isCached(getCurrentFile())) {
                    addMenuItem(menu, Podcast14398_Episode.MenuItems.ID_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * findItem skips an ID that is already in the menu; items go into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleValue) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleValue);
        }
    }

    /**
     * Returns true if the audio service is active and currently playing this same playlist.
     *
     * @return  Returns true if playing this play-list now.
     */
    private boolean isPlaylistServiceActive() {
        // True when the service holds this playlist by isSamePlaylist; the track it plays may
        // differ from trackIndex.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns true if the audio service is currently playing this track.
     *
     * @return  Returns true if playing the current track.
     */
    private boolean isPlayingCurrentTrack() {
        // Adds a track check to isPlaylistServiceActive; false whenever the service or the
        // playlist is missing.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.getTrackIndex() == trackIndex);
    }

    /**
     * False with no cache; otherwise true for every status outside queued, downloading, downloaded
     * and playing, e.g. NONE, CANCELLED, ERROR, PAUSED or STREAMING.
     */
    private boolean canDownload(String uri) {
        boolean result = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if (status != CacheStatus.QUEUED &&
                    status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED &&
                    status != CacheStatus.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only for QUEUED or DOWNLOADING in a bound cache.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean result = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if (status == CacheStatus.QUEUED ||
                    status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Updates the download related menu items for the current track.
     */
    final void updateMenuItems() {
        // Called by the receivers on cache and downloader events; each item's current visibility
        // is compared with the wanted one, and the menu is invalidated only when one changed, so a
        // run of progress broadcasts with no change causes no menu rebuild.
        boolean change = false;

        if (audioCache != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean canDownload = (item != null && item.isRemote() && !audioCache.isCached(currentFile));

            if (downloadItem != null) {
                boolean present = downloadItem.isVisible();
                boolean visible = canDownload && canDownload(currentFile);
                if (present != visible) {
                    downloadItem.setVisible(visible);
                    change = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean present = cancelDownloadItem.isVisible();
                // Only DOWNLOADING shows cancel here, and the item must still be a remote file
                // that is not cached.
                boolean visible = canDownload && (audioCache != null && audioCache.getStatus(currentFile) == CacheStatus.DOWNLOADING);
                if (present != visible) {
                    cancelDownloadItem.setVisible(visible);
                    change = true;
                }
            }
            
            if (deleteItem != null) {
                boolean present = deleteItem.isVisible();
                // Delete follows the cache alone, whether or not the item is remote.
                boolean visible = audioCache.isCached(getCurrentFile());
                if (present != visible) {
                    deleteItem.setVisible(visible);
                    change = true;
                }
            }

        } else {
            // No audio cache or playlist - remove these download related items
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    change = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    change = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    change = true;
                }
            }
        }

        // Force options update if something changed
        if (change) {
            // invalidateOptionsMenu asks for the menu to be prepared again, and
            // onPrepareOptionsMenu then computes the same visibilities.
            invalidateOptionsMenu();
        }
    }


    /**
     * Resets the seek bar to position 0.
     */
    final void resetSeekBar() {
        // Looks the bar up again if onStop cleared it; the time text is reset even when the layout
        // has no bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Reset the seekbar
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Show that the current track had no time so far
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the audio service and binds it.
     *
     * @param   intent  The starting intent.
     */
    void startAudioService(Intent intent) {
        // The intent is both started, so the service carries out its action, and used to bind; a
        // bind is requested only when neither bound nor binding, and otherwise the seek bar is
        // synced right away, while a new binding syncs it from AudioServiceConnection.
        startService(intent);
        if (!audioBound && !audioBinding) {
            // Set before bindService so a second call before onServiceConnected does not bind
            // twice.
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Sync the seek bar in-case already playing...
            syncSeekBar();
        }
    }

    /**
     * Sets the status text.
     *
     * @param   text    The status text to display.
     */
    final void setStatusText(String text) {
        // onStop clears statusText, so after a restart the view is looked up again here.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Sets the current time text display.
     *
     * @param   text    The current time text.
     */
    final void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Sets the total time text display.
     *
     * @param   text    The total time text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Stops the loading indicator.
     */
    final void stopLoadingIndicator() {
        if (loadingAnimator != null) {
            loadingAnimator.stop();
        }
    }

    /**
     * Starts the loading indicator and shows the current time.
     */
    final void startLoadingIndicator() {
        if (loadingAnimator != null) {
            // The animator starts only once currentTimeText has been found through
            // setCurrentTimeText; before that the call does nothing, and the time text is made
            // visible as the blink's starting point.
            if (currentTimeText != null) {
                loadingAnimator.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the status of this item.
     *
     * @param   status  The status.
     */
    void showStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY both blank the text; every other status shows its label from
            // getLabel.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                // Just hide the status
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Showing a new track to play.
     *
     * @param   index   Track index to show.
     */
    void showTrack(int index) {
        // Nothing changes without a playlist or when the index has no item; otherwise trackIndex
        // is set first, so getCurrentFile and the helpers called below refer to the new track.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Keep this index
                trackIndex = index;

                String title = item.getTitle();
                String description = item.getDescription();
                String dateStr = "";

                // A date DateParser can read is shown relative to now at minute resolution with
                // abbreviated units and months; one it cannot read is shown as the raw text.
                if (item.getDate() != null && item.getDate().length() > 0) {
                    // Show an abbreviation date description
                    Date date = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = item.getDate();
                    }
                }

                // Set the current track title
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // Set the current track
                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based, e.g. trackIndex 0 in a 12-item playlist passes 1 and 12 to
                    // the x_of_y string.
                    String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                // Set the date
                textView = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the description
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                // Artist info
                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);

                String info = item.getArtist();
                
                
                // Heading, divider and artist text are shown or hidden together, depending on a
                // non-empty artist.
                if (info != null && info.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(info);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update any status info
                updateStatusFor(item.getUri());
                // Status and saved position come from the cache and are skipped while it is not
                // bound; AudioCacheServiceConnection applies them again when it connects.
                updateProgressFor(item.getUri());

                // Total time...
                if (item.getDuration() > 0) {
                    // Duration is in seconds here: it is formatted with formatSeconds and
                    // multiplied by 1000 for the millisecond seek bar, e.g. 90 gives a max of
                    // 90000; a duration of 0 or less leaves the previous total and max in place.
                    setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                updateGotoTrackItem();
                updateMenuItems();

                // With a service bound, its current state decides the buttons, the time blink and
                // the status text for the new track.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing) {
                        syncSeekBar();
                        startLoadingIndicator();
                        showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        stopLoadingIndicator();
                        showStatus(CacheStatus.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetSeekBar();
                        startLoadingIndicator();
                        showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        startLoadingIndicator();
                        if (playlist != null) {
                            final AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null && item2.isRemote() && (audioCache == null || !audioCache.isCached(item2.getUri()))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the current file being stored for this track.
     *
     * @return  Returns the current file
     */
    final String getCurrentFile() {
        // Returns an empty string, never null, when there is no playlist or no item at trackIndex;
        // the receivers compare broadcast uris against this, which is why they reject empty uris
        // first.
        final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * Returns true if the file passed in is the current file.
     *
     * @param   file    The file to test.
     * @return  True if the file is the current file.
     */
    final boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Pauses the current audio file.
     */
    final void pausePlayback() {
        // Acts only when the service plays this playlist at trackIndex; the cache is told PAUSED
        // before the PAUSE intent goes out, so it does not wait for the service's report.
        if (audioService != null && playlist != null) {
            boolean currentlyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.getTrackIndex() == trackIndex));
            if (currentlyPlaying) {
                // Track the change in states
                if (audioCache != null) {
                    String currentFile = getCurrentFile();
                    audioCache.setStatus(currentFile, CacheStatus.PAUSED);
                }

                // Send intent to pause playback
                Intent intent = new Intent(
                        "com.ralvedex.maha.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Plays the current track.
     *
     * @param mode Play mode.
     */
    private void playTrack(PlayMode mode) {
        // Nothing happens without a playlist or a valid trackIndex. Local and asset items play
        // directly; a remote item that is not unavailable needs the cache and then plays from it,
        // streams or downloads depending on mode; any other item does nothing.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {

                // Copy the current playlist to the audio service, if possible
                if (audioService != null) {
                    // The bound service is given this playlist and told to play when ready before
                    // the PLAY intent, so the TRACK_INDEX extra refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    audioService.setPlayWhenReady(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocal() || item.isAsset()) {
                        // Local audio file or present in cache, start playback...
                        Intent intent = new Intent(
                                "com.ralvedex.maha.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                        intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                        // Pass in the seek progress position...
                        int seekPos = getSeekPosition();
                        // The bar's position is sent as SEEK_TO so playback starts where the bar
                        // stands, e.g. 30000 after the user dragged it there, and the same value
                        // is handed to the cache.
                        intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPos);
                        // Make sure seek pos set in the cache
                        if (audioCache != null) {
                            audioCache.setItemSize(item.getUri(), seekPos);
                        }
                        // Update status as playing here...
                        showStatus(CacheStatus.PLAYING);
                        startAudioService(intent);
                    } else if (!item.isUnavailable() && item.isRemote()) {
                        if (audioCache != null) {
                            // A cached remote item plays like a local one, starting from the bar's
                            // position.
                            if (audioCache.isCached(item.getUri())) {
                                // Play the audio from local cache...
                                Intent intent = new Intent(
                                        "com.ralvedex.maha.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                                // Pass in the seek progress position...
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPos);
                                audioCache.setItemSize(item.getUri(), seekPos);
                                // Show streaming if the service is streaming this file, else playing
                                if (audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().getUri())
                                        && audioService.isStreaming()) {
                                    // STREAMING is shown only when the service reports it is
                                    // streaming this very file; the PLAY request is sent in both
                                    // cases.
                                    showStatus(CacheStatus.STREAMING);
                                } else {
                                    showStatus(CacheStatus.PLAYING);
                                }
                                startAudioService(intent);
                            } else {
                                // Use the specified play mode
                                if (mode == PlayMode.STREAM) {
                                    // Play the audio remotely but also cache this item...
                                    Intent intent = new Intent(
                                            "com.ralvedex.maha.audio.action.PLAY",
                                            null,
                                            getApplicationContext(),
                                            AudioService.class);
                                    intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                                    // Pass in the seek progress position...
                                    int seekPos = getSeekPosition();
                                    intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPos);
                                    audioCache.setItemSize(item.getUri(), seekPos);

                                    // Set streaming or playing, depending on current status
                                    if (audioService != null) {
                                        // When the service already holds this file, the label
                                        // follows whether it plays it from local storage; every
                                        // other case is labelled streaming.
                                        if (isCurrentFile(audioService.getCurrentItem().getUri())) {
                                            if (audioService.isPlayingLocal()) {
                                                showStatus(CacheStatus.PLAYING);
                                            } else {
                                                showStatus(CacheStatus.STREAMING);
                                            }
                                        } else {
                                            showStatus(CacheStatus.STREAMING);
                                        }
                                    } else {
                                        showStatus(CacheStatus.STREAMING);
                                    }

                                    startAudioService(intent);
                                } else {
                                    // Check download is allowed
                                    if (canDownload(item.getUri())) {
                                        // Download the item and play
                                        String uri = item.getUri();
                                        // Reached only for a non-stream mode and a status
                                        // canDownload accepts; an empty uri is skipped without a
                                        // message.
                                        if (uri != null && uri.length() > 0) {
                                            // Check if external storage available...
                                            if (!StorageChecker.isExternalStorageAvailable()) {
                                                // Without external storage a toast is shown and no
                                                // download starts.
                                                Toast.makeText(
                                                        this,
                                                        R.string.error_external_storage_not_available,
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                // The bar position is handed to the cache before the
                                                // download starts, and a false return from
                                                // downloadAudio is reported as a toast.
                                                audioCache.setItemSize(item.getUri(), getSeekPosition());
                                                if (!audioCache.downloadAudio(
                                                        uri,
                                                        false,
                                                        true)) {
                                                    Toast.makeText(
                                                            this,
                                                            R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the play/pause button status.
     *
     * @param   chainToPause True to chain to pause. False to chain to play.
     */
    void updatePlayPauseButtons(boolean chainToPause) {
        // chainToPause true shows pause and makes a tap on the buttons area pause; false shows
        // play and makes it play. The views are looked up once and kept.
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
            buttonsView.setOnClickListener(chainToPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(chainToPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(chainToPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gets the current seek position for this item..
     *
     * @return  Seek position, maybe zero
     */
    private int getSeekPosition() {
        // 0 when the layout has no seek bar.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Updates any status info for the item specified.
     *
     * @param   uri The uri of the track item.
     */
    final void updateStatusFor(String uri) {
        // Does nothing while the cache is not bound, leaving the shown status as it was.
        if (audioCache != null) {
            showStatus(audioCache.getStatus(uri));
        }
    }

    /**
     * Updates any progress info for the item specified.
     *
     * @param   uri The uri of the track item.
     */
    final void updateProgressFor(String uri) {
        if (audioCache != null) {
            // A stored code above 0 moves the bar and time to it; 0 or less leaves both as they
            // were, whereas syncSeekBar resets them to 0 in that case.
            int code = audioCache.getItemCode(uri);
            if (code > 0) {
                // Apply the stored seek progress
                if (getSeekBar() != null) {
                    seekBar.setProgress(code);
                    setCurrentTimeText(TimeFormatter.formatMillis(code));
                }
            }
        }
    }

    /**
     * Returns the updated status based on the status passed in
     * and the actual status of the cached item.
     *
     * @param   uri                 The URI of the item to query.
     * @param   defaultStatus       Default status to show.
     * @return  The updated status based on the item info.
     */
    final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
        // NONE from the cache, or no cache at all, lets the caller's default win; e.g.
        // resolveStatus(file, STOPPED) gives DOWNLOADED when the cache reports DOWNLOADED.
        CacheStatus status = (audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE);
        return (status != CacheStatus.NONE) ? status : defaultStatus;
    }

    /**
     * Updates the goto track item to disable, hide or show.
     */
    final void updateGotoTrackItem() {
        if (goToTrackItem != null) {
            final boolean current = goToTrackItem.isVisible();
            // Visible when a service plays this playlist, a track is shown and the playlist's
            // current index differs from trackIndex.
            final boolean proposed = (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistServiceActive() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex));
            if (current != proposed) {
                // Update the visible state and refresh the actionbar menu
                goToTrackItem.setVisible(proposed);
                // The menu is invalidated only when the visibility actually changes.
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Queries the audio service and syncs the seek bar.
     */
    final void syncSeekBar() {
        // If the audio service in play - update the seek bar slider position
        // and seek bar to match (elipsed time and total time).
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Unlike getSeekBar, the bar is looked up again on every call. Nothing happens until the
        // audio service is bound; AudioServiceConnection calls this again once it connects.
        if (seekBar != null && audioService != null) {
            final boolean isCurrentlyPlaying = (playlist != null &&
                                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                audioService.getTrackIndex() == trackIndex);
            // Only a prepared service on this playlist and track supplies max, position and total
            // time; otherwise the bar shows the position the cache holds for the track, or 0.
            if (audioService.isPrepared() && isCurrentlyPlaying) {
                final int seekMax = audioService.getDuration();
                seekBar.setMax(seekMax);
                int position = audioService.getPosition();
                // A position of 0 or less is shown as 0:00 with the bar at 0.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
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
                // Post background update if currently playing
                if (audioService.isPlaying()) {
                    // The updater is posted only while playing; SeekUpdateRunnable then reposts
                    // itself each second until this track stops playing.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                // Not playing this track - update the seek bar position from the cache
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (audioCache != null && item != null) {
                    int code = audioCache.getItemCode(item.getUri());
                    if (code > 0) {
                        seekBar.setProgress(code);
                        setCurrentTimeText(TimeFormatter.formatMillis(code));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or an item only the bar is reset; the time text keeps its
                    // old value.
                    seekBar.setProgress(0);
                }
            }
            // Assign the change listener to respond to manual seek requests
            SeekChangeListener seekChangeListener = new SeekChangeListener(this);
            // A new listener is created on each sync and replaces the previous one on the bar.
            seekBar.setOnSeekBarChangeListener(seekChangeListener);

            // Set play/pause button
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentlyPlaying);
        }
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Notify the activity hooks
        ActivityHooks.onResume(this);
    }

    /**
     * Called to save the current state.
     *
     * @param   savedInstanceState  The state information.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the track index
        super.onSaveInstanceState(savedInstanceState);
        // Only the track index is saved, under "Track"; onCreate reads it back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Called to restore a previous state.
     *
     * @param   savedInstanceState  The state information.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns the default retained instance.
     *
     * @return  The retained instance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Called when the activity is starting.
     *
     * @param   savedInstanceState  The state information.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the UI components...
        setContentView(R.layout.podcast_episode_podcast14398);

        // Reset status text color...
        TextView textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            try {
                // A parse failure is swallowed and leaves the layout's own text color.
                textView.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException exc) {
                // Ignore and allow something to be shown..
            }
        }

        // Assign the click action for the play button...
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons container are all registered for the same context menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Assign the click action for the pause button...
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

        // Setup the action bar
        if (titleIndex == -1) {
            // The title index is searched only while still -1, so a found index is not searched
            // again within this instance.
            titleIndex = ActionBarHelper.findTitleIndex(this, "com.ralvedex.maha.Podcast14398");
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(
                    actionBar,
                    true,
                    actionBarHelper.getTitle(this, "list"));
            if (titleIndex >= 0) {
                // A non-negative index selects a stored title; otherwise the app name is used.
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
            } else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        // Assign the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast14398_background_image);
        }

        // Set the semi-transparent background frosting
        View frost = findViewById(R.id.background_frosting);
        if (frost != null) {
            frost.setBackgroundColor(0x7F333333);
        }
 
        // The saved index is kept in trackIndex even while playlist is still null, so onStart
        // shows that track once it has loaded the playlist.
        if (savedInstanceState != null) {
            // Pickup the track index
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            // Look for a track ID in the intent...
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14398_PlaylistManager.getPlaylist();
                showTrack(index);
            }
        }

        // Notify the activity hooks
        ActivityHooks.onCreate(this);

        // Should be intrested in the media category
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Responds to create dialog requests.
     *
     * @param   id  The ID of the dialog requested.
     * @return  The newly created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 comes from DialogFactory; any other ID goes to the default handling.
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /*
     * Prepares a dialog reference. Note that this might get called multiple times.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Called to create any options menu.
     *
     * @param   menu    The options menu.
     * @return  True to display, false to hide.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item references are kept for the visibility updates in onPrepareOptionsMenu and
        // updateMenuItems, and are replaced each time the menu is created.
        MenuInflater inflater = getSupportMenuInflater();

        // Load up the menu items
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Locate and set the current track MenuItem reference
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set up the share action provider
        if (shareEnabled) {
            // Share is set up only when shareEnabled is true, otherwise the item is removed; the
            // share text is built once here, for the track shown when the menu is created.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareProv = (ShareActionProvider) item.getActionProvider();
                if (shareProv != null) {
                    shareProv.setShareHistoryFileName("share_history.xml");
                    String shareText = "";
                    String activityTitle = getTitle().toString();
                    // Create any track specific info...(if available)
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String track = item2.getTitle();
                            String artist = item2.getArtist();
                            String album = item2.getAlbum();
                            String year = item2.getDate();
                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasYear = (year != null && year.length() > 0);
                            // Details go in parentheses after the title, comma-separated, e.g.
                            // title T with artist A and album B gives "T (A, B)"; a date that
                            // cannot be parsed is left out but the parentheses stay.
                            if (hasArtist || hasAlbum || hasYear) {
                                track += " (";
                                if (hasArtist) {
                                    track += artist;
                                    if (hasAlbum) {
                                        track += ", " + album;
                                    }
                                    if (hasYear) {
                                        Date date = DateParser.parse(year);
                                        if (date != null) {
                                            track += ", " + DateUtils.formatDateTime(
                                                    this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    track += album;
                                    if (hasYear) {
                                        Date date = DateParser.parse(year);
                                        if (date != null) {
                                            track += ", " + DateUtils.formatDateTime(
                                                    this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasYear) {
                                    Date date = DateParser.parse(year);
                                    if (date != null) {
                                        track += DateUtils.formatDateTime(
                                                this,
                                                date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                track += ")";
                            }
                            // The item's uri follows the text; with a playlist but no item at
                            // trackIndex the text stays empty, and without a playlist the activity
                            // title is shared.
                            shareText = track + " " + item2.getUri();
                        }
                    } else {
                        shareText = activityTitle;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.listening_to, shareText));
                    shareProv.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The helper's items are added after this screen's own items.
        ActionBarHelper.addMenuItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // Notify the activity hooks
        ActivityHooks.onDestroy(this);
        // After super.onDestroy the background view's image and background drawable are cleared
        // and the field is dropped.
        super.onDestroy();
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /*
     * Starts any audio service requests.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Notify the activity hooks
        ActivityHooks.onStart(this);

        // Make sure we have a play list available...
        if (playlist == null) {
            // The playlist is fetched only when none is held yet; onNewIntent can replace it
            // later.
            playlist = Podcast14398_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            // Accept the track to play from the saved instance state, if valid...
            if (trackIndex != -1) {
                // A track index restored in onCreate wins over the intent's TRACK_INDEX.
                showTrack(trackIndex);
            } else {
                // Otherwise use the track passed in the intent, if any
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Load the default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Make sure the audio service is running
        if (!audioBound && !audioBinding) {
            // The flag blocks a second bind while this one is pending; AudioServiceConnection or
            // onStop clears it.
            audioBinding = true;

            Intent intent = new Intent(
                    "com.ralvedex.maha.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // The START intent is only bound here, not started; startAudioService starts the
            // service when playback is requested.
            intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
            // Force creation
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent(
                    "com.ralvedex.maha.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Once connected, the cache connection switches the service to this podcast's cache
            // file.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Dynamically register any broadcast receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralvedex.maha.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast14398_Episode$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Dynamically register any broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvedex.maha.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new Podcast14398_Episode$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Dynamically register any broadcast receivers
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast14398_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Assign the change listener to respond to manual seek requests
        syncSeekBar();
    }

    /*
     * Stops any current audio service requests.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (audioCache != null) {
            // The cache is saved to this podcast's file before unbinding, by a direct call when
            // bound or by a SAVE_CACHE intent otherwise.
            audioCache.saveCache("Podcast14398_cache.dat");
        } else {
            Intent intent = new Intent(
                    "com.ralvedex.maha.AudioCache.action.SAVE_CACHE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("com.ralvedex.maha.extra.FILENAME", "Podcast14398_cache.dat");
            startService(intent);
        }

        if (audioBound || audioBinding) {
            // Unbinding also covers a bind still pending, and the flags are reset here because
            // onServiceDisconnected is not called for an unbind.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        // Receivers are unregistered so no broadcast reaches this screen while it is stopped;
        // onStart registers new ones.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The status text and seek bar are dropped so the lazy lookups find them again after the
        // next start.
        statusText = null;
        seekBar = null;

        // Notify the activity hooks
        ActivityHooks.onStop(this);
    }

    /**
     * Context menu ID values.
     */
    private static class MenuItems {
        /**
         * Context menu IDs, handled in onContextItemSelected; addMenuItem uses them to skip items
         * already present.
         */
        private MenuItems() {}

        public static final int ID_DOWNLOAD_AND_PLAY = 11;

        public static final int ID_DOWNLOAD = 12;

        public static final int ID_CANCEL_DOWNLOAD = 13;

        public static final int ID_STREAM = 14;

        public static final int ID_PLAY = 15;

        public static final int ID_PAUSE = 16;

        public static final int ID_STOP = 17;

        public static final int ID_REWIND = 18;

        public static final int ID_DELETE = 19;
    }

    /**
     * Plays the episode in the preferred play mode.
     */
    static class PlayClickListener implements View.OnClickListener {
        private final Podcast14398_Episode episode;

        PlayClickListener(Podcast14398_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            // Uses the preferred playMode, so a tap may stream or download depending on the
            // preferences.
            episode.playTrack(episode.playMode);
        }
    }

    /**
     * Pauses the episode.
     */
    static class PauseClickListener implements View.OnClickListener {
        private final Podcast14398_Episode episode;

        PauseClickListener(Podcast14398_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    /**
     * Takes the bound audio service and shows the episode, its seek bar and its menu with the
     * player's state.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast14398_Episode episode;

        AudioServiceConnection(Podcast14398_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a LocalBinder or the cast throws; the flags mark the binding as
            // finished.
            episode.audioService = (AudioService) ((LocalBinder) service).getService();
            episode.audioBound = true;
            episode.audioBinding = false;
            // The shown track is redrawn so its buttons and status follow the newly bound service.
            if (episode.trackIndex != -1) {
                episode.showTrack(episode.trackIndex);
            }
            episode.syncSeekBar();
            episode.updateGotoTrackItem();
            episode.updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the service makes every service-dependent check on the screen false until
            // it connects again.
            episode.audioService = null;
            episode.audioBound = false;
            episode.audioBinding = false;
        }
    }

    /**
     * Takes the bound cache service, switches it to this podcast's cache file and shows the
     * episode's download state and saved position.
     */
    static class AudioCacheServiceConnection implements ServiceConnection {
        private final Podcast14398_Episode episode;

        AudioCacheServiceConnection(Podcast14398_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
            episode.cacheBound = true;
            episode.cacheBinding = false;
            // The cache is switched to this podcast's file before the menu, status and position
            // are read from it.
            episode.audioCache.switchCache("Podcast14398_cache.dat");
            episode.updateMenuItems();
            // Status and position are applied only when trackIndex is valid for the playlist.
            if (episode.playlist != null && episode.playlist.isValidIndex(episode.trackIndex)) {
                episode.updateStatusFor(episode.getCurrentFile());
                episode.updateProgressFor(episode.getCurrentFile());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCache = null;
            episode.cacheBound = false;
            episode.cacheBinding = false;
        }
    }

    /**
     * The busy indicator: the time blinks while the track loads or waits; while it plays, it
     * stays shown.
     */
    static class LoadingCallback implements ListUpdater.Callback {
        private final Podcast14398_Episode episode;

        LoadingCallback(Podcast14398_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onUpdate() {
            // Called by ListUpdater on each tick; while this track plays the time stays visible,
            // otherwise visibility toggles, e.g. VISIBLE to INVISIBLE and back, which makes it
            // blink.
            TextView time = episode.currentTimeText;
            if (time != null) {
                // isPlayingCurrentTrack is checked first, so audioService is non-null when
                // isPlaying is called.
                boolean playing = episode.isPlayingCurrentTrack() && episode.audioService.isPlaying();
                time.setVisibility(playing || time.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Moves the seek bar and time with the playing episode, once a second while it plays.
     */
    static class SeekUpdateRunnable implements Runnable {
        private final Podcast14398_Episode episode;

        SeekUpdateRunnable(Podcast14398_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            SeekBar bar = episode.seekBar;
            // Stops rescheduling once the bar is gone, the service leaves this track or playback
            // pauses; syncSeekBar posts it again later.
            if (bar != null && episode.isPlayingCurrentTrack() && episode.audioService.isPlaying()) {
                int position = episode.audioService.getPosition();
                bar.setProgress(position);
                episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                // Removing pending posts of this runnable first leaves exactly one scheduled run,
                // even if syncSeekBar posted it again meanwhile.
                bar.removeCallbacks(this);
                bar.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Seeking: the time follows the thumb; on release the player seeks when it plays this
     * episode, and the position is saved for it.
     */
    static class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast14398_Episode episode;

        SeekChangeListener(Podcast14398_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags update the text here; code that calls setProgress writes the time
            // text itself.
            if (fromUser) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // On release the service seeks only when it plays this track, but the bar value is
            // handed to the cache for the current file in either case, e.g. releasing at 45000
            // stores 45000.
            if (episode.isPlayingCurrentTrack()) {
                episode.audioService.seekTo(bar.getProgress());
            }
            if (episode.audioCache != null) {
                episode.audioCache.setItemSize(episode.getCurrentFile(), bar.getProgress());
            }
        }
    }

}
