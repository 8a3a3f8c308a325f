/*
 * Shows one episode of a podcast playlist with its details, play and pause controls, a seek bar
 * and download options, and drives playback and caching through AudioService and
 * AudioCacheService. onStart loads the playlist and track, binds both services and registers the
 * three broadcast receivers; onStop saves the cache, unbinds, unregisters and clears the service
 * fields. The receivers and nested listener classes read and change this activity's
 * package-private fields, such as audioService, audioCache, playlist and currentTrack, directly.
 * Because the services connect asynchronously, each connection callback applies the track's status
 * and position again.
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

public class Podcast14396_Episode extends SherlockActivity {
	/**
	 * Bound player; null before its connection arrives, after a disconnect and after onStop.
	 */
	AudioService audioService;
	/**
	 * Bound cache service, null under the same conditions; while it is null, download and delete
	 * requests fall back to intents sent to AudioCacheService.
	 */
	AudioCacheService audioCache;
	
	/**
	 * True from onServiceConnected until onStop or a disconnect.
	 */
	boolean serviceBound;
	/**
	 * Set when bindService is called and cleared on connection, so onStart and startAudioService
	 * do not bind again while a connection is still on its way.
	 */
	private boolean serviceBindPending;
	boolean cacheBound;
	private boolean cacheBindPending;
	
	/**
	 * -1 until onCreate looks up this podcast's index among the action bar titles; a negative
	 * result makes the action bar show the app name.
	 */
	int titleIndex = -1;
	Playlist playlist;
	/**
	 * Index of the shown episode in playlist, -1 when none; kept across recreation through
	 * onSaveInstanceState and compared with the player's track index to tell whether the player is
	 * on this episode.
	 */
	int currentTrack = -1;
	
	// Menu items
	private MenuItem gotoCurrentItem;
	
	// Options menu items
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// Top UI
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * Package-private so the cache and downloader receivers can look it up, size it and hide it.
	 */
	ProgressBar downloadProgress;
	SeekBar seekBar;
	
	// Background image
	private ImageView backgroundImage;
	
	// Media control buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// View that contains all the buttons
	private View buttonsView;
	
	/**
	 * Shared by all instances; gates the download entries of the context menu and the options
	 * menu.
	 */
	private static boolean downloadAllowed = true;
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	
	/**
	 * The cache file that this screen switches the cache service to on connection and saves on
	 * stop; AudioCacheServiceReceiver tests LOADED broadcasts against the same name.
	 */
	private static final String CACHE_PERSIST_FILE = "Podcast14396_cache.dat";
	
	// Player-related
	private static final int PLAYER_TYPE = 2;
	private static final String TRACK_INDEX_EXTRA =
		"com.ralvedex.maha.extra.TRACK_INDEX";
	
	private static final String INSTANCE_STATE_TRACK_KEY = "Track";
	
	// Receivers
	private Podcast14396_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast14396_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast14396_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	// Whether the share action is shown
	private boolean shareEnabled = false;
	
	// Context menu IDs
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	
	// Default play mode
	PlayMode playMode = PlayMode.STREAM;
	
	// Handler for delayed UI updates
	final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * Drives TimeTextToggler; showTimeDisplay starts it and stopProgressTimer stops it.
	 */
	private ListUpdater progressHelper = new ListUpdater(new TimeTextToggler(this));
	/**
	 * Posted on the seek bar by updateSeekBar one second ahead while playing; it removes pending
	 * copies of itself and calls updateSeekBar, which posts it again.
	 */
	Runnable positionUpdater = new PositionUpdateTask(this);
	
	/**
	 * Looks the seek bar up on first use and keeps it. It returns null when the layout has none,
	 * and callers that get a non-null result then use the field directly.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	// Returns the cached status of a file, or the fallback if none is known
	final CacheStatus resolveStatus(String fileUri, CacheStatus fallback) {
		final CacheStatus status =
			audioCache != null ? audioCache.getStatus(fileUri) : CacheStatus.NONE;
		
		return (status == CacheStatus.NONE) ? fallback : status;
	}
	
	// Show the given track's details and player state
	void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				currentTrack = trackIndex;
				
				final String title = item.getTitle();
				final String description = item.getDescription();
				String dateReleased = "";
				
				// A parsable date is shown as an abbreviated span relative to now, at minute
				// resolution; an unparsable one is shown as written; a missing or empty date hides
				// the date view.
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date releaseDate = DateParser.parse(item.getDate());
					
					Date now = new Date();
					dateReleased = (releaseDate != null) ?
						DateUtils.getRelativeTimeSpanString(releaseDate.getTime(),
							now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE |
							DateUtils.FORMAT_ABBREV_MONTH).toString()
						: item.getDate();
				}
				
				TextView view = (TextView) findViewById(R.id.title_text);
				
				if (view != null) {
					view.setText(title);
				}
				
				view = (TextView) findViewById(R.id.track_text);
				
				// Shown one-based: track 0 of a 12-item playlist fills x_of_y with 1 and 12.
				if (currentTrack != -1 && playlist != null) {
					final String trackInfo = getString(R.string.x_of_y,
						(currentTrack + 1), playlist.size());
					
					if (view != null) {
						view.setText(trackInfo);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				view = (TextView) findViewById(R.id.date_text);
				
				if (dateReleased != null && dateReleased.length() > 0) {
					if (view != null) {
						view.setText(dateReleased);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				view = (TextView) findViewById(R.id.description_text);
				
				if (view != null) {
					if (description != null) {
						view.setText(description);
					}
					else {
						view.setText(getString(R.string.no_description));
					}
				}
				
				TextView headingView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				
				view = (TextView) findViewById(R.id.artist_text);
				
				// A null artist counts as empty, which hides the heading, the divider line and the
				// text together.
				final String artist = (item.getArtist() != null) ? item.getArtist() : "";
				
				if (artist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (view != null) {
						view.setText(artist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
	
				// Initialize status for item
				updateStatusFor(item.getUri());
				
				// Initialize progress for item
				updateProgressFor(item.getUri());
				
				// Duration is in seconds while the seek bar counts milliseconds, so 90 s gives a
				// maximum of 90000. A duration of 0 or less leaves the total time and the maximum
				// unchanged.
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				
				// Both depend on currentTrack, so they run after it is updated.
				updateGotoItem();
				updateDownloadMenu();
				
				// Applies the player's present state the same way AudioServiceReceiver handles a
				// STATE_CHANGED broadcast, so a track loaded while the player is already running
				// shows matching controls and status.
				if (audioService != null) {
					final boolean playing = audioService.isPlaying();
					
					setPlayButtonState(playing);
					
					final PlayerState state = audioService.getState();
					
					if (state == PlayerState.Playing) {
						updateSeekBar();
						showTimeDisplay();
						setStatus(resolveStatus(getCurrentUri(),
							CacheStatus.PLAYING));
					}
					else if (state == PlayerState.Paused) {
						stopProgressTimer();
						setStatus(CacheStatus.PAUSED);
					}
					else if (state == PlayerState.Stopped) {
						resetProgress();
						showTimeDisplay();
						setStatus(resolveStatus(getCurrentUri(),
							CacheStatus.STOPPED));
					}
					else if (state == PlayerState.Preparing) {
						showTimeDisplay();
						
						if (playlist != null) {
							AudioItem preparingItem =
								playlist.getItem(currentTrack);
							
							if (preparingItem != null &&
							  preparingItem.isRemote() &&
							  (audioCache == null ||
							   !audioCache.isCached(preparingItem.getUri()))) {
								showStatus(getString(R.string.buffering)); 
							}
						}
					}
				}
				
				final String breadcrumb =
					"Podcast (" + ActionBarHelper.getTitle(this, titleIndex) + ")";
			}
		}
	}
	
	// Send intent to start player service
	void startAudioService(Intent intent) {
		startService(intent);
		
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	// Add a context menu item if it doesn't already exist
	private static void addMenuItem(ContextMenu menu, int code, int labelId) {
		// Skips ids already in the menu, so each id appears at most once.
		if (menu.findItem(code) == null) {
			menu.add(Menu.NONE, code, Menu.NONE, labelId);
		}
	}
	
	// Update status text
	void setStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			// STOPPED and READY show no text; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	// Send play message to audio service
	void startPlayback(PlayMode playMode) {
		if (playlist != null) {
			final boolean validTrack = playlist.isValidIndex(currentTrack);
			
			if (validTrack) { 
				// Gives the bound player this playlist before the play intent, whose TRACK_INDEX
				// indexes into it.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					audioService.setPlayWhenReady(true);
				}
				
				AudioItem item = playlist.getItem(currentTrack);
				
				if (item != null) {
					if (item.isLocal() || item.isAsset()) {
						final Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
							 getApplicationContext(), AudioService.class);
						
						intent.putExtra(TRACK_INDEX_EXTRA, currentTrack);
						intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", PLAYER_TYPE);
						
						// The seek bar position in milliseconds, or 0 without a seek bar, is sent
						// as the start point and also stored for the item.
						final int seekPos = getSeekPosition();
						
						intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPos);
						
						// Grab this as the current position in the item
						if (audioCache != null) {
							audioCache.setItemSize(item.getUri(), seekPos);
						}
						
						setStatus(CacheStatus.PLAYING);
						startAudioService(intent);
					}
					else if (!item.isUnavailable() && item.isRemote()) {
						// Remote file: play from cache, stream or download
						if (audioCache != null) {
							// Check if cached
							if (audioCache.isCached(item.getUri())) {
								final Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								
								intent.putExtra(TRACK_INDEX_EXTRA, currentTrack);
								intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", PLAYER_TYPE);
								
								final int seekPos = getSeekPosition();
								
								intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPos);
								
								// Grab this as the current position in the item
								audioCache.setItemSize(item.getUri(), seekPos);
							
								// Labels the status STREAMING when the player is already streaming
								// this very file, even though a cached copy exists.
								if (audioService != null &&
								  isCurrentFile(audioService.getCurrentItem().getUri()) &&
								  audioService.isStreaming()) {
									setStatus(CacheStatus.STREAMING);
								}
								else {
									setStatus(CacheStatus.PLAYING);
								}
								
								startAudioService(intent);
							}
							else if (playMode == PlayMode.STREAM) {
								final Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								
								intent.putExtra(TRACK_INDEX_EXTRA, currentTrack);
								intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", PLAYER_TYPE);
								
								final int seekPos = getSeekPosition();
								
								intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPos);
								
								// Grab this as the current position in the item
								audioCache.setItemSize(item.getUri(), seekPos);
								
								// Conversely, a file the player already plays locally keeps the
								// PLAYING label.
								if (audioService != null &&
								  isCurrentFile(audioService.getCurrentItem().getUri()) &&
								  audioService.isPlayingLocal()) {
									setStatus(CacheStatus.PLAYING);
								}
								else {
									setStatus(CacheStatus.STREAMING);
								}
								
								startAudioService(intent);
							}
							else if (canDownload(item.getUri())) {
								final String fromUri = item.getUri();
								
								// Download item
								if (fromUri != null && fromUri.length() > 0) {
									// Check if external media is available
									if (StorageChecker.isExternalStorageAvailable()) {
										// Downloads need external storage; the current seek
										// position is stored first, as on the other routes.
										audioCache.setItemSize(item.getUri(), getSeekPosition());
										
										// The third argument is true, as for the download-and-play
										// menu entry, whose intent fallback sends it as AUTOPLAY;
										// a false return means the download did not start and the
										// user sees a toast.
										if (!audioCache.downloadAudio(fromUri, false, true)) {
											final Toast toast =
												Toast.makeText(this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG);
											toast.show();
										}
									}
									else {
										final Toast toast =
											Toast.makeText(this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
						}
						else {
							final Toast toast = Toast.makeText(this,
								R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			}
		}
	}

	// Set state of play button
	void setPlayButtonState(boolean playing) {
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
			buttonsView.setOnClickListener(
				(playing == true) ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility((playing == true) ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility((playing != true) ? View.GONE : View.VISIBLE);
		}
	}

	// See if file download is possible
	private boolean canDownload(String fromUri) {
		if (audioCache != null) {
			final CacheStatus status = audioCache.getStatus(fromUri);
			
			return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		}
		
		return false;
	}

	// Return true if the audio service holds this playlist
	private boolean isCurrentPlaying() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		
		return false;
	}

	// Return true if current file queued or downloading
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(fromUri);
			
			return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		
		return false;
	}

	// Check if this is the current track
	private boolean isPlayingCurrentTrack() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.getTrackIndex() == currentTrack;
		}
		
		return false;
	}

	// Return true if file is currently set to URI
	final boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	// Pause playback of the current track
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
			  audioService.getTrackIndex() == currentTrack) {
				if (audioCache != null) {
					audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				
				startService(new Intent("com.ralvedex.maha.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
			}
		}
	}
	
	// Set status text
	final void showStatus(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(status);
		}
	}
	
	// Get position from seekbar
	private int getSeekPosition() {
		// 0 when the layout has no seek bar.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	// Show the cache status of a file
	final void updateStatusFor(String fileUri) {
		if (audioCache != null) {
			setStatus(audioCache.getStatus(fileUri));
		}
	}
	
	// Get current URI
	final String getCurrentUri() {
		// Returns an empty string when there is no playlist or no item for the current track.
		final AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
		
		return (item != null) ? item.getUri() : "";
	}
	
	// Get length played from bookmark for file
	final void updateProgressFor(String fileUri) {
		if (audioCache != null) {
			final int progress = audioCache.getItemCode(fileUri);
			
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	// Update "goto current item" state
	final void updateGotoItem() {
		if (gotoCurrentItem != null) {
			final boolean oldState = gotoCurrentItem.isVisible();
			
			boolean newState = audioService != null &&
			                   currentTrack != -1 &&
			                   isCurrentPlaying() &&
			                   !(playlist != null && playlist.getCurrentIndex() == currentTrack);
			
			if (oldState != newState) {
				gotoCurrentItem.setVisible(newState);
				invalidateOptionsMenu();
			}
		}
	}
	
	// Set total time
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	// Update download menu
	final void updateDownloadMenu() {
		boolean invalidate = false;
		
		if (audioCache != null && playlist != null) {
			final String fileUri = getCurrentUri();
			final AudioItem current = playlist.getItem(currentTrack);
			
			final boolean isAudio = current != null &&
				current.isRemote() &&  !audioCache.isCached(fileUri);
			
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = isAudio && canDownload(fileUri);
				
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible =
					isAudio && (audioCache != null &&
						audioCache.getStatus(fileUri) == CacheStatus.DOWNLOADING);
			
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible =
					audioCache.isCached(getCurrentUri());
				
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}
	
	// Set position
	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	
	// Reset progress
	final void resetProgress() {
		// Puts the bar at the start and the time text at 0:00; without a bar only the text is
		// reset.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	// Update seek bar to current position
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			final Playlist localPlaylist = playlist;
			
			final boolean currentTrackLoaded =
				localPlaylist != null && localPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.getTrackIndex() == currentTrack;
			
			if (audioService.isPrepared() && currentTrackLoaded) {
				// The player's duration and position are in milliseconds, as formatMillis shows;
				// the maximum is reset from the player on each call.
				seekBar.setMax(audioService.getDuration());
				
				final int playPos = audioService.getPosition();
				
				if (playPos > 0) {
					seekBar.setProgress(playPos);
					setCurrentTime(TimeFormatter.formatMillis(playPos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				final int totalTime = audioService.getDuration();
				
				if (totalTime > 0) {
					setTotalTime(TimeFormatter.formatMillis(totalTime));
				}
				else {
					setTotalTime("0:00");
				}
				
				// Schedules PositionUpdateTask one second ahead. It calls back into this method,
				// so the bar moves once a second until playback stops or the player leaves the
				// shown track.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000L);
				}
			}
			else {
				// Load from cache
				AudioItem item =
					localPlaylist != null ? localPlaylist.getItem(currentTrack) : null;
				
				if (audioCache != null && item != null) {
					final int cachedPos = audioCache.getItemCode(item.getUri());
					
					if (cachedPos > 0) {
						seekBar.setProgress(cachedPos);
						setCurrentTime(TimeFormatter.formatMillis(cachedPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// Without a cache service or an item, the bar is zeroed but the time text is
					// left as it was.
					seekBar.setProgress(0);
				}
			}
			
			// A fresh listener on each call replaces the earlier one.
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
	
			// The pause button shows only when the player is playing and is on the shown track.
			setPlayButtonState((audioService.isPlaying() && currentTrackLoaded) != false);
		}
	}
	
	// Called when playback pauses
	final void stopProgressTimer() {
		if (progressHelper != null) {
			progressHelper.stop();
		}
	}
	
	// Show time display
	final void showTimeDisplay() {
		// Does nothing until setCurrentTime has found currentTimeText, which happens only once a
		// time has been set.
		if (progressHelper != null && currentTimeText != null) {
			progressHelper.start();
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
		boolean result = true;
		
		switch (item.getItemId()) {
			case CONTEXT_MENU_STOP: {
				// Stop is sent whenever the player holds this playlist, even if it is on another
				// track.
				if (isCurrentPlaying()) {
					startService(new Intent("com.ralvedex.maha.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
				}
				
				break;
			}
			
			case CONTEXT_MENU_PAUSE: {
				// Pause applies only when the player is on the shown track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				
				break;
			}
			
			case CONTEXT_MENU_PLAY: {
				startPlayback(playMode);
				
				break;
			}
			
			case CONTEXT_MENU_STREAM: {
				startPlayback(PlayMode.STREAM);
				
				break;
			}
					
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				
				break;
			}
					
			case CONTEXT_MENU_DOWNLOAD: {
				if (audioCache != null) {
					// The third argument is false, matching AUTOPLAY false in the intent fallback.
					audioCache.downloadAudio(getCurrentUri(), false, false);
				}
				else {
					Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				
				break;
			}
			
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (audioCache != null) {
					audioCache.downloadAudio(getCurrentUri(), false, true);
				}
				else {
					final Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
					
					startService(intent);
				}
				
				break;
			}
					
			// Seeks the player to 0 and stores 0 for the playlist's current item, which may differ
			// from the shown one; the seek bar is reset only when the player is on the shown
			// track.
			case CONTEXT_MENU_REWIND: {
				if (isCurrentPlaying()) {
					audioService.seekTo(0);
						
					if (audioCache != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCache.setItemSize(currentItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
						
				break;
			}
					
			case CONTEXT_MENU_DELETE: {
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				
				break;
			}
			
			default: {
				result = super.onContextItemSelected(item);
			}
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize layout for episode view
		setContentView(R.layout.podcast_episode_podcast14396);
		
		TextView statusView = (TextView) findViewById(R.id.status_text);
		
		if (statusView != null) {
			try {
				// An unparsable colour leaves the layout's text colour.
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e) {
			}
		}
		
		// Get buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			// Both buttons and their container open the same context menu on a long press.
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
		
		// Find title index for podcast
		if (titleIndex == -1) {
			titleIndex = ActionBarHelper.findTitleIndex(this,
				"com.ralvedex.maha.Podcast14396");
		}
			
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true,
				actionBarHelper.getTitle(this, "list"));
			
			if (titleIndex >= 0) {
				ActionBarHelper.setTitle(actionBar,
					ActionBarHelper.getTitle(this, titleIndex));
			}
			else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
			
		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
				R.drawable.podcast14396_background_image);
		}
		
		final View frostingView = findViewById(R.id.background_frosting);
		
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}
		
		if (savedInstanceState != null) {
			// The restored index is loaded by onStart once the playlist is in place.
			currentTrack = savedInstanceState.getInt(INSTANCE_STATE_TRACK_KEY);
			
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		
		if (playlist != null && currentTrack == -1) {
			Intent intent = this.getIntent();
			
			if (intent != null) {
				// Activity intents use the short TRACK_INDEX key, not the TRACK_INDEX_EXTRA used
				// for service intents.
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast14396_PlaylistManager.getPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		ActivityHooks.onCreate(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	  ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCache != null && playlist != null) {
				final AudioItem item = playlist.getItem(currentTrack);
				
				if (item != null && item.isRemote() &&
				  !audioCache.isCached(getCurrentUri())) {
					if (downloadAllowed) {
						// Enable download option
						if (canDownload(getCurrentUri())) {
							addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
									R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, CONTEXT_MENU_DOWNLOAD,
								R.string.audio_context_menu_download);
						}
					}
					
					// Enable "cancel download" option
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
					}
					
					// Enable streaming option for current track?
					final String fileUri = getCurrentUri();
					
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					boolean isStreamable = (audioCache != null) ? true : false;
					
					if (audioCache != null) {
						final CacheStatus status =
							audioCache.getStatus(fileUri);
						
						if (status == CacheStatus.STREAMING ||
						  status == CacheStatus.DOWNLOADING ||
						  status == CacheStatus.DOWNLOADED ||
						  status == CacheStatus.PLAYING ||
						  status == CacheStatus.PAUSED) {
							isStreamable = false;
						}
					}
					
					if (isStreamable) {
						// Enable "stream" option
						addMenuItem(menu, CONTEXT_MENU_STREAM,
							R.string.audio_context_menu_stream);
					}
					
					// audioService is read only after isPlayingCurrentTrack, which is false when
					// it is null.
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_PAUSE,
							R.string.audio_context_menu_pause);
					}
					
					if (isPlayingCurrentTrack() &&
					  (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_STOP,
							R.string.audio_context_menu_stop);
					}
				}
				else {
					if (audioService != null) {
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_PLAY,
								R.string.audio_context_menu_play);
						}
						
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_PAUSE,
								R.string.audio_context_menu_pause);
						}
						
						if (isPlayingCurrentTrack() &&
						  (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, CONTEXT_MENU_STOP,
								R.string.audio_context_menu_stop);
						}
					}
					else {
						// Here audioService is null, so isPlayingCurrentTrack is false and play is
						// always added.
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, CONTEXT_MENU_PLAY,
								R.string.audio_context_menu_play);
						}
					}
				}
				
				// Offered whenever the seek bar is past the start, whatever the player is doing.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, CONTEXT_MENU_REWIND,
						R.string.audio_context_menu_rewind);
				}
				
				// Enable delete option
				if (audioCache.isCached(getCurrentUri())) {
					addMenuItem(menu, CONTEXT_MENU_DELETE,
						R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 0: {
				return DialogFactory.create(this);
			}
			
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				ShareActionProvider shareProvider =
					(ShareActionProvider) item.getActionProvider();
				
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					
					String s = "";
					String episodeTitle = getTitle().toString();
					
					if (playlist != null) {
						AudioItem subject = playlist.getItem(currentTrack);
						
						if (subject != null) {
							String itemTitle = subject.getTitle();
							String artist = subject.getArtist();
							String albumTitle = subject.getAlbum();
							String releaseDate = subject.getDate();
							
							boolean useArtist = artist != null && artist.length() > 0;
							boolean useAlbum = albumTitle != null && albumTitle.length() > 0;
							boolean useDate = releaseDate != null && releaseDate.length() > 0;
						
							// The share text is the title, its details in parentheses, then the
							// URI. For example, title T, artist A, album B and a parsable date
							// give T (A, B, date) followed by the URI; a date that does not parse
							// is left out.
							if (useArtist || useAlbum || useDate) {
								itemTitle = itemTitle + " (";
							
								if (useArtist) {
									itemTitle = itemTitle + artist;
								
									if (useAlbum) {
										itemTitle = itemTitle + ", " + albumTitle;
									}
								
									if (useDate) {
										Date dt = DateParser.parse(releaseDate);
									
										if (dt != null) {
											itemTitle = itemTitle + ", " +
												DateUtils.formatDateTime(this, dt.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (useAlbum) {
									itemTitle = itemTitle + albumTitle;
								
									if (useDate) {
										Date dt = DateParser.parse(releaseDate);
									
										if (dt != null) {
											itemTitle = itemTitle + ", " +
												DateUtils.formatDateTime(this, dt.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
							
								if (useDate && !useArtist && !useAlbum) {
									Date dt = DateParser.parse(releaseDate);
							
									if (dt != null) {
										itemTitle = itemTitle +
											DateUtils.formatDateTime(this, dt.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							
								itemTitle = itemTitle + ")";
							}
						
							s = itemTitle + " ";
							s += subject.getUri();
						}
					}
					else {
						// Without a playlist the activity title is shared; with a playlist but no
						// item, the shared text is empty.
						s = episodeTitle;
					}
				
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, s));
				
					shareProvider.setShareIntent(intent);
				}
			}
		}
		else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addMenuItems(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			
			Playlist newPlaylist =
				Podcast14396_PlaylistManager.getPlaylist();
			
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.cancel_download: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				
				break;
			}
				
			case R.id.preferences: {
				Intent intent = new Intent(this,
					PodcastPreferences.class);
				
				startActivity(intent);
				
				break;
			}
			
			case R.id.download: {
				if (audioCache != null) {
					audioCache.downloadAudio(getCurrentUri(), false, false);
				}
				else {
					Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				
				break;
			}
			
			case R.id.goto_current_track: {
				if (playlist != null) {
					final int trackIndex = playlist.getCurrentIndex();
					
					// -1 means the playlist has no current track, which is reported with a toast.
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
					else {
						Toast toast = Toast.makeText(this,
							R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else {
					Toast toast = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				
				break;
			}
				
			case R.id.stop: {
				if (isCurrentPlaying()) {
					startService(new Intent("com.ralvedex.maha.audio.action.STOP",
						null, getApplicationContext(), AudioService.class));
				}
				
				break;
			}
		
			case R.id.rewind: {
				if (isCurrentPlaying()) { 
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null) {
						final AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCache.setItemSize(currentItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				break;
			}
				
			case R.id.delete: {
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentUri());
				}
				else {
					final Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null,
						 getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				
				break;
			}
			
			default: {
				if (!ActionBarHelper.handleMenuItem(this, item)) {
					result = super.onOptionsItemSelected(item);
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isCurrentPlaying =
					playlist.isSamePlaylist(audioService.getPlaylist());
				
				final int trackIndex = playlist.getCurrentIndex();
				
				gotoCurrentItem.setVisible(
					isCurrentPlaying && trackIndex != -1 &&
						trackIndex != currentTrack);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
			
		if (downloadAllowed && audioCache != null && playlist != null) {
			final String fileUri = getCurrentUri();
			final AudioItem item = playlist.getItem(currentTrack);
			
			// Download options apply only to remote files not yet cached
			if (item != null && item.isRemote() && !audioCache.isCached(fileUri)) {
				if (downloadItem != null) {
					downloadItem.setVisible(canDownload(fileUri));
				}
				
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(isQueuedOrDownloading(fileUri));
				}
				
				// Hidden here, since this branch requires the file not to be cached.
				if (deleteItem != null) {
					deleteItem.setVisible(audioCache.isCached(getCurrentUri()));
				}
			}
			else {
				if (downloadItem != null) {
					downloadItem.setVisible(false);
				}
				
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}
				
				if (deleteItem != null) {
					deleteItem.setVisible(audioCache.isCached(fileUri));
				}
			}
		}
		else {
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
		savedInstanceState.putInt(INSTANCE_STATE_TRACK_KEY, currentTrack);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		
		if (playlist == null) {
			playlist = Podcast14396_PlaylistManager.getPlaylist();
		}
		
		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			}
			else {
				final Intent intent = getIntent();
				
				if (intent != null) {
					final int trackIndex =
						intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on each start, so a changed preference applies on return to the screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind audio service as needed
		if (!serviceBound && !serviceBindPending) {
			// The pending flag blocks a second bind until the connection arrives; BIND_AUTO_CREATE
			// creates the service when needed.
			serviceBindPending = true;
			
			Intent intent = new Intent("com.ralvedex.maha.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			
			intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", PLAYER_TYPE);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind cache service as needed
		if (!cacheBound && !cacheBindPending) {
			// The cache service is bound without being started here; individual requests use
			// startService.
			cacheBindPending = true;
			
			Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register player broadcast receiver
		if (audioServiceReceiver == null) {
			final IntentFilter filter =
				new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
			
			filter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralvedex.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Podcast14396_Episode$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) { 
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Register file downloader progress broadcast receiver
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new
				IntentFilter("com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADED");
			
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast14396_Episode$FileDownloaderReceiver(this);
			
			if (fileDownloaderReceiver != null) { 
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		// Register cache broadcast receiver
		if (cacheReceiver == null) {
			final IntentFilter filter =
				new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
			
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new Podcast14396_Episode$AudioCacheServiceReceiver(this);
			
			if (cacheReceiver != null) { 
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Update seek bar, play button state etc.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCache != null) {
			// Saved on each stop, before the unbind below drops audioCache.
			audioCache.saveCache(CACHE_PERSIST_FILE);
		}
		else {
			Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.SAVE_CACHE", null,
				getApplicationContext(), AudioCacheService.class);
			
			intent.putExtra("com.ralvedex.maha.extra.FILENAME", CACHE_PERSIST_FILE);
			startService(intent);
		}
		
		// Unbinds when bound or still pending, since bindService was called in both cases.
		if (serviceBound || serviceBindPending) {
			// Unbind from service
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
			
			audioService = null;
		}
		
		if (cacheBound || cacheBindPending) {
			// Unbind from service
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			
			audioCache = null;
		}
		
		// Unregister broadcast receiver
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
		
		// Dropped so the next start looks these views up again.
		statusText = null;
	    seekBar = null;
		
		ActivityHooks.onStop(this);
	}

	/**
	 * Takes the bound audio service and shows the episode with the player's state.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast14396_Episode episode;
		
		AudioServiceConnection(Podcast14396_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to LocalBinder. loadTrack runs first so the shown track takes the
			// player's state, then updateSeekBar starts position updates.
			episode.audioService = (AudioService) ((LocalBinder) service).getService();
			episode.serviceBound = true;
			episode.serviceBindPending = false;
			episode.loadTrack(episode.currentTrack);
			episode.updateSeekBar();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the field and flag are reset, so the next onStart or startAudioService binds
			// again.
			episode.audioService = null;
			episode.serviceBound = false;
		}
	}
	
	/**
	 * Takes the bound cache service, switches it to this podcast's cache file and shows the
	 * episode's download state and saved position.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast14396_Episode episode;
		
		AudioCacheServiceConnection(Podcast14396_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
			episode.cacheBound = true;
			episode.cacheBindPending = false;
			// The cache switches to this podcast's file before any status is read, so the status,
			// saved position and menu come from that file.
			episode.audioCache.switchCache(CACHE_PERSIST_FILE);
			episode.updateStatusFor(episode.getCurrentUri());
			episode.updateProgressFor(episode.getCurrentUri());
			episode.updateDownloadMenu();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.cacheBound = false;
		}
	}
	
	/**
	 * Plays the episode in the preferred play mode.
	 */
	static class PlayClickListener implements View.OnClickListener {
		private final Podcast14396_Episode episode;
		
		PlayClickListener(Podcast14396_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view) {
			// Uses the play mode preference read in onStart.
			episode.startPlayback(episode.playMode);
		}
	}
	
	/**
	 * Pauses the episode.
	 */
	static class PauseClickListener implements View.OnClickListener {
		private final Podcast14396_Episode episode;
		
		PauseClickListener(Podcast14396_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}
	
	/**
	 * Blinks the time while the episode is paused.
	 */
	static class TimeTextToggler implements ListUpdater.Callback {
		private final Podcast14396_Episode episode;
		
		TimeTextToggler(Podcast14396_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onUpdate() {
			final TextView time = episode.currentTimeText;
			
			// The time blinks while the episode waits, and stays shown while it plays.
			if (time != null) {
				// For example, while paused, successive updates go visible, invisible, visible; a
				// GONE text becomes visible on the next update.
				time.setVisibility(episode.isPlayingCurrentTrack() || time.getVisibility() != View.VISIBLE
						? View.VISIBLE : View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Moves the seek bar with the player; updateSeekBar posts it again while it plays.
	 */
	static class PositionUpdateTask implements Runnable {
		private final Podcast14396_Episode episode;
		
		PositionUpdateTask(Podcast14396_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void run() {
			if (episode.seekBar != null) {
				// Only one update stays pending, however many calls posted it.
				episode.seekBar.removeCallbacks(this);
			}
			
			// updateSeekBar posts this task again while the player is playing.
			episode.updateSeekBar();
		}
	}
	
	/**
	 * Seeking: the time follows the thumb; on release the player seeks when it plays this
	 * episode, and the position is saved for it.
	 */
	static class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast14396_Episode episode;
		
		SeekChangeListener(Podcast14396_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only user drags update the time text here; code that sets the progress also sets the
			// time itself.
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// The player seeks only when it is on the shown track; the position is stored for the
			// shown file either way.
			if (episode.isPlayingCurrentTrack()) {
				episode.audioService.seekTo(bar.getProgress());
			}
			
			if (episode.audioCache != null) {
				episode.audioCache.setItemSize(episode.getCurrentUri(), bar.getProgress());
			}
		}
	}
}
