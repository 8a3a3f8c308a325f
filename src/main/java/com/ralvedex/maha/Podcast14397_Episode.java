/*
 * Activity that shows one episode of a podcast playlist and controls its playback and offline
 * cache. onStart loads the shared playlist and shows the chosen track, binds the audio and cache
 * services, and registers three broadcast receivers; onStop saves the cache file and undoes all of
 * it. Service callbacks and broadcasts fill audioService, audioCache and the view fields.
 * showTrack, syncPlayerUi, updateMenuItems and showStatus redraw from these, each tolerating a
 * null service or a missing view. The current track, the seeking flag and both bound/binding pairs
 * are shared with the receivers and listeners.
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

public class Podcast14397_Episode extends SherlockActivity {
    /**
     * Shared instance used for the action bar title in onCreate.
     */
    private static ActionBarHelper actionBarHelper =
            new ActionBarHelper();
    /**
     * Gates the download entries of the context menu and the cache items in onPrepareOptionsMenu.
     */
    private static boolean offlineEnabled = true;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Package-level so the receivers and listeners can move the bar. It is looked up on first use,
     * and onStop clears it so the next start finds it again.
     */
    SeekBar seekBar;
    ProgressBar downloadProgress;
    private TextView statusText;
    private ImageView backgroundImage;

    /**
     * Index into playlist of the shown track; -1 means none. It is saved as "Track" and compared
     * with the service's track index to decide whether controls act on the playing track.
     */
    int currentTrack = -1;
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the play context entry; onStart reloads it from the
     * preferences.
     */
    PlayMode streamMode = PlayMode.STREAM;

    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Created with the activity, so delayed posts such as the cleared delete notice run on its
     * thread.
     */
    final Handler handler = new Handler();

    /**
     * Shared playlist from Podcast14397_PlaylistManager. It stays null until onStart or
     * onNewIntent fetch it.
     */
    Playlist playlist;

    private ServiceConnection audioConnection =
            new AudioServiceConnection(this);
    AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding covers the gap between bindService
     * and that callback, so onStart and sendToService don't bind twice.
     */
    boolean serviceBound;
    private boolean serviceBinding;

    private ServiceConnection cacheConnection =
            new AudioCacheConnection(this);

    /**
     * Bound cache service, or null between onStop and the next connection. Every use either checks
     * it or falls back to a start intent.
     */
    AudioCacheService audioCache;
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    /**
     * True while the user drags the seek bar. The ticker and the progress runnable skip their
     * updates then, so they don't overwrite the dragged position.
     */
    boolean seeking;

    private Podcast14397_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast14397_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast14397_Episode$AudioCacheServiceReceiver audioCacheServiceReceiver;

    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);

    private ListUpdater progressTicker =
            new ListUpdater(new TickerCallback(this));

    /**
     * Posted by syncPlayerUi once per second while playing; it calls syncPlayerUi again, which
     * keeps the loop going.
     */
    Runnable progressUpdater =
            new ProgressRunnable(this);

    /**
     * -1 until onCreate looks up the title index for this podcast.
     */
    int titleIndex = -1;

    final SeekBar getSeekBar() {
        if (seekBar==null) {
            seekBar=(SeekBar)findViewById(R.id.seekbar);
        }
        return(seekBar);
    }

    /**
     * Gives the cache's stored status for url, or fallbackStatus when no cache is bound or the
     * stored status is NONE. For example, DOWNLOADED stays DOWNLOADED, while NONE with fallback
     * PLAYING gives PLAYING.
     */
    final CacheStatus statusOr(
            String url,
            CacheStatus fallbackStatus) {
        CacheStatus status = (audioCache!=null) ?
                audioCache.getStatus(url) : CacheStatus.NONE;

        if (status==CacheStatus.NONE) {
            status=fallbackStatus;
        }
        return(status);
    }

    /**
     * Fills the screen for the playlist item at index and makes it the current track. With no
     * playlist or no item at index it returns before touching anything, including currentTrack.
     */
    void showTrack(int index) {
        if (playlist==null) {
            return;
        }

        AudioItem currentAudio = playlist.getItem(index);

        if (currentAudio==null) {
            return;
        }

        // Set before the views are filled, because getCurrentUrl, updateMenuItems and the state
        // checks below all read currentTrack.
        currentTrack=index;

        String date = "";
        String title = currentAudio.getTitle();
        String description = currentAudio.getDescription();

        final String itemDate = currentAudio.getDate();
        if ((itemDate!=null) && (itemDate.length()>0)) {
            Date parsedDate = DateParser.parse(itemDate);
            Date now = new Date();

            if (parsedDate!=null) {
                // Relative time from now at minute resolution (60000 ms) with abbreviated units
                // and month. A date string that DateParser can't read is shown as it stands.
                date = DateUtils.getRelativeTimeSpanString(
                        parsedDate.getTime(),
                        now.getTime(),
                        60000,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                ).toString();
            } else {
                date = itemDate;
            }
        }

        //
        // UI
        //

        TextView titleText = (TextView)findViewById(
                R.id.title_text);

        if (titleText!=null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView)findViewById(
                R.id.track_text);

        if ((currentTrack!=-1) && (playlist!=null)) {
            // Track numbers are shown one-based: index 0 in a 12-item playlist fills x_of_y with 1
            // and 12.
            String trackTextString = getString(
                    R.string.x_of_y,
                    currentTrack+1,
                    playlist.size());

            if (trackText!=null) {
                trackText.setText(trackTextString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else if (trackText!=null) {
            trackText.setVisibility(View.GONE);
        }

        TextView dateText=(TextView)findViewById(R.id.date_text);

        // An empty date hides the date view, which covers items without a date.
        if (!(date==null || date.length()<=0)) {
            if (dateText!=null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else if (dateText!=null) {
            dateText.setVisibility(View.GONE);
        }

        TextView descriptionText =
                (TextView)findViewById(R.id.description_text);

        if (descriptionText!=null) {
            if (description!=null) {
                descriptionText.setText(description);
            } else {
                // A null description shows the no_description text instead of leaving the previous
                // episode's text.
                descriptionText.setText(getString(R.string.no_description));
            }
        }

        TextView artistHeading =
                (TextView)findViewById(R.id.artist_heading);

        View artistLine=findViewById(R.id.artist_line);

        TextView artistText=(TextView)findViewById(R.id.artist_text);

        // A null artist counts as empty and hides the heading, divider line and text together.
        String artist=(currentAudio.getArtist()!=null) ? currentAudio.getArtist() : "";

        if (artist.length()>0) {
            if (artistHeading!=null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine!=null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText!=null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading!=null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine!=null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artistText!=null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Cache status label and saved position for the item; both do nothing while the cache
        // service isn't bound.
        updateStatusFor(currentAudio.getUri());
        updateProgressFor(currentAudio.getUri());

        // The item's duration is in seconds and the bar runs in milliseconds, so a 90 s item gives
        // a max of 90000. A duration of 0 leaves the bar's previous max.
        if (currentAudio.getDuration()>0) {
            setTotalTime(TimeFormatter.formatSeconds(currentAudio.getDuration()));

            if (getSeekBar()!=null) {
                seekBar.setMax(currentAudio.getDuration()*1000);
            }
        }

        //
        // Menu items
        //

        updateGotoItem();
        updateMenuItems();

        //
        // Playing now?
        //

        if (audioService!=null) {
            // Mirrors the bound player with the same branches AudioServiceReceiver uses for
            // STATE_CHANGED, so the screen is right without waiting for a new broadcast.
            setPlayPauseVisible(audioService.isPlaying());

            final PlayerState audioState=audioService.getState();

            if (audioState==PlayerState.Playing) {
                syncPlayerUi();
                startTicker();
                showStatus(statusOr(getCurrentUrl(),CacheStatus.PLAYING));
            } else if (audioState==PlayerState.Paused) {
                stopTicker();
                showStatus(CacheStatus.PAUSED);
            } else if (audioState==PlayerState.Stopped) {
                resetProgress();
                startTicker();
                showStatus(statusOr(getCurrentUrl(),CacheStatus.STOPPED));
            } else if (audioState==PlayerState.Preparing) {
                startTicker();

                if (playlist!=null) {
                    AudioItem currentItem =
                            playlist.getItem(currentTrack);

                    if (currentItem!=null) {
                        if (currentItem.isRemote()) {
                            if ((audioCache==null) ||
                                    (!audioCache.isCached(currentItem.getUri()))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the audio service with message so it keeps running beyond the binding, and binds with
     * the same intent the first time. When already bound or binding it resyncs the bar now; a new
     * binding resyncs in onServiceConnected instead.
     */
    void sendToService(Intent message) {
        startService(message);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding=true;
            bindService(message,audioConnection,BIND_AUTO_CREATE);
        } else {
            syncPlayerUi();
        }
    }

    /**
     * Adds the entry only when no item with that id is in the menu yet, so repeated calls never
     * duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemName) {
        android.view.MenuItem existingItem=menu.findItem(itemId);

        if (existingItem==null) {
            menu.add(android.view.Menu.NONE,itemId,android.view.Menu.NONE,itemName);
        }
    }

    /**
     * STOPPED and READY show empty text; every other status shows its own label.
     */
    void showStatus(CacheStatus status) {
        if (statusText==null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText!=null) {
            if ((status==CacheStatus.STOPPED) ||
                (status==CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Routes a play request by item kind. Local or asset items play at once. Remote items play
     * from the cache, stream when mode is STREAM, or otherwise start a download. Each play path
     * sends TRACK_INDEX, player type 2 and SEEK_TO, taking the position from the seek bar and
     * storing it in the cache first.
     */
    private void playTrack(PlayMode mode) {
        if ((playlist==null) || (!playlist.isValidIndex(currentTrack))) {
            return;
        }

        // Hands the service this playlist before the PLAY intent, whose TRACK_INDEX indexes into
        // the same playlist.
        if (audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setPlayWhenReady(true);
        }

        AudioItem currentItem=playlist.getItem(currentTrack);

        if (currentItem==null) {
            return;
        }

        if (currentItem.isLocal() || currentItem.isAsset()) {
            Intent startIntent=new Intent("com.ralvedex.maha.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);

            startIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX",
                    currentTrack);
            startIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE",
                    2);

            // Resume point in milliseconds from the seek bar; 0 when the bar isn't in the layout.
            int seekPosition=getSeekPosition();

            startIntent.putExtra(
                    "com.ralvedex.maha.extra.SEEK_TO",
                    seekPosition);

            if (audioCache!=null) audioCache.setItemSize(currentItem.getUri(),seekPosition);

            showStatus(CacheStatus.PLAYING);

            sendToService(startIntent);
        } else if (!currentItem.isUnavailable() && currentItem.isRemote()) {
            if (audioCache!=null) {
                if (audioCache.isCached(currentItem.getUri())) {
                    Intent startIntent=new Intent("com.ralvedex.maha.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    startIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX",
                            currentTrack);
                    startIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE",
                            2);

                    int seekPosition=getSeekPosition();

                    startIntent.putExtra(
                            "com.ralvedex.maha.extra.SEEK_TO",
                            seekPosition);

                    audioCache.setItemSize(currentItem.getUri(),seekPosition);

                    // STREAMING stays shown when the service is already streaming this very file;
                    // otherwise the cached copy is reported as PLAYING.
                    if ((audioService!=null) &&
                        (isCurrentFile(audioService.getCurrentItem().getUri())) &&
                        (audioService.isStreaming())) {
                        showStatus(CacheStatus.STREAMING);
                    } else {
                        showStatus(CacheStatus.PLAYING);
                    }

                    sendToService(startIntent);
                } else if (mode==PlayMode.STREAM) {
                    Intent startIntent=new Intent("com.ralvedex.maha.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    startIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX",
                            currentTrack);
                    startIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE",
                            2);

                    int seekPosition=getSeekPosition();

                    startIntent.putExtra(
                            "com.ralvedex.maha.extra.SEEK_TO",
                            seekPosition);

                    audioCache.setItemSize(currentItem.getUri(),seekPosition);

                    if ((audioService!=null) &&
                            (isCurrentFile(audioService.getCurrentItem().getUri())) &&
                            (audioService.isStreaming())) {
                        showStatus(CacheStatus.PLAYING);
                    } else {
                        showStatus(CacheStatus.STREAMING);
                    }

                    sendToService(startIntent);
                } else if (canDownload(currentItem.getUri())) {
                    String currentUrl=currentItem.getUri();

                    if ((currentUrl!=null) && (currentUrl.length()>0)) {
                        if (StorageChecker.isExternalStorageAvailable()) {
                            audioCache.setItemSize(currentItem.getUri(),getSeekPosition());

                            // downloadAudio returns false when it can't start the download, which
                            // the user sees as a toast.
                            if (!audioCache.downloadAudio(currentUrl,false,true)) {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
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

    /**
     * visible means playing. The pause button shows, the play button hides, and a tap on the
     * buttons area pauses; false gives the reverse.
     */
    void setPlayPauseVisible(boolean visible) {
        if (playButton==null) {
            playButton=(ImageButton)findViewById(R.id.play);
        }

        if (pauseButton==null) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView==null) {
            buttonsView=findViewById(R.id.buttons);
        }

        if (buttonsView!=null) {
            buttonsView.setOnClickListener(visible ?
                    pauseClickListener :
                    playClickListener);
        }

        if (playButton!=null) {
            playButton.setVisibility(visible ?
                    View.GONE :
                    View.VISIBLE);
        }

        if (pauseButton!=null) {
            pauseButton.setVisibility(visible ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String url) {
        if (audioCache==null) {
            return(false);
        }

        CacheStatus status=audioCache.getStatus(url);

        return((status!=CacheStatus.QUEUED) &&
               (status!=CacheStatus.DOWNLOADING) &&
               (status!=CacheStatus.DOWNLOADED) &&
               (status!=CacheStatus.PLAYING));
    }

    /**
     * True when the service holds this same playlist, whatever track it is on;
     * isCurrentTrackActive adds the track index match.
     */
    private boolean isPlayingPlaylistTrack() {
        if (audioService==null) {
            return(false);
        }

        if (playlist==null) {
            return(false);
        }

        return(playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Used for the cancel entries; false without a cache service.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCache==null) {
            return(false);
        }

        CacheStatus status=audioCache.getStatus(url);

        return((status==CacheStatus.QUEUED) ||
                (status==CacheStatus.DOWNLOADING));
    }

    /**
     * True only when the service holds this playlist and its track index equals the shown track.
     * Pause, stop and seek act on the player only in that case.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == currentTrack;
    }


    /**
     * Null and empty never match. Since getCurrentUrl gives "" with no track shown, an empty url
     * can't match that case either.
     */
    final boolean isCurrentFile(String url) {
        return ((url!=null) &&
                (url.length()>0) &&
                (url.equals(getCurrentUrl())));
    }

    /**
     * Acts only when the service is on this playlist and on the shown track. The cache status is
     * set to PAUSED before the PAUSE intent is sent.
     */
    final void pauseIfPlaying() {
        if ((audioService!=null) && (playlist!=null) &&
            (isPlayingPlaylistTrack() && (audioService.getTrackIndex()==currentTrack))) {
            if (audioCache!=null) {
                audioCache.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }

            startService(
                    new Intent("com.ralvedex.maha.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class)
            );
        }
    }

    /**
     * Looks the view up on first use; onStop clears the field, so after a restart it is found
     * again.
     */
    final void setStatusText(String txt) {
        if (statusText==null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText!=null) {
            statusText.setText(txt);
        }
    }

    /**
     * Returns 0 when there is no seek bar, so a play request then starts from the beginning.
     */
    private int getSeekPosition() {
        int value=0;

        if (getSeekBar()!=null) {
            value=seekBar.getProgress();
        }

        return(value);
    }

    /**
     * Without a cache service the status label is left as it is.
     */
    final void updateStatusFor(String itemUrl) {
        if (audioCache!=null) {
            CacheStatus status = audioCache.getStatus(itemUrl);

            showStatus(status);
        }
    }

    /**
     * Gives "" without a playlist or without an item at currentTrack.
     */
    final String getCurrentUrl() {
        AudioItem currentItem = (playlist!=null) ? playlist.getItem(currentTrack) : null;

        return((currentItem!=null) ?
                currentItem.getUri() :
                "");
    }

    /**
     * Only a saved value above 0 moves the bar and the time text. Zero or less leaves the bar's
     * current value, unlike syncPlayerUi, which resets it to 0.
     */
    final void updateProgressFor(String itemUrl) {
        if (audioCache!=null) {
            int savedPosition=audioCache.getItemCode(itemUrl);

            if (savedPosition>0) {
                if (getSeekBar()!=null) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatMillis(savedPosition));
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track item when the service plays this playlist and the playlist's
     * current index differs from the shown track. The menu is invalidated only when visibility
     * actually changes.
     */
    final void updateGotoItem() {
        if (goToTrackItem==null) {
            return;
        }

        boolean wasVisible=goToTrackItem.isVisible();
        boolean show = ((audioService!=null) &&
                (currentTrack!=-1) &&
                (isPlayingPlaylistTrack()) &&
                ((playlist==null ||
                !(playlist.getCurrentIndex()==currentTrack))));

        if (wasVisible!=show) {
            goToTrackItem.setVisible(show);
            invalidateOptionsMenu();
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeText==null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText!=null) {
            totalTimeText.setText(total);
        }
    }

    /**
     * Toggles download, cancel and delete from the cache state and redraws the menu once if any of
     * them changed. Without a cache service or a playlist, all three are hidden.
     */
    final void updateMenuItems() {
        boolean itemsChanged=false;

        if ((audioCache!=null) && (playlist!=null)) {
            String currentUrl = getCurrentUrl();

            AudioItem currentItem =
                    playlist.getItem(currentTrack);

            // downloadable means remote and not cached, so a local file or an already cached item
            // never shows download or cancel.
            boolean downloadable = ((currentItem!=null) &&
                    (currentItem.isRemote()) &&
                    (!audioCache.isCached(currentUrl)));

            if (downloadItem!=null) {
                boolean wasVisible=downloadItem.isVisible();
                boolean show = ((downloadable) &&
                        (canDownload(currentUrl)));

                if (wasVisible!=show) {
                    downloadItem.setVisible(show);
                    itemsChanged=true;
                }
            }

            if (cancelDownloadItem!=null) {
                boolean wasVisible=cancelDownloadItem.isVisible();
                boolean show = ((downloadable) &&
                        ((audioCache!=null) &&
                        (audioCache.getStatus(currentUrl)==CacheStatus.DOWNLOADING)));

                if (wasVisible!=show) {
                    cancelDownloadItem.setVisible(show);
                    itemsChanged=true;
                }
            }

            if (deleteItem!=null) {
                boolean wasVisible=deleteItem.isVisible();
                boolean show = ((currentItem!=null) &&
                        (audioCache.isCached(getCurrentUrl())));

                if (wasVisible!=show) {
                    deleteItem.setVisible(show);
                    itemsChanged=true;
                }
            }
        } else {
            if ((downloadItem!=null) &&
                (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                itemsChanged=true;
            }

            if ((cancelDownloadItem!=null) &&
                (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                itemsChanged = true;
            }

            if ((deleteItem!=null) &&
                (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                itemsChanged=true;
            }
        }

        // One invalidateOptionsMenu call for all changes, made only when something changed.
        if (itemsChanged) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String text) {
        if (currentTimeText==null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText!=null) {
            currentTimeText.setText(text);
        }
    }

    final void resetProgress() {
        if (seekBar==null) {
            seekBar=(SeekBar)findViewById(
                    R.id.seekbar);
        }

        if (seekBar!=null) {
            seekBar.setProgress(0);
        }

        // The time text is reset together with the bar, so both show the start.
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar, time labels and buttons from the service when it has the shown track
     * prepared, otherwise from the cache's saved position. While playing it posts progressUpdater
     * after 1000 ms, and that runnable calls back here, forming the update loop that stops once
     * playback stops.
     */
    final void syncPlayerUi() {
        seekBar=(SeekBar)findViewById(R.id.seekbar);

        // Both the bar and the service are needed; without either, nothing here changes, not even
        // the buttons.
        if ((seekBar==null) || (audioService==null)) {
            return;
        }

        boolean playlistIsCurrent=false;
        boolean trackIsCurrent=false;

        if (playlist!=null) {
            playlistIsCurrent=playlist.isSamePlaylist(audioService.getPlaylist());
        }

        if ((playlistIsCurrent) && (audioService.getTrackIndex()==currentTrack)) {
            trackIsCurrent=true;
        }

        // Service duration and position are in milliseconds, the same unit showTrack uses when it
        // sets the max from seconds times 1000.
        if ((audioService.isPrepared()) && (trackIsCurrent)) {
            int maxMs=audioService.getDuration();
            seekBar.setMax(maxMs);

            int currentPosition=audioService.getPosition();

            // A position of 0 or less is shown as the start, "0:00".
            if (currentPosition>0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalMs=audioService.getDuration();

            if (totalMs>0) {
                setTotalTime(TimeFormatter.formatMillis(totalMs));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Posted on the bar itself; ProgressRunnable removes its other pending copies when
                // it runs, so repeated syncs don't multiply the loop.
                seekBar.postDelayed(progressUpdater,1000);
            }
        } else {
            AudioItem currentItem = (playlist!=null) ?
                    playlist.getItem(currentTrack) : null;

            if ((audioCache!=null) && (currentItem!=null)) {
                int savedPosition=audioCache.getItemCode(currentItem.getUri());

                if (savedPosition>0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatMillis(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A fresh listener on every sync; setOnSeekBarChangeListener replaces the previous one.
        seekBar.setOnSeekBarChangeListener(
                new SeekListener(this)
        );

        // Pause shows only when the service is playing the shown track; playing any other track
        // shows the play button.
        setPlayPauseVisible((audioService.isPlaying()) && (trackIsCurrent));
    }

    final void stopTicker() {
        if (progressTicker!=null) {
            progressTicker.stop();
        }
    }

    /**
     * Needs currentTimeText already looked up. Until setCurrentTime has run once, the field is
     * null and the ticker isn't started.
     */
    final void startTicker() {
        if ((progressTicker!=null) && (currentTimeText!=null)) {
            progressTicker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        finish();
    }

    /**
     * Handles the ids that onCreateContextMenu adds (11 to 19). Download and delete go through the
     * bound cache service, or otherwise through a start intent carrying the same URL and autoplay
     * flag. Ids it doesn't know go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result=true;
        Intent deleteIntent;
        Intent downloadIntent;

        switch (item.getItemId()) {
            case 14: // stream
                playTrack(PlayMode.STREAM);
                break;

            case 15: // play
                playTrack(streamMode);
                break;

            case 12: // download
                if (audioCache!=null) {
                    audioCache.downloadAudio(getCurrentUrl(),false,false);
                } else {
                    downloadIntent=new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    downloadIntent.putExtra("com.ralvedex.maha.extra.FROM_URI",getCurrentUrl());
                    downloadIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY",false);

                    startService(downloadIntent);
                }
                break;

            case 11: // download and play
                if (audioCache!=null) {
                    audioCache.downloadAudio(getCurrentUrl(),false,true);
                } else {
                    downloadIntent=new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    downloadIntent.putExtra("com.ralvedex.maha.extra.FROM_URI",getCurrentUrl());
                    downloadIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY",true);

                    startService(downloadIntent);
                }
                break;

            case 13: // cancel download
                if (audioCache!=null) {
                    // Cancel needs the bound cache service; there is no intent fallback for it.
                    audioCache.cancelDownload(getCurrentUrl());
                }
                break;

            case 16: // pause
                if (isCurrentTrackActive()) {
                    // Besides this track check, pauseIfPlaying checks the playlist and track again
                    // itself.
                    pauseIfPlaying();
                }
                break;

            case 17: // stop
                if (isPlayingPlaylistTrack()) {
                    startService(
                            new Intent("com.ralvedex.maha.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class)
                    );
                }
                break;

            case 18: // rewind
                if (isPlayingPlaylistTrack()) {
                    // The service seeks to 0 whenever it holds this playlist. The cache position
                    // is reset for the playlist's current item, and the bar only when the shown
                    // track is the one playing.
                    audioService.seekTo(0);

                    if ((audioCache!=null) && (playlist!=null)) {
                        AudioItem currentItem=playlist.getCurrentItem();

                        if (currentItem!=null) {
                            audioCache.setItemSize(currentItem.getUri(),0);
                        }
                    }

                    if (getSeekBar()!=null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            case 19: // delete
                if (audioCache!=null) {
                    audioCache.deleteItem(getCurrentUrl());
                } else {
                    deleteIntent=new Intent("com.ralvedex.maha.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    deleteIntent.putExtra("com.ralvedex.maha.extra.FROM_URI",getCurrentUrl());

                    startService(deleteIntent);
                }
                break;

            default:
                result=super.onContextItemSelected(item);
                break;
        }

        return(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later findViewById lookup depends on this layout.
        setContentView(R.layout.podcast_episode_podcast14397);

        TextView textView = (TextView)findViewById(R.id.status_text);
        if (textView!=null) {
            // ColorParser may reject the string, in which case the layout's own color stays.
            try {
                textView.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }

        if (playButton==null) {
            playButton=(ImageButton)findViewById(R.id.play);
        }

        if (playButton!=null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on either button or on the button area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton==null) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton!=null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView==null) {
            buttonsView=findViewById(R.id.buttons);
        }

        if (buttonsView!=null) {
            registerForContextMenu(buttonsView);
        }

        if (titleIndex==-1) {
            titleIndex= ActionBarHelper.findTitleIndex(this, "com.ralvedex.maha.Podcast14397");
        }

        ActionBar bar=getSupportActionBar();

        if (bar!=null) {
            // The bar is set up with a title from getTitle, then the title is replaced by the
            // looked-up one, or by the app name when the lookup gave a negative index.
            ActionBarHelper.setupActionBar(bar, true, actionBarHelper.getTitle(this, "list"));

            if (titleIndex>=0) {
                ActionBarHelper.setTitle(bar, ActionBarHelper.getTitle(this, titleIndex));
            } else {
                ActionBarHelper.setTitle(bar, getString(R.string.app_name));
            }
        }

        backgroundImage=(ImageView)findViewById(
                R.id.background_image);

        if (backgroundImage!=null) {
            ImageLoader.loadImage(backgroundImage,
                    getResources(),R.drawable.podcast14397_background_image);
        }

        View frostingView=findViewById(R.id.background_frosting);

        if (frostingView!=null) {
            // ARGB color with alpha 0x7f, about half opaque, over the background image.
            frostingView.setBackgroundColor(0x7f333333);
        }

        if (savedInstanceState!=null) {
            // Restores the index written under "Track" in onSaveInstanceState; onStart shows it
            // once the playlist is loaded.
            currentTrack=savedInstanceState.getInt("Track");

            if ((playlist!=null) && (currentTrack!=-1)) {
                showTrack(currentTrack);
            }
        }

        if ((playlist!=null) && (currentTrack==-1)) {
            Intent startIntent = getIntent();

            if (startIntent!=null) {
                int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast14397_PlaylistManager.getPlaylist();
                showTrack(trackIndex);
            }
        }

        ActivityHooks.onCreate(this);
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds entries from the cache and player state each time the menu opens. Without a cache
     * service or a playlist only the header is set, and an id already in the menu is never added
     * twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu==null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCache==null) || (playlist==null)) {
            return;
        }

        AudioItem item=playlist.getItem(currentTrack);

        // Remote items not yet cached get download, cancel and stream entries; local, asset or
        // cached items fall to the else branch, with play, pause and stop.
        if ((item!=null) &&
            (item.isRemote()) &&
            (!audioCache.isCached(getCurrentUrl()))) {
            if ((offlineEnabled) &&
                (canDownload(getCurrentUrl()))) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheStatus status=(audioCache!=null) ?
                    audioCache.getStatus(getCurrentUrl()) :
                    CacheStatus.NONE;

            // Streaming is offered only when the item isn't already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream=((status!=CacheStatus.STREAMING) &&
                    (status!=CacheStatus.DOWNLOADING) &&
                    (status!=CacheStatus.DOWNLOADED) &&
                    (status!=CacheStatus.PLAYING) &&
                    (status!=CacheStatus.PAUSED));

            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if ((isCurrentTrackActive()) && (audioService.isPlaying())) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if ((isCurrentTrackActive()) &&
                    ((audioService.isPlaying()) || (audioService.isPaused()))) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService!=null) {
                if ((!isCurrentTrackActive()) || (!audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if ((isCurrentTrackActive()) && (audioService.isPlaying())) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if ((isCurrentTrackActive()) &&
                    ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if ((!isCurrentTrackActive()) || (!audioService.isPlaying())) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        }

        // Rewind appears only when the bar has moved past the start.
        if ((seekBar!=null) && (seekBar.getProgress()>0)) {
            addMenuItem(menu,18, R.string.audio_context_menu_rewind);
        }

        if (audioCache.isCached(getCurrentUrl())) {
            addMenuItem(menu,19,R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog=DialogFactory.create(this);
                break;

            default:
                dialog=super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    /**
     * Keeps references to the toggled items for updateMenuItems and updateGotoItem, and fills the
     * share intent from the shown track.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu,menu);

        goToTrackItem=menu.findItem(R.id.goto_current_track);

        downloadItem=menu.findItem(R.id.download);
        cancelDownloadItem=menu.findItem(R.id.cancel_download);
        deleteItem=menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem!=null) {
                ShareActionProvider shareActionProvider =
                 (ShareActionProvider)shareItem.getActionProvider();

                if (shareActionProvider!=null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");

                    String shareTrack="";
                    String podcastTitle=getTitle().toString();

                    if (playlist!=null) {
                        AudioItem currentItem=playlist.getItem(currentTrack);

                        if (currentItem!=null) {
                            String itemTitle = currentItem.getTitle();
                            String itemArtist = currentItem.getArtist();
                            String itemAlbum = currentItem.getAlbum();
                            String itemDateString = currentItem.getDate();

                            boolean hasAuthor = (itemArtist != null) &&
                                    (itemArtist.length() > 0);

                            boolean hasAlbum = (itemAlbum != null) &&
                                    (itemAlbum.length() > 0);

                            boolean hasDate = (itemDateString != null) &&
                                    (itemDateString.length() > 0);

                            // Details follow the title in parentheses. With artist A, album B and
                            // a readable date, the text is "T (A, B, <date>)" followed by a space
                            // and the item's URI.
                            if (hasAuthor || hasAlbum || hasDate) {
                                itemTitle += " (";

                                if (hasAuthor) {
                                    itemTitle += itemArtist;

                                    if (hasAlbum) {
                                        itemTitle += ", " + itemAlbum;
                                    }

                                    if (hasDate) {
                                        Date itemDate = DateParser.parse(itemDateString);

                                        if (itemDate != null) {
                                            itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    itemTitle += itemAlbum;

                                    if (hasDate) {
                                        Date itemDate = DateParser.parse(itemDateString);

                                        if (itemDate != null) {
                                            itemTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }

                                if (hasDate && !hasAuthor && !hasAlbum) {
                                    Date itemDate = DateParser.parse(itemDateString);

                                    if (itemDate != null) {
                                        itemTitle += DateUtils.formatDateTime(this, itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                itemTitle += ")";
                            }

                            shareTrack = itemTitle + " ";
                            shareTrack += currentItem.getUri();
                        }
                    } else {
                        // Without a playlist the podcast's title is shared instead of an item.
                        shareTrack=podcastTitle;
                    }

                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTrack));

                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            // With sharing off, the share item is removed from the menu instead of being hidden.
            menu.removeItem(R.id.share);
        }

        // ActionBarHelper adds its own items after the inflated ones; onOptionsItemSelected passes
        // unknown ids to it.
        ActionBarHelper.addMenuItems(menuInflater, menu, true);

        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        // Drops the image and background drawables so the view no longer holds them after the
        // activity is destroyed.
        if (backgroundImage!=null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage=null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent!=null) {
            setIntent(intent);

            // The playlist is replaced only when the manager has one, and a track is shown only
            // for an explicit TRACK_INDEX.
            Playlist newPlaylist=Podcast14397_PlaylistManager.getPlaylist();

            if (newPlaylist!=null) {
                playlist=newPlaylist;
            }

            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrack!=-1) {
                showTrack(newTrack);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        Intent deleteIntent=null;
        Intent downloadIntent=null;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this,PodcastPreferences.class));
                break;

            case R.id.goto_current_track:
                if (playlist!=null) {
                    // Local variable that shadows the field: it holds the playlist's current
                    // index, -1 when there is none.
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                if (isPlayingPlaylistTrack()) {
                    startService(
                            new Intent("com.ralvedex.maha.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class)
                    );
                }
                break;

            case R.id.download:
                if (audioCache!=null) {
                    audioCache.downloadAudio(getCurrentUrl(),false,false);
                } else {
                    downloadIntent=new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    downloadIntent.putExtra("com.ralvedex.maha.extra.FROM_URI",getCurrentUrl());
                    downloadIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY",false);

                    startService(downloadIntent);
                }
                break;

            case R.id.cancel_download:
                if (audioCache!=null) {
                    audioCache.cancelDownload(getCurrentUrl());
                }
                break;

            case R.id.rewind:
                if (isPlayingPlaylistTrack()) {
                    audioService.seekTo(0);

                    if ((audioCache!=null) && (playlist!=null)) {
                        AudioItem currentItem=playlist.getCurrentItem();

                        if (currentItem!=null) {
                            audioCache.setItemSize(currentItem.getUri(),0);
                        }
                    }

                    if (getSeekBar()!=null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            case R.id.delete:
                if (audioCache!=null) {
                    audioCache.deleteItem(getCurrentUrl());
                } else {
                    deleteIntent=new Intent("com.ralvedex.maha.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    deleteIntent.putExtra("com.ralvedex.maha.extra.FROM_URI",getCurrentUrl());

                    startService(deleteIntent);
                }
                break;

            default:
                result=true;

                // Unknown items go first to ActionBarHelper, then to the superclass; false is
                // returned only when neither handles the item.
                if (!ActionBarHelper.handleMenuItem(this, item)) {
                    if (!super.onOptionsItemSelected(item)) {
                        result=false;
                    }
                }
                break;
        }

        return(result);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id,dialog);
    }

    /**
     * Recomputes visibility each time the menu is prepared, unlike updateMenuItems, which only
     * changes what differs. Here cancel also shows for queued downloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem!=null) {
            if ((playlist!=null) && (audioService!=null)) {
                boolean playlistVisible = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                goToTrackItem.setVisible((playlistVisible) &&
                        (currentTrackIndex != -1) &&
                        (currentTrackIndex != currentTrack));
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // offlineEnabled gates all three cache items here, together with a bound cache and a
        // playlist.
        if ((offlineEnabled) && (audioCache!=null) && (playlist!=null)) {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(currentTrack);

            boolean downloadable = ((currentItem!=null) &&
                    (currentItem.isRemote()) &&
                    (!audioCache.isCached(currentUrl)));

            if (downloadItem!=null) {
                boolean show = ((downloadable) &&
                        (canDownload(currentUrl)));

                downloadItem.setVisible(show);
            }

            if (cancelDownloadItem!=null) {
                boolean show = ((downloadable) &&
                        (isQueuedOrDownloading(currentUrl)));

                cancelDownloadItem.setVisible(show);
            }

            if (deleteItem!=null) {
                boolean show = ((currentItem!=null) &&
                        (audioCache.isCached(getCurrentUrl())));

                deleteItem.setVisible(show);
            }
        } else {
            if (downloadItem!=null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem!=null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem!=null) {
                deleteItem.setVisible(false);
            }
        }

        return(super.onPrepareOptionsMenu(menu));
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
        return(super.onRetainNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore the shown track after the activity is recreated.
        outState.putInt("Track",currentTrack);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        // A playlist already set, for example by onNewIntent, is kept.
        if (playlist==null) {
            playlist=Podcast14397_PlaylistManager.getPlaylist();
        }

        if (playlist!=null) {
            // A restored or already shown track wins over the TRACK_INDEX extra of the launching
            // intent.
            if (currentTrack!=-1) {
                showTrack(currentTrack);
            } else {
                Intent incomingIntent = getIntent();

                if (incomingIntent!=null) {
                    int trackIndex = incomingIntent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex!=-1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        streamMode=PodcastPreferences.getDefaultPlayMode(this);

        // bindService with BIND_AUTO_CREATE creates the audio service if needed. The START action
        // and player type 2 travel in the bind intent, and serviceBinding blocks a second bind
        // until onStop.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding=true;

            Intent startIntent=new Intent("com.ralvedex.maha.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);

            startIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE",
                    2);

            bindService(startIntent,
                    audioConnection,
                    BIND_AUTO_CREATE);
        }

        // The cache service is bound the same way; its connection switches it to this podcast's
        // cache file.
        if ((!cacheServiceBound) && (!cacheServiceBinding)) {
            cacheServiceBinding=true;
            Intent startIntent=new Intent("com.ralvedex.maha.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            bindService(startIntent,
                    cacheConnection,
                    BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so each start registers exactly one.
        if (audioServiceReceiver==null) {
            IntentFilter filter=new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvedex.maha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                    new Podcast14397_Episode$AudioServiceReceiver(this);

            if (audioServiceReceiver !=null) {
                registerReceiver(audioServiceReceiver,filter);
            }
        }

        if (fileDownloaderReceiver ==null) {
            IntentFilter filter=new IntentFilter("com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver =
                    new Podcast14397_Episode$FileDownloaderReceiver(this);

            if (fileDownloaderReceiver !=null) {
                registerReceiver(fileDownloaderReceiver,filter);
            }
        }

        if (audioCacheServiceReceiver==null) {
            IntentFilter filter=new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver =
                    new Podcast14397_Episode$AudioCacheServiceReceiver(this);

            if (audioCacheServiceReceiver !=null) {
                registerReceiver(audioCacheServiceReceiver,filter);
            }
        }

        // Draws the bar from whatever is bound so far; the service connections draw again once
        // they arrive.
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved to this podcast's file before unbinding, through the bound object if
        // there is one, otherwise through a SAVE_CACHE intent.
        if (audioCache != null) {
            audioCache.saveCache("Podcast14397_cache.dat");
        } else {
            Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.SAVE_CACHE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            intent.putExtra("com.ralvedex.maha.extra.FILENAME","Podcast14397_cache.dat");
            startService(intent);
        }

        // Unbinds also while a bind is only pending, and clears both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBinding=false;
            serviceBound=false;
            audioService=null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBinding=false;
            cacheServiceBound=false;
            audioCache=null;
        }

        if (audioServiceReceiver !=null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver =null;
        }

        if (fileDownloaderReceiver !=null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver =null;
        }

        if (audioCacheServiceReceiver !=null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver =null;
        }

        // Views are dropped so the next start looks them up again.
        statusText=null;

        seekBar=null;

        ActivityHooks.onStop(this);
    }

    /**
     * Takes the bound audio service and shows the track and player state from it.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast14397_Episode episode;

        AudioServiceConnection(Podcast14397_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.audioService = (AudioService) ((LocalBinder) service).getService();
            episode.serviceBound = true;
            // Clearing the binding flag lets a later sendToService call resync the bar rather than
            // bind again.
            episode.serviceBinding = false;
            // The track first: its stopped look resets the bar, which syncPlayerUi then restores.
            episode.showTrack(episode.currentTrack);
            episode.syncPlayerUi();
            episode.updateGotoItem();
            episode.updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only bound is cleared; binding stays false, so onStop does not unbind a connection
            // that is already gone.
            episode.audioService = null;
            episode.serviceBound = false;
        }
    }

    /**
     * Takes the bound cache service, switches it to this podcast's cache file and shows the
     * track's cache status and saved position.
     */
    static class AudioCacheConnection implements ServiceConnection {
        private final Podcast14397_Episode episode;

        AudioCacheConnection(Podcast14397_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
            episode.cacheServiceBound = true;
            episode.cacheServiceBinding = false;
            // Switched before any status or position is read, so those reads come from this
            // podcast's file.
            episode.audioCache.switchCache("Podcast14397_cache.dat");

            // Status and position are only shown for a valid track; the menu is refreshed in any
            // case.
            if ((episode.playlist!=null) && (episode.playlist.isValidIndex(episode.currentTrack))) {
                episode.updateStatusFor(episode.getCurrentUrl());
                episode.updateProgressFor(episode.getCurrentUrl());
            }
            episode.updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCache = null;
            episode.cacheServiceBound = false;
        }
    }

    /**
     * Plays the shown track in the default play mode.
     */
    static class PlayClickListener implements View.OnClickListener {
        private final Podcast14397_Episode episode;

        PlayClickListener(Podcast14397_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            episode.playTrack(episode.streamMode);
        }
    }

    /**
     * Pauses the shown track when it plays.
     */
    static class PauseClickListener implements View.OnClickListener {
        private final Podcast14397_Episode episode;

        PauseClickListener(Podcast14397_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            episode.pauseIfPlaying();
        }
    }

    /**
     * Shows the player's time while it plays the shown track.
     */
    static class TickerCallback implements ListUpdater.Callback {
        private final Podcast14397_Episode episode;

        TickerCallback(Podcast14397_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onUpdate() {
            // Updates only while not dragging and while the service plays the shown track of this
            // playlist.
            if ((!episode.seeking) && (episode.isCurrentTrackActive()) && (episode.audioService.isPlaying())) {
                episode.setCurrentTime(TimeFormatter.formatMillis(episode.audioService.getPosition()));
            }
        }
    }

    /**
     * Moves the seek bar with the player; syncPlayerUi posts it again while playing.
     */
    static class ProgressRunnable implements Runnable {
        private final Podcast14397_Episode episode;

        ProgressRunnable(Podcast14397_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            if (episode.getSeekBar()!=null) {
                // One pending update at a time.
                episode.seekBar.removeCallbacks(this);
            }

            // While the user drags, the loop stops here, because syncPlayerUi is what posts the
            // next run.
            if (!episode.seeking) {
                episode.syncPlayerUi();
            }
        }
    }

    /**
     * A drag shows its time; on release the player seeks when it is on the shown track,
     * otherwise the position is saved for the track.
     */
    static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast14397_Episode episode;

        SeekListener(Podcast14397_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags change the time text here; programmatic setProgress calls from
            // syncPlayerUi set the text themselves.
            if (episode.seeking) {
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            episode.seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared first, so the ticker and the progress loop can resume after the release.
            episode.seeking = false;
            int position = seekBar.getProgress();

            // Position in milliseconds. When the shown track isn't the one playing, the position
            // is stored in the cache instead, and playTrack later sends it as SEEK_TO from the
            // bar.
            if (episode.isCurrentTrackActive()) {
                episode.audioService.seekTo(position);
            } else if ((episode.audioCache!=null) && (episode.playlist!=null)) {
                episode.audioCache.setItemSize(episode.getCurrentUrl(), position);
            }
        }
    }
}
