/*
 * Shows one podcast episode from the current playlist and controls its playback and download. On
 * start it takes the playlist from the playlist manager, shows the track chosen by saved state or
 * the launching intent, binds the audio and cache services and registers three broadcast
 * receivers; onStop saves the cache file and undoes all of this. Playback and downloads are
 * requested through the bound services, or through service intents when a service isn't bound, and
 * the receivers and connection classes feed results back through package-level fields and update
 * methods. currentTrack, playlist, audioService and cacheService form the shared state that the
 * handlers check before acting.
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

public class Podcast14392_Episode extends SherlockActivity {
	/**
	 * When false, the download entries of both the context menu and the options menu stay hidden.
	 */
	private static boolean	downloadEnabled = true;
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();

	/**
	 * -1 until onCreate looks the title up; a negative result falls back to the app name.
	 */
	int 			titleResId = -1;
	/**
	 * Index of the shown track in playlist, -1 for none; saved as "Track" in onSaveInstanceState.
	 */
	int				currentTrack = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;

	private ImageView				backgroundImage;
	private Podcast14392_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast14392_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast14392_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Runs delayed work on the main thread, such as the cache receiver's reset of the deleted
	 * notice.
	 */
	final Handler 		handler = new Handler();
	/**
	 * Drives the blinking time text while paused; ProgressCallback flips it on each update.
	 */
	private ListUpdater	progressIndicator = new ListUpdater(new ProgressCallback(this));

	private TextView	statusText;
	SeekBar				seekBar;
	TextView			currentTimeText;
	private TextView	totalTimeText;

	// audio service
	boolean				serviceBound;
	/**
	 * True while a bindService call is pending, so onStart and startAndBind don't bind a second
	 * time before onServiceConnected clears it.
	 */
	private boolean		serviceBinding;

	// The playlist that holds the current track.
	Playlist 				playlist;

	private PlayClickListener	playClickListener = new PlayClickListener(this);
	private PauseClickListener	pauseClickListener = new PauseClickListener(this);
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	private View 					buttonsView;
	/**
	 * Looked up lazily by the receivers, which show and hide it.
	 */
	ProgressBar						downloadProgress;

	AudioService audioService;
	/**
	 * Replaced in onStart by the preference; used by the play button and the context menu's play
	 * entry.
	 */
	PlayMode playMode = PlayMode.STREAM;

	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	// cache service
	boolean				cacheBound;
	/**
	 * The same pending-bind guard as serviceBinding, for the cache service.
	 */
	private boolean		cacheBinding;

	private ServiceConnection cacheConnection = new AudioCacheConnection(this);
	AudioCacheService cacheService;

	/**
	 * Set by SeekChangeListener while the thumb is dragged; ProgressUpdateTask skips the bar then.
	 */
	boolean seeking;

	/**
	 * Set in onCreateOptionsMenu and null until then, so every method that changes these items
	 * checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Posted on the seek bar by setupSeekBar; it reposts itself every second while the shown track
	 * plays.
	 */
	Runnable progressUpdater = new ProgressUpdateTask(this);

	/**
	 * A cached status such as DOWNLOADED is returned as is, while NONE or no bound cache service
	 * gives the caller's default, so a playing downloaded file keeps its DOWNLOADED label.
	 */
	final CacheStatus statusOrDefault(String location, CacheStatus defaultStatus) {
		CacheStatus status = cacheService != null ? cacheService.getStatus(location) : CacheStatus.NONE;

		return (status == CacheStatus.NONE) ? defaultStatus : status;
	}

	/**
	 * Caches the view lazily; onStop clears the field, so it is looked up again after a restart.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	} // getSeekBar
	
	/*
	 * Utility for pausing playback
	 */
	final void pausePlayback() {
		// Pauses only when the service plays this very track of this playlist; the cache is marked
		// PAUSED before the pause intent goes out.
		if (this.audioService != null && isServicePlayingCurrent()) {
			if (this.cacheService != null) {
				this.cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.ralvedex.maha.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);

			startService(intent);
		}
	} // pausePlayback

	/**
	 * Does nothing without a bound cache service; AudioCacheConnection calls it again once the
	 * service connects.
	 */
	final void updateCacheStatus(String location) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(location);

			updateStatus(status);
		} // if
	} // updateCacheStatus

	/**
	 * Shows the play position stored in the cache for the given location.
	 */
	final void updateCacheProgress(String location) {
		if (cacheService != null) {
			// The stored value is read as milliseconds; 0 or less leaves the bar and time as they
			// are.
			int itemCode = cacheService.getItemCode(location);

			if (itemCode > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(itemCode);
					setCurrentTime(TimeFormatter.formatMillis(itemCode));
				}
			}
		} // if
	} // updateCacheProgress

	/**
	 * Looks the view up once and skips the update when the layout lacks it, the same pattern as
	 * setCurrentTime and setStatusText.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	final void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	final boolean isCurrentFile(String currentFile) {
		// The length test keeps an empty name from matching the empty string that getCurrentFile
		// returns when nothing is shown.
		return (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile()));
	} // isCurrentFile

	/**
	 * Returns the URI of playlist item currentTrack, or an empty string when there is no playlist
	 * or no item at that index.
	 */
	final String getCurrentFile() {
		String currentFile = "";

		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);

			if (item != null) {
				currentFile = item.getUri();
			}
		}

		return currentFile;
	} // getCurrentFile



	/**
	 * Create context menu for play/stop buttons
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Entries appear only once both the cache service and the playlist exist; ids 11 to 19
			// are matched in onContextItemSelected.
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);

				// A remote file not yet cached offers download, cancel and stream entries; other
				// files can be played directly.
				if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
					if (downloadEnabled && isDownloadable(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String location = getCurrentFile();
					boolean streamable = false;

					if (cacheService != null) {
						CacheStatus status = cacheService.getStatus(location);

						// Streaming is offered only when the file isn't streaming, downloading,
						// downloaded, playing or paused, so NONE, QUEUED, CANCELLED or ERROR
						// qualify.
						streamable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
								&& status != CacheStatus.PAUSED;
					}

					if (streamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// isServicePlayingCurrent is checked first, so audioService is non-null when
					// isPlaying runs.
					if (isServicePlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) { // downloaded
					if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isServicePlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind is offered once the bar is past 0; a null bar gives no rewind entry.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete depends only on the file being cached, whatever branch above ran.
				if (cacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		} // if(menu
	} // onCreateContextMenu

	/**
	 * Handle context menu for play/stop buttons
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case 11: // download and play
			if (cacheService != null) {
				// The third argument matches the AUTOPLAY extra of the intent fallback: true here
				// for download and play, false for a plain download.
				cacheService.downloadAudio(getCurrentFile(), false, true);
			} else {
				// Without a bound cache service the request goes as an intent to
				// AudioCacheService, carrying the same URI and autoplay flag.
				Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;

		case 12: // download
			if (cacheService != null) {
				cacheService.downloadAudio(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case 13: // cancel download
			if (cacheService != null) {
				// Cancelling needs the bound service; there is no intent fallback.
				cacheService.cancelDownload(getCurrentFile());
			}
			break;

		case 14: // stream
			playCurrent(PlayMode.STREAM);
			break;
		case 15: // play
			playCurrent(this.playMode);
			break;
		case 16: // pause
			if (isServicePlayingCurrent()) {
				pausePlayback();
			}
			break;
		case 17: // stop
			// Stop is sent only when the service holds this playlist, whichever of its tracks is
			// playing.
			if (isPlayingFromPlaylist()) {
				startService(new Intent("com.ralvedex.maha.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;

		case 19: // delete
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;

		case 18: // rewind
			if (isPlayingFromPlaylist()) {
				// Seeks to the start and stores 0 for the playlist's current item, the one the
				// service plays; the bar resets only when that is also the shown track.
				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();

					if (currentItem != null) {
						cacheService.setItemSize(currentItem.getUri(), 0);
					}
				}

				if (getSeekBar() != null && isServicePlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		default:
			// Unknown ids go to the platform handler.
			handled = super.onContextItemSelected(item);
			break;
		}

		return handled;
	} // onContextItemSelected


	/**
	 * Convenience method for triggering audio playback
	 * 
	 * @param playMode
	 *            Either stream or download audio for playback
	 */
	void playCurrent(PlayMode playMode) {
		// Nothing happens without a playlist or a valid currentTrack.
		if (playlist != null) {
			if (playlist.isValidIndex(currentTrack)) {
				Intent serviceIntent;
				int seekPosition;

				// A bound service is pointed at this playlist and told to play once ready, before
				// the play intent reaches it.
				if (audioService != null) { // update bindings
					audioService.setPlaylist(playlist);
					audioService.refresh();
					audioService.setPlayWhenReady(true);
				}

				AudioItem item = playlist.getItem(currentTrack);

				if (item != null) {
					// Local files and assets play at once from the bar's position, which is also
					// stored in the cache.
					if (item.isLocal() || item.isAsset()) {
						serviceIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
						serviceIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
						seekPosition = getSeekPosition();
						serviceIntent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPosition);
						if (cacheService != null) {
							cacheService.setItemSize(item.getUri(), seekPosition);
						}
						updateStatus(CacheStatus.PLAYING);

						startAndBind(serviceIntent);
					} else if (!item.isUnavailable()) {
						if (item.isRemote()) {
							if (cacheService != null) {
								// A cached remote file plays like a local one, from the bar's
								// position.
								if (cacheService.isCached(item.getUri())) {
									serviceIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
											getApplicationContext(), AudioService.class);
									serviceIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
									serviceIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
									seekPosition = getSeekPosition();
									serviceIntent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPosition);
									cacheService.setItemSize(item.getUri(), seekPosition);

									// The label is STREAMING only while the service already
									// streams this same file; otherwise PLAYING.
									if (audioService == null
											|| !this.isCurrentFile((audioService.getCurrentItem()).getUri())
											|| !audioService.isStreaming()) {
										updateStatus(CacheStatus.PLAYING);
									} else {
										updateStatus(CacheStatus.STREAMING);
									}

									startAndBind(serviceIntent);

								} else {
									// Not cached: STREAM mode plays over the network, and any
									// other mode downloads first.
									if (playMode == PlayMode.STREAM) {
										serviceIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
												getApplicationContext(), AudioService.class);
										serviceIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", currentTrack);
										serviceIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
										seekPosition = getSeekPosition();
										serviceIntent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekPosition);
										cacheService.setItemSize(item.getUri(), seekPosition);
										// The label is PLAYING only while the service already
										// plays this same file locally; otherwise STREAMING.
										if (audioService == null
												|| !this.isCurrentFile((audioService.getCurrentItem()).getUri())
												|| !audioService.isPlayingLocal()) {
											updateStatus(CacheStatus.STREAMING);
										} else {
											updateStatus(CacheStatus.PLAYING);

										}
										startAndBind(serviceIntent);
									} else if (isDownloadable(item.getUri())) { // download before playing
										String fromUri = item.getUri();

										if (fromUri != null && fromUri.length() > 0) {
											if (StorageChecker.isExternalStorageAvailable()) {
												// The position is stored before the download starts;
												// with autoplay set, the cache receiver starts
												// playback when DOWNLOADED or ALREADY_IN_CACHE
												// arrives.
												cacheService.setItemSize(item.getUri(), getSeekPosition());

												boolean downloading = cacheService.downloadAudio(fromUri, false, true);

												// A false result means the download did not start,
												// which is reported to the user.
												if (!downloading) {
													Toast.makeText(this, R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							} else {
								// A remote file can't be played without the bound cache service.
								Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

			}
		}
	} // playCurrent

	/**
	 * Changes currentTrack only when the playlist has an item at the index; otherwise the screen
	 * is left unchanged.
	 */
	void showTrack(int currentTrackIndex) {
		// quick sanity check in case we're in the middle of loading a new playlist
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
	
			if (item != null) {
				this.currentTrack = currentTrackIndex;

				String	resultsText = "";
				String	descriptionText = item.getDescription();
				String	date = item.getDate();
				String 	dateString;

				resultsText = item.getTitle();

				// A parsable date is shown relative to now with minute resolution, an unparsable
				// one as the raw string, and no date hides the date view.
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date d = DateParser.parse(item.getDate());
					Date currentDate = new Date();
					
					if (d != null) {
						dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateString = date;
					}
				}
				else {
					dateString = "";
				}
	
				// assign name
				TextView v;
	
				v = (TextView) findViewById(R.id.title_text);
	
				if (v != null) {
					v.setText(resultsText);
				}
	
				// -------------
				v = (TextView) findViewById(R.id.track_text);
	
				// The position is shown 1-based: index 2 in a 10-item playlist passes 3 and 10 to
				// the format.
				if (currentTrack != -1 && playlist != null) {
					String numberOfItemsText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
	
					if (v != null) {
						v.setText(numberOfItemsText);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
	
				// -------------
				v = (TextView) findViewById(R.id.date_text);
	
				if (dateString != null && dateString.length() > 0) {
					if (v != null) {
						v.setText(dateString);
						v.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				}
	
	
				// -------------
				v = (TextView) findViewById(R.id.description_text);
	
				if (v != null) {
					// A null description shows the no-description text; an empty one is shown
					// empty.
					if (descriptionText != null) {
						v.setText(descriptionText);
					} else {
						v.setText(getString(R.string.no_description));
					}
				}
	
				// ---
				TextView sectionHeading = (TextView) findViewById(R.id.artist_heading);
				View sectionDivider = findViewById(R.id.artist_line);
				TextView artistNameView = (TextView) findViewById(R.id.artist_text);
				// A null artist counts as empty and hides the heading, divider and name together.
				String artistName = item.getArtist() != null ? item.getArtist() : "";
	
				if (artistName.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
	
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.VISIBLE);
					}
	
					if (artistNameView != null) {
						artistNameView.setText(artistName);
						artistNameView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
	
					if (sectionDivider != null) {
						sectionDivider.setVisibility(View.GONE);
					}
	
					if (artistNameView != null) {
						artistNameView.setVisibility(View.GONE);
					}
				}
	
				// set cache status text
				updateCacheStatus(item.getUri());
				updateCacheProgress(item.getUri());
	
				// The duration is in seconds here: 90 gives the bar a max of 90000, the
				// milliseconds that service positions use.
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
	
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
	
				// update 'goto current' menu item
				updateGotoMenu();
				updateMenuVisibility();

				// Brings the buttons, status and indicator in line with the service's current
				// state, as the audio receiver does for STATE_CHANGED broadcasts.
				if (audioService != null) {
					setPlayingButtons(audioService.isPlaying());
	
					PlayerState playerState = audioService.getState();
	
					if (playerState == PlayerState.Playing) {
						setupSeekBar();
						stopIndicator();
						updateStatus(statusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						startIndicator();
						updateStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						resetProgress();
						stopIndicator();
						updateStatus(statusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						stopIndicator();
	
						if (playlist != null) {
							AudioItem playerItem = playlist.getItem(currentTrack);
	
							if (playerItem != null && playerItem.isRemote()) {
								boolean cached = cacheService != null ? cacheService.isCached(playerItem.getUri()) : false;
	
								if (!cached) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}

	final void setStatusText(String statusString) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(statusString);
		}
	}

	/**
	 * Falls back to 0 without a seek bar; the value is in milliseconds.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	} // getSeekPosition

	/**
	 * Starts the audio service with the given intent and binds to it if not bound yet.
	 */
	void startAndBind(Intent intent) {
		// The intent is always started, but binding happens only once; an existing binding gets
		// the seek bar refreshed directly, since no new onServiceConnected will follow.
		startService(intent);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	} // startAndBind

	void setPlayingButtons(boolean isPlaying) {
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
			// The whole buttons area toggles too: while playing a tap pauses, otherwise it plays.
			buttonsView.setOnClickListener(!isPlaying ? playClickListener : pauseClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(!isPlaying ? View.GONE : View.VISIBLE);
		}
	} // setPlayingButtons

	/**
	 * Without a bound cache service nothing is downloadable; any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows a download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String location) {
		boolean isDownloadable = false;

		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(location);

			isDownloadable = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;

		}

		return isDownloadable;
	}

	/**
	 * True when the service holds this playlist, whichever track it plays.
	 */
	private boolean isPlayingFromPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isQueuedOrDownloading(String location) {
		boolean isQueuedOrDownloading = false;

		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(location);
			isQueuedOrDownloading = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}

		return isQueuedOrDownloading;
	}

	/**
	 * Stricter than isPlayingFromPlaylist, because the service's track index must also equal the
	 * shown track.
	 */
	private boolean isServicePlayingCurrent() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack);
	}

	final void updateStatus(CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the text instead of showing a label.
			if(cacheStatus != CacheStatus.STOPPED && cacheStatus != CacheStatus.READY) {
				statusText.setText(cacheStatus.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	} // updateStatus

	/**
	 * Shows or hides the download, cancel and delete menu items.
	 */
	final void updateMenuVisibility() {
		// Only items whose visibility changes are touched, and the menu is rebuilt only when at
		// least one did.
		if (cacheService != null && playlist != null) {
			String location = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			// Download and cancel apply only to a remote file not yet cached.
			boolean validService = (item != null && item.isRemote() && !cacheService.isCached(location));
			boolean optionsChanged = false;

			if (downloadItem != null) {
				boolean oldValue = downloadItem.isVisible();
				boolean newValue = validService && this.isDownloadable(location);

				if (oldValue != newValue) {
					downloadItem.setVisible(newValue);
					optionsChanged = true;
				}
			} // if

			if (cancelDownloadItem != null) {
				boolean oldValue = cancelDownloadItem.isVisible();
				// Cancel shows only while the status is DOWNLOADING.
				boolean newValue = validService && cacheService != null
						&& cacheService.getStatus(location) == CacheStatus.DOWNLOADING;

				if (oldValue != newValue) {
					cancelDownloadItem
							.setVisible(newValue);
					optionsChanged = true;
				}
			} // if

			if (deleteItem != null) {
				boolean oldValue = deleteItem.isVisible();
				boolean newValue = cacheService.isCached(getCurrentFile());

				if (oldValue != newValue) {
					deleteItem.setVisible(newValue);
					optionsChanged = true;
				}
			}

			if (optionsChanged) {
				this.invalidateOptionsMenu();
			}
		} else { // cacheService == null || playlist == null
			// Without both the cache service and a playlist, all three items are hidden.
			boolean optionsChanged = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsChanged = true;
			}

		if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
			cancelDownloadItem.setVisible(false);
			optionsChanged = true;
		}

		if (deleteItem != null && deleteItem.isVisible()) {
			deleteItem.setVisible(false);
			optionsChanged = true;
		}

			if (optionsChanged) {
				this.invalidateOptionsMenu();
			}
		}
	} // updateMenuVisibility

	/**
	 * Convenience method for updating the "Go to currently playing track" menu.
	 */
	final void updateGotoMenu() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean playing = audioService != null;
			boolean invalidTrack = currentTrack == -1;
			boolean isPlaying = playing && !invalidTrack && isPlayingFromPlaylist();
			// Shown when the service plays this playlist but its current index differs from the
			// shown track, for example index 4 playing while index 2 is shown.
			boolean showGoto = isPlaying && !(playlist != null && playlist.getCurrentIndex() == currentTrack);

			if(visible != showGoto) {
				gotoCurrentItem.setVisible(showGoto);
				invalidateOptionsMenu();
			}
		}
	} // updateGotoMenu

	final void setupSeekBar() {
		// Always looked up again, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			// true when the service plays the track shown here
			boolean isCurrentPlayerType = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.getTrackIndex() == currentTrack;

			// The service's duration and position are used only when it is prepared and holds the
			// shown track; otherwise the position stored in the cache is shown.
			if (audioService.isPrepared() && isCurrentPlayerType) {
				seekBar.setMax(audioService.getDuration());

				int seekPosition = audioService.getPosition();

				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Starts the once-a-second updater, which stops rescheduling itself when
					// playback of the shown track ends.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item;

				if(playlist != null) {
					item = playlist.getItem(currentTrack);
				}
				else {
					item = null;
				}

				if(cacheService != null && item != null) {
					int progress = cacheService.getItemCode(item.getUri());

					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without cache data the time text is left as it is.
					seekBar.setProgress(0);
				}
			}

			// A new listener on each call replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
			setPlayingButtons(audioService.isPlaying() && isCurrentPlayerType);
		}
	} // setupSeekBar

	// time updater - start updating time for the current play progress
	
	final void startIndicator() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	} // startIndicator

	final void stopIndicator() {
		// Restores VISIBLE, so stopping mid-blink doesn't leave the time hidden; skipped until the
		// time view has been looked up.
		if (progressIndicator != null && currentTimeText != null) {
			progressIndicator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	} // stopIndicator

	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	} // resetProgress


	@Override
	public void onBackPressed() {
		// Runs the hooks before the activity finishes.
		ActivityHooks.onBackPressed(this);

		finish();
	} // onBackPressed
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast14392);

		TextView transientStatusText = (TextView) findViewById(R.id.status_text);

		if(transientStatusText != null) {
			try {
				// An IllegalArgumentException from the parser leaves the layout's color in place.
				transientStatusText.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch(IllegalArgumentException e) {
				
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the buttons area all open the same playback context menu on a long
			// press.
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

		if(buttonsView!= null) {
			registerForContextMenu(buttonsView);
		}

		// Looked up only once, with -1 marking not looked up yet.
		if(titleResId==-1) titleResId = ActionBarHelper.findTitleIndex(this,"com.ralvedex.maha.Podcast14392");

		ActionBar ab = getSupportActionBar();

		if(ab!= null) {
			ActionBarHelper.setupActionBar(ab, true, actionBarHelper.getTitle(this, "list"));

			if(titleResId >= 0) {
				ActionBarHelper.setTitle(ab, ActionBarHelper.getTitle(this, titleResId));
			}
			else {
				ActionBarHelper.setTitle(ab, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast14392_background_image);
		}

		View v = findViewById(R.id.background_frosting);
		if (v != null) {
			v.setBackgroundColor(2134061875);
		}

		if (savedInstanceState != null) {
			// Restores the index saved by onSaveInstanceState; onStart then shows it.
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			Intent launchingIntent = getIntent();

			if (launchingIntent != null) {
				int newTrackIndex = launchingIntent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast14392_PlaylistManager.getCurrentPlaylist();

				showTrack(newTrackIndex);
			}
		}

		ActivityHooks.onCreate(this);

		// Makes the hardware volume keys adjust music volume while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	} // public void onCreate(Bundle

	static private void addMenuItem(ContextMenu menu, int menuItemId, int menuItemString) {
		// Skips an id already in the menu, so no entry appears twice.
		if (menu.findItem(menuItemId) == null) {
			menu.add(0, menuItemId, 0, menuItemString);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case	0:
				// Dialog id 0 is built by DialogFactory; other ids go to the platform.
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

		// Kept so updateMenuVisibility, updateGotoMenu and onPrepareOptionsMenu can change these
		// items later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem =  menu.findItem(R.id.download);
		cancelDownloadItem  = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			ShareActionProvider actionProvider = null;

			if (shareItem != null) {
				actionProvider = (ShareActionProvider) shareItem.getActionProvider();
			}

			if (actionProvider != null) {
				actionProvider.setShareHistoryFileName("share_history.xml");

				String shareText = "";
				String txt;
				String actionBarTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);

					if (item != null) {
						txt = item.getTitle();

						String someDescriptionText = item.getArtist();
						String also = item.getAlbum();
						String date = item.getDate();
						boolean hasDescription = someDescriptionText != null && someDescriptionText.length() > 0;
						boolean hasOtherInfo = also != null && also.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// Builds "title (artist, album, date) uri" from the parts present: title
						// T, artist A, album B and a parsable date give "T (A, B, date) uri";
						// album and date alone give "T (B, date) uri".
						if (hasDescription || hasOtherInfo || hasDate) {
							txt += " (";

							if (hasDescription) {
								txt += someDescriptionText;

								if (hasOtherInfo) {
									txt += ", " + also;
								}

								if (hasDate) {
									Date d = DateParser.parse(date);

									if (d != null) {
										txt += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else {
								if (hasOtherInfo) {
									txt += also;

									if (hasDate) {
										Date d = DateParser.parse(date);
										if (d != null) {
											txt += ", " + DateUtils.formatDateTime(this, d.getTime(),
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
							}

							// date alone
							if (hasDate && !hasDescription && !hasOtherInfo) {
								// A date alone goes in without a leading comma, as in "T (date)
								// uri".
								Date d = DateParser.parse(date);

								if (d != null) {
									txt += DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							txt += ")";
						} // if (hasDescription || hasOtherInfo || hasDate) {

						txt += " ";
						txt += item.getUri();
						shareText = txt;
					} // if (item != null)
				} // if(playlist != null) {
				else {
					// Without a playlist the activity title is shared instead.
					shareText = actionBarTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

				actionProvider.setShareIntent(shareIntent);
			} // if (actionProvider != null)
		} // if (shareEnabled)
		else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	} // onCreateOptionsMenu

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);

		super.onDestroy();

		if (backgroundImage != null) {
			// Drops the background drawables so the image isn't held after the activity is gone.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// A null playlist from the manager keeps the current one.
			Playlist newPlaylist = Podcast14392_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
			} // if

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// An intent without TRACK_INDEX leaves the shown track unchanged.
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		} // if
	} // onNewIntent


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int id = item.getItemId();

		switch (id) {
		case R.id.stop:
			if (isPlayingFromPlaylist()) {
				startService(new Intent("com.ralvedex.maha.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;

		case R.id.download:
			if (cacheService != null) {
				cacheService.downloadAudio(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			} // if
			break;

		case R.id.goto_current_track: // go to currently playing track
			if (playlist != null) {
				int current = playlist.getCurrentIndex();

				// -1 means the playlist has no current track.
				if (current != -1) {
					showTrack(current);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.rewind:
			if (isPlayingFromPlaylist()) {
				// Same as the context menu's rewind: seek to 0, store 0 for the playlist's current
				// item, and reset the bar only for the shown track.
				audioService.seekTo(0);

				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();

					if (currentItem != null) {
						cacheService.setItemSize(currentItem.getUri(), 0);
					}
				}

				if (getSeekBar() != null && isServicePlayingCurrent()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				intent.putExtra("com.ralvedex.maha.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;

		default:
			// ActionBarHelper gets the first chance, and only items it doesn't handle reach the
			// platform.
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	} // onOptionsItemSelected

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
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				boolean invalidTrack = current == -1;

				// The same rule as updateGotoMenu, applied each time the menu is prepared.
				gotoCurrentItem.setVisible(playing && !invalidTrack && current != currentTrack);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// Here the cancel item also covers QUEUED; download and cancel both need a remote file not
		// yet cached.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String location = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean validService = (item != null && item.isRemote() && !cacheService.isCached(location));

			if (downloadItem != null) {
				downloadItem.setVisible(validService && isDownloadable(location));
			} // if

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(validService && isQueuedOrDownloading(location));
			} // if
			
			if (deleteItem != null) {
				deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
			}
		}
		else {
			if(downloadItem!= null) {
				downloadItem.setVisible(false);
			}

			if(cancelDownloadItem!= null) {
				cancelDownloadItem.setVisible(false);
			}

			if(deleteItem!= null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu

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

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		savedInstanceState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);

		if (playlist == null) { // 'playlist' is the active playlist that this activity is manipulating.
			// The playlist manager supplies the playlist only when none is set, so one set by
			// onNewIntent is kept.
			playlist = Podcast14392_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A restored or earlier index wins over the launching intent's TRACK_INDEX.
			if(currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				Intent launchingIntent = getIntent();

				if (launchingIntent != null) {
					int newTrackIndex = launchingIntent.getIntExtra("TRACK_INDEX", -1);

					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START intent carrying player type 2; the service is only bound here, not
		// started, so BIND_AUTO_CREATE keeps it alive while the binding lasts.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.START", null,
					getApplicationContext(), AudioService.class);

			audioIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);

			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} // if(!serviceBound)

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

			Intent cacheIntent = new Intent("com.ralvedex.maha.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		} // if(!cacheBound

		// Each receiver is registered once per start and unregistered in onStop, and the null
		// check prevents a second registration.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");

			audioServiceFilter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ralvedex.maha.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast14392_Episode$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		} // if(audioServiceReceiver == null

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter(
					"com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADED");

			fileDownloaderFilter.addAction("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.ralvedex.maha.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new Podcast14392_Episode$FileDownloaderReceiver(this);

			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		} // if(fileDownloaderReceiver == null

		if (audioCacheReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter(
					"com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");

			cacheServiceFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast14392_Episode$AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, cacheServiceFilter);
			}
		} // if(audioCacheReceiver == null

		// Shows stored or live progress before the audio service connects; AudioServiceConnection
		// calls it again once it does.
		setupSeekBar();
	} // public void onStart()

	@Override
	protected void onStop() {	
		super.onStop();

		if (cacheService != null) {
			// Saves this podcast's cache file through the bound service, or with a SAVE_CACHE
			// intent when it isn't bound.
			cacheService.saveCache("Podcast14392_cache.dat");
		} else {
			Intent saveCacheIntent = new Intent("com.ralvedex.maha.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.ralvedex.maha.extra.FILENAME", "Podcast14392_cache.dat");
			startService(saveCacheIntent);
		}

		// A pending bind is undone too, and audioService is cleared so no handler keeps using it.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		} // if

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		} // if

		if(audioCacheReceiver!= null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// release views so they don't outlive the activity
		statusText = null;
		seekBar = null;

		ActivityHooks.onStop(this);
	} // onStop

	/**
	 * Takes the bound audio service and shows the episode and its seek bar with its state.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast14392_Episode episode;

		AudioServiceConnection(Podcast14392_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Casts the binder to LocalBinder to reach the service; once connected, the shown
			// track and seek bar are redrawn with the service's state.
			episode.audioService = (AudioService) ((LocalBinder) service).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			episode.showTrack(episode.currentTrack);
			episode.setupSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only clears the reference and the bound flag; the next onStart binds again because
			// both flags are then false.
			episode.audioService = null;
			episode.serviceBound = false;
		}
	}

	/**
	 * Takes the bound cache service, switches it to this podcast's cache file and shows the
	 * episode's download state and saved position.
	 */
	static class AudioCacheConnection implements ServiceConnection {
		private final Podcast14392_Episode episode;

		AudioCacheConnection(Podcast14392_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			episode.cacheService = (AudioCacheService) ((LocalBinder) service).getService();
			episode.cacheBound = true;
			episode.cacheBinding = false;
			// Switches the service to this podcast's cache file before any status is read.
			episode.cacheService.switchCache("Podcast14392_cache.dat");
			episode.updateCacheStatus(episode.getCurrentFile());
			episode.updateCacheProgress(episode.getCurrentFile());
			episode.updateMenuVisibility();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheService = null;
			episode.cacheBound = false;
		}
	}

	/**
	 * Plays the episode in the preferred play mode.
	 */
	static class PlayClickListener implements View.OnClickListener {
		private final Podcast14392_Episode episode;

		PlayClickListener(Podcast14392_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.playCurrent(episode.playMode);
		}
	}

	/**
	 * Pauses the episode.
	 */
	static class PauseClickListener implements View.OnClickListener {
		private final Podcast14392_Episode episode;

		PauseClickListener(Podcast14392_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/**
	 * Moves the seek bar and time with the playing episode, once a second while it plays.
	 */
	static class ProgressUpdateTask implements Runnable {
		private final Podcast14392_Episode episode;

		ProgressUpdateTask(Podcast14392_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			SeekBar bar = episode.seekBar;
			// Rescheduling stops once the service no longer plays the shown track, so pausing or
			// stopping ends the loop.
			if (bar != null && episode.isServicePlayingCurrent() && episode.audioService.isPlaying()) {
				// While the thumb is dragged, the bar keeps the user's value.
				if (!episode.seeking) {
					int position = episode.audioService.getPosition();
					bar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				// Removing pending copies first keeps a single scheduled update, even when
				// setupSeekBar posts the task again.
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
		private final Podcast14392_Episode episode;

		SeekChangeListener(Podcast14392_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Only user drags update the time here; code that sets the progress sets its own text.
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			episode.seeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			episode.seeking = false;
			if (episode.isServicePlayingCurrent()) {
				// The service seeks only when it plays the shown track, but the position is stored
				// for the file either way, so the next play starts there.
				episode.audioService.seekTo(bar.getProgress());
			}
			if (episode.cacheService != null) {
				episode.cacheService.setItemSize(episode.getCurrentFile(), bar.getProgress());
			}
		}
	}

	/**
	 * Blinks the time while the episode is paused.
	 */
	static class ProgressCallback implements ListUpdater.Callback {
		private final Podcast14392_Episode episode;

		ProgressCallback(Podcast14392_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onUpdate() {
			TextView time = episode.currentTimeText;
			if (time != null) {
				// Each update flips the visibility, and stopIndicator restores VISIBLE.
				time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
} // Podcast14392_Episode
