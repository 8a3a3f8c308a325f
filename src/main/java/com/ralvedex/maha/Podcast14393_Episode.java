/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download and
 * delete it. The activity binds to an audio player service and an audio cache service in onStart,
 * and unbinds and drops both in onStop. Until the cache connects, download, delete and save
 * requests go out as intents instead. Three broadcast receivers, also registered in onStart, feed
 * service events into the same update methods. These methods find the displayed item through
 * playlist and trackIndex. The seek bar position is handed to the cache per URI through
 * setItemSize and sent to the player as SEEK_TO.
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

/** Displays details of a podcast episode. */
public class Podcast14393_Episode extends SherlockActivity {
	/*
	 * Member variables
	 */
	private static boolean downloadEnabled = true;

	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	
	/**
	 * This is the index of this podcast's title for the action bar. It stays -1 until onCreate
	 * looks it up, and a negative result falls back to the app name.
	 */
	int titleId = -1;
	Playlist playlist;
	/**
	 * This is the index into playlist of the displayed item, -1 when none. getCurrentUri and every
	 * status and menu check go through it.
	 */
	int trackIndex = -1;
	/**
	 * While this is false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * The play button and context entry 15 use this mode; onStart reloads it from the preferences.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * The view is looked up lazily, both here and by the receivers, which write this field
	 * themselves.
	 */
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * It posts the delayed status reset after a delete.
	 */
	final Handler handler = new Handler();

	/**
	 * The bound flags hold between onServiceConnected and onStop or a disconnect. The binding
	 * flags cover the gap between bindService and the connection, so onStart and startAudioService
	 * never bind twice.
	 */
	boolean audioServiceBound;
	boolean audioCacheBound;
	
	private boolean audioServiceBinding;
	private boolean audioCacheBinding;
	
	AudioService audioService;
	/**
	 * It is null until the cache connection arrives and again after onStop, so callers check it
	 * before use.
	 */
	AudioCacheService audioCache;
	
	private Podcast14393_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast14393_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast14393_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	boolean audioCacheReady;
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	
	/**
	 * It ticks ProgressTarget, which refreshes the time text while the displayed track plays.
	 */
	private ListUpdater progressAnimator = new ListUpdater(new ProgressTarget(this));
	
	/**
	 * updateSeekBar posts this on the seek bar one second ahead while playing, which gives a
	 * refresh loop that runs once a second.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);
	
	/*
	 * Accessors
	 */
	final SeekBar getSeekBar() {
		// The bar is looked up once; onStop clears the field, so the next call finds the view
		// again.
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/*
	 * Utility methods
	 */
	final CacheStatus getStatusOrDefault(String uri, CacheStatus defaultStatus) {
		// Asks the cache for the uri's status and uses defaultStatus when the cache is unbound or
		// reports NONE. For example, with the cache saying NONE and a default of PLAYING the
		// result is PLAYING, while DOWNLOADED stays DOWNLOADED.
		CacheStatus result = null;
		
		if (audioCache != null)
			result = audioCache.getStatus(uri);
		else
			result = CacheStatus.NONE;
		if (result == CacheStatus.NONE) result = defaultStatus;			
		
		return result;
	}
	
	/**
	 * Draws the item at index: title, track number, date, description and artist. Then it shows
	 * the cache status and saved position, the duration, the menu items and, if the player service
	 * is bound, the player state. An index with no item leaves everything unchanged, trackIndex
	 * included.
	 */
	@SuppressWarnings("unused")
	void showTrack(int index) {
		if ((playlist != null)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;
				String title = item.getTitle();
				String description = item.getDescription();
				String datePublished = "";
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date dateAdded = DateParser.parse(item.getDate());
					Date dateNow = new Date();
					if (dateAdded != null) {
						// The relative time is given to the minute in abbreviated form; a date
						// that DateParser can't read is shown as given.
						datePublished = DateUtils.getRelativeTimeSpanString(dateAdded.getTime(),
								dateNow.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else datePublished =  item.getDate();
				}
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) textView.setText(title);
				
				textView = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The number is shown one-based: trackIndex 2 in a playlist of 10 gives x_of_y
					// the arguments 3 and 10.
					String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
					if (textView != null) {
						textView.setText(trackString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) textView.setVisibility(View.GONE);
				}

				textView = (TextView)findViewById(R.id.date_text);
				if ((datePublished != null) && (datePublished.length() > 0)) {
					if (textView != null) {
						textView.setText(datePublished);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) textView.setText(description);
					else textView.setText(getString(R.string.no_description));
				}

				// A null artist becomes empty, which hides the heading, line and text together.
				String artist = (item.getArtist() != null) ? item.getArtist() : "";
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);
				
				if (artist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Both calls do nothing until the cache service connects, and AudioCacheConnection
				// repeats them at that point.
				updateCacheStatus(item.getUri());
				updateProgressFromCache(item.getUri());
				if (item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					// The seek bar runs in milliseconds, so a duration of 90 seconds gives a
					// maximum of 90000.
					if (getSeekBar() != null) seekBar.setMax(item.getDuration() * 1000);
				}
				updateGotoItem();
				updateMenuItems();
				
				// The state handling matches AudioServiceReceiver, so opening a track shows what
				// its broadcasts would show.
				if (audioService != null) {
					updateButtons(audioService.isPlaying() && isCurrentTrackPlaying());
					// Another episode's state shows as stopped here, as AudioServiceReceiver does.
					PlayerState playerState = isCurrentTrackPlaying() ? audioService.getState() : PlayerState.Stopped;
					if (playerState == PlayerState.Playing) {
						updateSeekBar();
						startProgressAnimation();
						setStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						stopProgressAnimation();
						setStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						resetProgress();
						startProgressAnimation();
						setStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						startProgressAnimation();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote() && (audioCache == null || !(audioCache.isCached(currentItem.getUri()))))
								setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts the service with the command, then binds it if it is neither bound nor binding. When
	 * it is already bound, only the seek bar is refreshed; a new binding ends in
	 * onServiceConnected, which refreshes the bar itself.
	 */
	void startAudioService(Intent intent) {
		startService(intent);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}		
	}
	
	/**
	 * Ids already in the menu are skipped, so each entry is added at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResId) {
		if (menu.findItem(id) == null) {
			menu.add(ContextMenu.NONE, id, ContextMenu.NONE, textResId);
		}
	}

	void setStatus(CacheStatus status) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other status shows its own label.
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY))
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	
	/**
	 * Picks how to play the displayed item. Local and asset items, and remote items already
	 * cached, are sent to the audio service to play from the seek bar position. An uncached remote
	 * item streams in STREAM mode, or otherwise is downloaded if the cache accepts it. An invalid
	 * trackIndex or an unavailable item starts nothing, and a remote item with the cache unbound
	 * gives an error toast.
	 */
	private void startPlayback(PlayMode playMode) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			// The bound service gets this playlist before the PLAY intent, whose TRACK_INDEX is an
			// index into it.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setPlayWhenReady(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
					// The seek bar's progress is the resume point, and it is also passed to
					// setItemSize for this URI.
					int seekTo = getSeekPosition();
					intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekTo);
					if (audioCache != null) audioCache.setItemSize(item.getUri(), seekTo);
					setStatus(CacheStatus.PLAYING);
					startAudioService(intent);
				} else {
					if (!item.isUnavailable() && item.isRemote()) {
						if (audioCache != null) {
							if (audioCache.isCached(item.getUri())) {
								Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekTo);
								audioCache.setItemSize(item.getUri(), seekTo);
								// STREAMING is shown when the service already streams this
								// episode, and PLAYING otherwise.
								if ((audioService != null) && (isCurrentEpisode(audioService.getCurrentItem().getUri())) && (audioService.isStreaming()))
									setStatus(CacheStatus.STREAMING);
								else
									setStatus(CacheStatus.PLAYING);
								startAudioService(intent);
	
							} else {
								// For an uncached remote item, STREAM plays straight from the URI,
								// and any other mode downloads first.
								if (playMode == PlayMode.STREAM) {
									Intent intent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
									int seekTo = getSeekPosition();
									intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekTo);
									audioCache.setItemSize(item.getUri(), seekTo);
									if ((audioService != null) && (isCurrentEpisode(audioService.getCurrentItem().getUri())) && (audioService.isPlayingLocal()))
										setStatus(CacheStatus.PLAYING);
									else
										setStatus(CacheStatus.STREAMING);
									startAudioService(intent);
								} else if (isDownloadable(item.getUri())) {
									String uri = item.getUri();
									if (uri != null && uri.length() > 0) {
										// A download needs external storage; without it a toast
										// says so and nothing starts.
										if (StorageChecker.isExternalStorageAvailable()) {
											audioCache.setItemSize(item.getUri(), getSeekPosition());
											// This is the same call the download-and-play context
											// entry makes.
											if (!audioCache.downloadAudio(uri, false, true))
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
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
	}
	
	/**
	 * Shows pause while playing and play otherwise, and points the buttons area's click at the
	 * matching action.
	 */
	void updateButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			if (isPlaying)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns false with no cache. Otherwise any status other than QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING gives true, so a CANCELLED or ERROR item can be downloaded again.
	 */
	private boolean isDownloadable(String uri) {
		boolean result = false;
		
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			result = !(status == CacheStatus.QUEUED
					|| status == CacheStatus.DOWNLOADING
					|| status == CacheStatus.DOWNLOADED
					|| status == CacheStatus.PLAYING);
		}
		return result;
	}

	/**
	 * True when the bound service holds this same playlist, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		return result;
	}

	/**
	 * This is narrower than isPlaylistPlaying, because the service's track index must also be the
	 * displayed one. It does not check that audio is playing, so callers test isPlaying
	 * separately.
	 */
	private boolean isCurrentTrackPlaying() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.getTrackIndex() == trackIndex));
	}

	/**
	 * A null or empty uri never matches, so the empty URI returned when no track is shown is never
	 * current.
	 */
	final boolean isCurrentEpisode(String uri) {
		return ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())));
	}

	/**
	 * Pauses only when the service is on the displayed track, and the cache status is set to
	 * PAUSED before the command is sent.
	 */
	final void pausePlayback() {
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.getTrackIndex() == trackIndex)) {
			if (audioCache != null) audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			startService(new Intent("com.ralvedex.maha.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	final void setStatusText(String text) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(text);
	}
	
	private int getSeekPosition() {
		int result = 0;
		
		if (getSeekBar() != null) result = seekBar.getProgress();
		
		return result;
	}

	final void updateCacheStatus(String uri) {
		if (audioCache != null)
			setStatus(audioCache.getStatus(uri));
	}
	
	final String getCurrentUri() {
		// Returns an empty string without a playlist or without an item at trackIndex.
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return((item != null) ? item.getUri() : "");
	}
	
	/**
	 * The cached value is treated as a position in milliseconds and applied only when above 0, so
	 * a zero leaves the bar where it is.
	 */
	final void updateProgressFromCache(String uri) {
		if (audioCache != null) {
			int pos = audioCache.getItemCode(uri);
			if ((pos > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.formatMillis(pos));
			}
		}
	}
	
	/**
	 * The goto item shows while the service plays this playlist at another index. The menu is
	 * rebuilt only when that visibility actually changes.
	 */
	final void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean isPlaylistPlaying = ((audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && (playlist != null) && (playlist.getCurrentIndex() != trackIndex));
            if (visible != isPlaylistPlaying) {
            	gotoCurrentItem.setVisible(isPlaylistPlaying);
            	invalidateOptionsMenu();
            }
        }
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(text);
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache, invalidating the menu
	 * at most once and only when something changed. Here remote means remote and not yet cached.
	 * Download shows when the cache would accept it, cancel only during DOWNLOADING, and delete
	 * whenever the file is cached. Without a cache or playlist, all three hide.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		
		if ((audioCache != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
				
			boolean remote = ((item != null) && (item.isRemote()) && (!audioCache.isCached(uri)));

			if (downloadItem != null) {
		        boolean visible = downloadItem.isVisible();
		        boolean shouldBeVisible = (remote && isDownloadable(uri));
		        if (visible != shouldBeVisible) {
		        	downloadItem.setVisible(shouldBeVisible);
		        	invalidate = true;
		        }
			}
			if (cancelDownloadItem != null) {
		        boolean visible = cancelDownloadItem.isVisible();
		        boolean shouldBeVisible = (remote && ((audioCache != null) && (audioCache.getStatus(uri) == CacheStatus.DOWNLOADING)));
		        if (visible != shouldBeVisible) {
		        	cancelDownloadItem.setVisible(shouldBeVisible);
		        	invalidate = true;
		        }
			}
			if (deleteItem != null) {
		        boolean visible = deleteItem.isVisible();
		        boolean shouldBeVisible = audioCache.isCached(getCurrentUri());
		        if (visible != shouldBeVisible) {
		        	deleteItem.setVisible(shouldBeVisible);
		        	invalidate = true;
		        }
			}
		} else {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate)
			invalidateOptionsMenu();
	}
	
	/**
	 * This is the only place that fills currentTimeText, which startProgressAnimation needs before
	 * it will run.
	 */
	final void setCurrentTimeText(String text) {
		if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(text);
	}
	
	final void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Refreshes the bar, times and buttons, and does nothing while the player service is unbound.
	 * When the service has prepared the displayed track, max and position come from the player.
	 * Otherwise the bar shows the position the cache holds for the item.
	 */
	final void updateSeekBar() {
	    // The view is looked up again on every call, unlike the other view fields.
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if ((seekBar != null) && (audioService != null)) {
	    	boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.getTrackIndex() == trackIndex));
	    	if (audioService.isPrepared() && isCurrentTrack) {
	    		// getDuration is used as milliseconds, the unit of the bar and of formatMillis.
	    		seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {	// seek to the saved position
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(total));
				} else {
					setTotalTimeText("0:00");
				}

				// While playing, the refresh repeats each second through ProgressUpdater; once
				// playback stops, no further post is made.
				if (audioService.isPlaying())
	    			seekBar.postDelayed(progressUpdater, 1000);
	    	} else {
				AudioItem currentItem = null;
				if (playlist != null) currentItem = playlist.getItem(trackIndex);
				
				if (audioCache != null && (currentItem != null)) {
					int pos = audioCache.getItemCode(currentItem.getUri());
					if (pos > 0) {	// seek to the saved position
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
	    	}
	    	// Each call sets a new listener, replacing the one before.
	    	seekBar.setOnSeekBarChangeListener(new SeekListener(this));
	    	
	    	updateButtons(audioService.isPlaying() && isCurrentTrack);
	    }
	}

	final void stopProgressAnimation() {
		if (progressAnimator != null) {
			progressAnimator.stop();
		}
	}
	
	/**
	 * Nothing starts until setCurrentTimeText has found the time view.
	 */
	final void startProgressAnimation() {
		if ((progressAnimator != null) && (currentTimeText != null)) {
			progressAnimator.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
		
	@Override
	public void onBackPressed() {
		// ActivityHooks runs before finish closes the screen.
		ActivityHooks.onBackPressed(this);
		this.finish();
	}

	/**
	 * Ids 11 to 19 are the entries onCreateContextMenu adds: download and play, download, cancel,
	 * stream, play, pause, stop, rewind and delete. Any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		
		case 11:
			// With the cache unbound, the same request is sent to AudioCacheService as a DOWNLOAD
			// intent with AUTOPLAY true.
			if (audioCache != null)
				audioCache.downloadAudio(getCurrentUri(), false, true);
			else {
				Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
			
		case 12:
			if (audioCache != null)
				audioCache.downloadAudio(getCurrentUri(), false, false);
			else {
				Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
			
		case 13:
			// Cancel needs the bound cache; without it this entry does nothing.
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			break;
			
		case 14:
			startPlayback(PlayMode.STREAM);
			break;
			
		case 15:
			// This entry uses the preferred mode, unlike entry 14, which always streams.
			startPlayback(playMode);
			break;
			
		case 16:
			if (isCurrentTrackPlaying())
				pausePlayback();
			break;
			
		case 17:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.ralvedex.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
			
		case 18:
			if (isPlaylistPlaying()) {
				// Rewinds the player and zeroes the cache value for the playlist's current item,
				// which may not be the displayed one. The bar is reset only when the displayed
				// track is the one the service is on.
				audioService.seekTo(0);
				if ((audioCache != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setItemSize(currentItem.getUri(), 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
			
		case 19:
            // Delete the downloaded file
            if (audioCache != null)
            	audioCache.deleteItem(getCurrentUri());
            else {
        		Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
        		startService(intent);
            }
            break;
			
		default: result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast14393);
				
		TextView txt = (TextView)findViewById(R.id.status_text);
		if (txt != null) {
			try {
				// A colour that ColorParser rejects leaves the default text colour.
				txt.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
				// Keep the default colour
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);
		
		// The title index is looked up only once per instance.
		if (titleId == -1) titleId = ActionBarHelper.findTitleIndex(this, "com.ralvedex.maha.Podcast14393");

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setupActionBar(ab, true, actionBarHelper.getTitle(this, "list"));
			if (titleId >= 0)
				ActionBarHelper.setTitle(ab, ActionBarHelper.getTitle(this, titleId));
			else
				ActionBarHelper.setTitle(ab, getString(R.string.app_name));
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast14393_background_image);
		}

		View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null) {
			// Restores the index that onSaveInstanceState saved under Track; onStart shows it once
			// a playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
		    if ((playlist != null) && (trackIndex != -1)) {
		        showTrack(trackIndex);
		    }
		}
		
	    if ((playlist != null) && (trackIndex == -1)) {
		    Intent intent = getIntent();
		    if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			    playlist = Podcast14393_PlaylistManager.getCurrentPlaylist();
			    showTrack(trackIndex);
		    }
	    }
	    ActivityHooks.onCreate(this);
	    
	    // The volume keys change the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The menu is rebuilt from the current state each time it opens; with no cache or no playlist,
	 * only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if ((audioCache != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(trackIndex);
				// remote means a remote item that is not yet cached. For such an item the
				// download, cancel and stream entries depend on the cache status. Pause and stop
				// apply only when the service is on this track.
				boolean remote = ((item != null) && (item.isRemote()) && (!audioCache.isCached(getCurrentUri())));
				if (remote) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					String uri = getCurrentUri();
			        CacheStatus status = null;
					// Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED, so a QUEUED or CANCELLED item can still be
					// streamed.
					boolean isStreamable = (audioCache != null) && ((status = audioCache.getStatus(uri)) != CacheStatus.STREAMING &&
			                status != CacheStatus.DOWNLOADING &&
			                status != CacheStatus.DOWNLOADED &&
			                status != CacheStatus.PLAYING &&
			                status != CacheStatus.PAUSED);
					if (isStreamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// With the service unbound, isCurrentTrackPlaying is false, so Play is
						// always added and isPlaying is never reached.
						if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind is offered only once the bar has moved past 0.
				if ((seekBar != null) && (seekBar.getProgress() > 0))
		            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				if ((audioCache.isCached(getCurrentUri())))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		    }
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog d;

	    switch (id) {
	    case 0:
	        // Dialog 0 comes from DialogFactory; other ids go to the superclass.
	        d = DialogFactory.create(this);
	        break;
	    default:
	        d = super.onCreateDialog(id);
	    }
	    return d;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These items are kept so updateGotoItem and updateMenuItems can change them later; they
        // stay null until the menu is first created.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
	            if (shareActionProvider != null) {
	            	shareActionProvider.setShareHistoryFileName("share_history.xml");
	            	
					String shareText = "";
					String info = getTitle().toString();
					
					if (playlist != null) {
						AudioItem item = this.playlist.getItem(trackIndex);
						if (item != null) {
							String t = item.getTitle();
							String a = item.getArtist();
							String al = item.getAlbum();
							String ys = item.getDate();
							boolean useA = ((a != null) && (a.length() > 0));
							boolean useAl = ((al != null) && (al.length() > 0));
							boolean useYs = ((ys != null) && (ys.length() > 0));
							// Adds a bracket of artist, album and date after the title. With all
							// three the text is T (A, B, date), and with only a date it is T
							// (date). A date DateParser can't read is left out, so if it was the
							// only part the bracket stays empty.
							if (useA || useAl || useYs) {
								t += " (";
								if (useA) {
									t += a;
									   
									if (useAl) t += ", " + al;
									if (useYs) {
										Date dateToShow = DateParser.parse(ys);
										if (dateToShow != null)
											t += ", " + DateUtils.formatDateTime(this, dateToShow.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if (useAl) {
									t += al;
									if (useYs) {
										Date dateToShow = DateParser.parse(ys);
										if (dateToShow != null)
											t += ", " + DateUtils.formatDateTime(this, dateToShow.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								if (useYs && !useA && !useAl) {
									Date dateToShow = DateParser.parse(ys);
									if (dateToShow != null)
										t += DateUtils.formatDateTime(this, dateToShow.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								t += ")";
							}
							// The URI follows the text; with a playlist but no item at trackIndex
							// the text stays empty.
							shareText = t + " " + item.getUri();
						}
					} else {
						shareText = info;
					}
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The share text is wrapped in the listening_to format.
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					shareActionProvider.setShareIntent(shareIntent);
	            }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        // The shared action bar items are added after this screen's own.
        ActionBarHelper.addMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
	    // Drops the image's drawables and the field once the activity is destroyed.
	    if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    // A new launch reuses this screen. The manager's playlist replaces the old one only when
	    // it is not null, and a missing TRACK_INDEX or -1 keeps the displayed track.
	    if (intent != null) {
		    setIntent(intent);
		    
		    Playlist p = Podcast14393_PlaylistManager.getCurrentPlaylist();
		    if (p != null) playlist = p;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) showTrack(trackIndex);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

        // These options mirror the context menu entries of the same names.
        switch (item.getItemId()) {

        // Stop is sent only when the service holds this playlist.
        case R.id.stop:
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.ralvedex.maha.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
            break;

        case R.id.preferences: {
            Intent preferencesActivity = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesActivity);
            }
		    break;
        	
        // A download from this menu asks for no autoplay, unlike context entry 11.
        case R.id.download:
                // Download the audio file
                if (audioCache != null)
                	audioCache.downloadAudio(getCurrentUri(), false, false);
                else {
            		Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            		intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
            		intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
            		startService(intent);
                }
                break;

        case R.id.cancel_download:
                // Cancel the download
                if (audioCache != null) audioCache.cancelDownload(getCurrentUri());
                break;

        case R.id.goto_current_track:
    			if (playlist != null) {
    				int currentIndex = playlist.getCurrentIndex();
    				// -1 means the playlist has no current track, which a toast reports.
    				if (currentIndex != -1) {
    					showTrack(currentIndex);
    				} else {
        				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
            break;
            
        case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if ((audioCache != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setItemSize(currentItem.getUri(), 0);
					}
				}
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
            break;
            
            case R.id.delete:
            // Delete the downloaded file
            if (audioCache != null)
            	audioCache.deleteItem(getCurrentUri());
            else {
        		Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        		intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentUri());
        		startService(intent);
            }
            break;

        default:
        	// result is false only when neither ActionBarHelper nor the superclass handles the
        	// item.
        	if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
        	result = false;
        }
        
        return result;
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
	
	/**
	 * Recomputes the goto, download, cancel and delete items from scratch before each display.
	 * Unlike updateMenuItems, it also respects downloadEnabled and shows cancel for QUEUED as well
	 * as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				int currentPlayingIndex = playlist.getCurrentIndex();
				// Goto shows when the service has this playlist and the current index is neither
				// -1 nor the displayed one.
				gotoCurrentItem.setVisible(isPlayingCurrentPlaylist && (currentPlayingIndex != -1) && (currentPlayingIndex != trackIndex));
			} else {
				gotoCurrentItem.setVisible(false);
			}
        }
		if (downloadEnabled && (audioCache != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
				
			boolean remote = ((item != null) && (item.isRemote()) && (!audioCache.isCached(uri)));
			if (downloadItem != null) downloadItem.setVisible(remote && isDownloadable(uri));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(uri));
			if (deleteItem != null) deleteItem.setVisible(audioCache.isCached(getCurrentUri()));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back under the same key.
		outState.putInt("Track", trackIndex); 
	}
	
	/**
	 * Sets things up in this order: playlist and track, play mode, service bindings, receivers,
	 * then the seek bar. The track shown is the saved index if there is one, otherwise the
	 * launching intent's TRACK_INDEX.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);

		if (playlist == null) {
			playlist = Podcast14393_PlaylistManager.getCurrentPlaylist();
	    }
	    
		if (playlist != null) {
			if (trackIndex != -1) {
		        showTrack(trackIndex);
			} else {
			    Intent intent = getIntent();
			    if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) showTrack(trackIndex);
			    }
			}
		}
		// The preference is read on each start, so a change made in the preferences screen applies
		// on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The binding flag stops a second bind before onServiceConnected arrives, and player type
		// 2 matches the playback intents.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.ralvedex.maha.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The receivers exist only between onStart and onStop, and the null checks keep each from
		// being registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
			filter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralvedex.maha.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast14393_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralvedex.maha.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast14393_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
			filter.addAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast14393_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		// This does nothing while audioService is null, and the connection callback calls it again
		// once the service is bound.
		updateSeekBar();
	}
	
	/**
	 * Saves the cache, then unbinds both services, unregisters the three receivers and clears the
	 * cached views. The save comes first because it uses audioCache before the reference is
	 * dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
	    if (audioCache != null)
	        audioCache.saveCache("Podcast14393_cache.dat");
	    else {
    		// With the cache unbound, the save goes to AudioCacheService as a SAVE_CACHE intent
    		// with the same file name.
    		Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
    		intent.putExtra("com.ralvedex.maha.extra.FILENAME", "Podcast14393_cache.dat");
    		startService(intent);
	    }
		// This also runs while a bind is still pending, and the flags and reference are reset so
		// the next onStart binds again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Both fields are cleared so the next lookup finds the views afresh.
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onStop(this);
	}
	/**
	 * Takes the bound audio service and shows the episode and its seek bar with the player's
	 * state.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast14393_Episode episode;

		AudioServiceConnection(Podcast14393_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a LocalBinder, or the cast throws.
			episode.audioService = (AudioService) ((LocalBinder) service).getService();
			episode.audioServiceBound = true;
			episode.audioServiceBinding = false;
			// The track is redrawn now that the player state can be read.
			episode.showTrack(episode.trackIndex);
			episode.updateSeekBar();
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
	static class AudioCacheConnection implements ServiceConnection {
		private final Podcast14393_Episode episode;

		AudioCacheConnection(Podcast14393_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.audioCache = (AudioCacheService) ((LocalBinder) service).getService();
			episode.audioCacheBound = true;
			episode.audioCacheBinding = false;
			episode.audioCacheReady = true;
			// The switch to this podcast's cache file comes before the lookups below, so they read
			// its entries.
			episode.audioCache.switchCache("Podcast14393_cache.dat");
			episode.updateCacheStatus(episode.getCurrentUri());
			episode.updateProgressFromCache(episode.getCurrentUri());
			episode.updateMenuItems();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.audioCacheBound = false;
			episode.audioCacheReady = false;
		}
	}

	/**
	 * Plays the episode in the preferred play mode.
	 */
	static class PlayClickListener implements View.OnClickListener {
		private final Podcast14393_Episode episode;

		PlayClickListener(Podcast14393_Episode episode) {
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
		private final Podcast14393_Episode episode;

		PauseClickListener(Podcast14393_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/**
	 * The progress animation's tick: the time follows the player while the episode plays.
	 */
	static class ProgressTarget implements ListUpdater.Callback {
		private final Podcast14393_Episode episode;

		ProgressTarget(Podcast14393_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onUpdate() {
			// Only the displayed track counts, and only while it plays; otherwise the time text
			// keeps its value.
			if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying()) {
				episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
			}
		}
	}

	/**
	 * Moves the seek bar with the playing episode; updateSeekBar posts it again while it plays.
	 */
	static class ProgressUpdater implements Runnable {
		private final Podcast14393_Episode episode;

		ProgressUpdater(Podcast14393_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// One pending update at a time, however many callers posted it.
			if (episode.seekBar != null) episode.seekBar.removeCallbacks(this);
			episode.updateSeekBar();
		}
	}

	/**
	 * Seeking: the time follows the thumb; on release the player seeks when it plays this
	 * episode, otherwise the position is saved for it.
	 */
	static class SeekListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast14393_Episode episode;

		SeekListener(Podcast14393_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only user drags update the time here; code that calls setProgress writes the time
			// text itself.
			if (fromUser) episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			// Seeks the player when it is on this track; otherwise the progress goes to
			// setItemSize for the current URI.
			if (episode.isCurrentTrackPlaying())
				episode.audioService.seekTo(bar.getProgress());
			else if (episode.audioCache != null)
				episode.audioCache.setItemSize(episode.getCurrentUri(), bar.getProgress());
		}
	}
}
