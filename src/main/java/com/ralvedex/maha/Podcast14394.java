/*
 * Lists one podcast's tracks and drives playback, download caching, sharing and track info from
 * that list. For a fixed podcast the playlist is built from resource arrays. For an expandable
 * podcast, Podcast14394_PlaylistManager loads or expands a saved JSON file and returns the result
 * as a broadcast, and the PlaylistManagerReceiver then swaps the playlist field. onStart binds
 * AudioService and AudioCacheService and registers four receivers, and onStop undoes all of it.
 * The receivers and nested helpers share the playlist, audioService and audioCacheService fields;
 * either service field may be null until its connection arrives. Row context menus are built from
 * cache status and player state and dispatched by group id.
 */
package com.ralvedex.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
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

public class Podcast14394 extends SherlockListActivity implements View.OnClickListener {

	//
	// Constants for configuration changes and save/restore
	//

	private static final String TRACK_EXTRA_KEY = "TRACK_INDEX";
	/**
	 * Bundle keys. All but LIST_STATE_TAG are written in onSaveInstanceState and read back in
	 * onCreate. The list scroll state is read in onRestoreInstanceState and applied in onResume.
	 */
	private static final String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
	private static final String TRACK_INFO_TAG = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LIST_STATE_TAG = "listState";
	private static final String STATUS_TEXT_TAG = "StatusText";
	private static final String START_PROGRESS_TAG = "StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED_TAG = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_TAG = "PlaylistIsExpandable";

	/**
	 * Static, so shared by every instance. When false, the context menu offers no download entries
	 * for remote tracks.
	 */
	private static boolean downloadEnabled = true;

	//
	// Theme attributes
	//
	
	private static ActionBarHelper actionBarHelper = new ActionBarHelper(); 

	//
	// Settings for repeat mode
	//

	private Toast toast = null;

	//
	// Settings for playback state
	//

	boolean startupPending = false;

	//
	// Settings for player type
	//

	private PlayMode playerType = PlayMode.STREAM;

	//
	// Playlist and service objects
	//
	
	AudioService audioService = null;
	/**
	 * One connection object serves every bind and unbind of the audio service, since unbindService
	 * must receive the same instance that was bound.
	 */
	private ServiceConnection audioConnection = new AudioConnection(this);
	private Podcast14394$AudioServiceReceiver audioServiceReceiver = null;
	/**
	 * audioBound is set when the connection arrives, and bindingAudio while a bind is outstanding.
	 * Together they prevent a second bindService and tell onStop whether to unbind.
	 */
	boolean audioBound = false;
	private boolean bindingAudio = false;
	AudioCacheService audioCacheService = null;
	private ServiceConnection cacheConnection = new CacheConnection(this);
	private Podcast14394$AudioCacheServiceReceiver cacheReceiver = null;
	/**
	 * cacheBound and cacheBinding play the same role for the cache service.
	 */
	boolean cacheBound = false;
	private boolean cacheBinding = false;
	private Podcast14394$SetRingtoneReceiver ringtoneReceiver = null;
	private Podcast14394$PlaylistManagerReceiver playlistReceiver = null;
	/**
	 * The playlist on screen. The receivers replace it when the manager loads or expands one. For
	 * an expandable podcast it stays null until that happens.
	 */
	Playlist playlist = null;
	AdapterListener adapterListener;

	//
	// Container for the layout
	//
	
	private ImageView backgroundImage = null;

	//
	// Support for the track info dialog
	//
	
	boolean showingTrackInfo = false;
	boolean downloadsExpanded = false;
	String infoTitle = null;
	String infoAlbum = null;
	String infoArtist = null;
	String infoYear = null;
	String infoShoutcast = null;
	String infoDescription = null;
	/**
	 * The track whose info is being read for dialog 3. It is saved in the instance state, so the
	 * request survives a configuration change.
	 */
	AudioItem pendingItem = null;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	LoadTrackTask currentTask = null;
	int trackInfoScrollY = 0;

	/**
	 * Set by startCacheLoad and cancelled in onStop.
	 */
	CacheLoadTask cacheTask = null;

	//
	// Container for the current theme
	//
	
	int themeIndex = -1;
	private int rotation = -1;

	/**
	 * Holds the list scroll state between onRestoreInstanceState and onResume.
	 */
	private Parcelable listState = null;
	/**
	 * True when the track resources describe a playlist that the manager has to expand. It turns
	 * on the refresh item, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Added to a row position to get the playlist index in the context menu and in item clicks;
	 * row 3 with an offset of 0 is track 3.
	 */
	private int listOffset = 0;
	private boolean retainingConfig = false;
	private String statusText;
	private View trackInfoView = null;
	/**
	 * The refresh menu item, kept so the progress spinner can be put on it. It is null until the
	 * menu is built, and whenever no refresh is offered.
	 */
	private MenuItem refreshItem;
	private boolean refreshNeeded;

	/**
	 * Set when progress is requested before the menu exists; onCreateOptionsMenu then shows it.
	 */
	private boolean progressPending;

	/**
	 * Created during activity construction on the main thread, so the runnables posted to it run
	 * there.
	 */
	private final Handler handler = new Handler();

	private ListUpdater cacheQueue = new ListUpdater(new ListUpdaterCallback(this));
	/**
	 * When run, moves the seek bar to the service's position.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);
	/**
	 * These flags gate the context actions for groups 1, 2 and 3.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;

	private boolean canShare = true;
	private boolean shareEnabled = false;

	/**
	 * Builds share text. The title comes first, followed by album, artist and date in brackets
	 * where present, then the track URI, all wrapped in the listening_to string. A track without a
	 * title gives just its URI, and a null item gives an empty label. Example: title "Intro", no
	 * album, artist "Ann" and no date give "Intro (Ann) " followed by the URI.
	 */
	private String formatItemLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			label = item.getTitle();
			if (label != null && label.length() > 0) {
				String albumTitle = item.getAlbum();
				String artistName = item.getArtist();
				String dateString = item.getDate();
				boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				// A date counts only if DateParser can read it, so an unreadable date string is
				// left out rather than shown raw.
				boolean hasDate = (dateString != null && dateString.length() > 0 && DateParser.parse(dateString) != null);
				if (hasAlbum || hasArtist || hasDate) {
					label = label + " (";
					if (hasAlbum) {
						label = label + albumTitle;
						if (hasArtist) {
							label = label + ", " + artistName;
						}
						if (hasDate) {
							// DateUtils formats the parsed time with an abbreviated month and the
							// date, in the device's locale.
							CharSequence formattedDate =
									DateUtils.formatDateTime(this, DateParser.parse(dateString).getTime(),
											(DateUtils.FORMAT_ABBREV_MONTH |
													DateUtils.FORMAT_SHOW_DATE));
							label = label + ", " + formattedDate;
						}
					} else if (hasArtist) {
						label = label + artistName;
						if (hasDate) {
							CharSequence formattedDate =
									DateUtils.formatDateTime(this, DateParser.parse(dateString).getTime(),
											(DateUtils.FORMAT_ABBREV_MONTH |
													DateUtils.FORMAT_SHOW_DATE));
							label = label + ", " + formattedDate;
						}
					} else if (hasDate) {
						CharSequence formattedDate =
								DateUtils.formatDateTime(this, DateParser.parse(dateString).getTime(),
										(DateUtils.FORMAT_ABBREV_MONTH |
												DateUtils.FORMAT_SHOW_DATE));
						label = label + formattedDate;
					}
					label = label + ")";
				}
				// The label already starts with a non-empty title here, so a space separates it
				// from the URI.
				if (label.length() > 0) {
					label = label + " ";
				}
				label = label + item.getUri();
			} else {
				label = item.getUri() != null && item.getUri().length() > 0 ? item.getUri() : "";
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound. The
	 * request carries the item, the playlist folder and the RingtoneManager type. Each refusal is
	 * reported with a toast: no mounted external storage, no playlist, an invalid index, or a live
	 * stream.
	 */
	private void setAsSound(final int trackIndex, final int soundType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// A device whose TelephonyManager reports PHONE_TYPE_NONE cannot have a
						// ringtone set. Notification and alarm sounds are still allowed there.
						boolean onCellular = true;
						TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							onCellular = false;
						}
						if (onCellular || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, with maxAge as the maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.ralvedex.maha.Podcast14394.PlaylistManager.action.LOAD", null, this, Podcast14394_PlaylistManager.class);
		loadIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14394_playlist.json");
		loadIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Puts the current playlist into the list. The first call creates the PlaylistAdapter, and
	 * later calls swap its playlist and cache service. It then restores the scroll saved by
	 * saveListPosition. A null view makes the whole method do nothing.
	 */
	void refreshList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14394));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setAudioCacheService(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// A pending startup plays track 0 when the service is stopped, or is paused on another
			// playlist; playback of this playlist is left as it is. Once a playlist and a service
			// are both present, the flag is cleared either way.
			if (startupPending && playlist != null && audioService != null) {
				boolean currentlyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentlyPlayingPlaylist)) {
					playTrack(0);
				}
				startupPending = false;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and to the playlist, and stores its enum name under
	 * REPEAT_MODE in this preferences file, so the mode outlives the activity.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One Toast is created and reused, so quick repeated taps replace its text instead
				// of queueing several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	private TextView trackTitleView;

	/**
	 * Keeps the text for the saved state and shows it in the track title view. The view is looked
	 * up once and reused until playTrack or onStop clears the reference.
	 */
	void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	SeekBar seekBar;
	TextView timeCurrentView;

	/**
	 * The time view is looked up on first use and then kept.
	 */
	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at its cache
	 * path exists on disk.
	 */
	final boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts a fresh CacheLoadTask and overwrites the previous reference; onStop cancels whichever
	 * task is current.
	 */
	void startCacheLoad() {
		cacheTask = new CacheLoadTask(this);
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping its current track where possible.
	void updateServicePlaylist(Playlist newPlaylist) {
		// With no service, nothing happens. A service holding no playlist is handed the new one as
		// it is.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// A service holding another podcast's playlist keeps it and receives nothing. A
				// service holding an older copy of this playlist has its playing track carried
				// over to the new copy.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old copy's current index is trusted only if the service's current item
					// is still at it. Otherwise the item is looked up in the new list by identity,
					// then by URI. Example: a playing track at index 2 that is found at index 3 of
					// the new list makes 3 the new current index.
					int youAreHere = currentPlaylist.getCurrentIndex();
					if (youAreHere == -1 || !AudioItem.isSameAs(currentPlaylist.getItem(youAreHere), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							youAreHere = newPlaylist.indexOf(currentAudioItem);
							if (youAreHere == -1) {
								youAreHere = newPlaylist.indexOfUri(currentAudioItem.getUri());
							}
						} else {
							youAreHere = -1;
						}
					}
					if (newPlaylist.isValidIndex(youAreHere)) {
						newPlaylist.setCurrentIndex(youAreHere);
					}
				}
				// The service's repeat mode takes precedence over the one on the new playlist.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Makes trackIndex current and asks the service to play it. The list adapter must already be
	 * set, because the item is read from it. Nothing is started until the audio service is bound.
	 */
	final void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setPlayWhenReady(true);
				Intent musicIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				musicIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
				if (audioCacheService != null) {
					// When the cache service's item code for this URI is non-negative, it is sent
					// as SEEK_TO with the play request.
					int code = audioCacheService.getItemCode(item.getUri());
					if (code >= 0) {
						musicIntent.putExtra("com.ralvedex.maha.extra.SEEK_TO", code);
					}
				}
				startService(musicIntent);
				// Dropping the view reference makes setStatusText look up the title view again.
				trackTitleView = null;
				// The bind uses the play intent, and the flags prevent a second bind while one is
				// pending.
				if (!audioBound && !bindingAudio) {
					bindingAudio = true;
					bindService(musicIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException, so callers pass only these three types.
	 */
	private String soundTypeName(int soundType) {
		String name;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
	 * it to the JSON file afterwards. The intent carries only resource ids and flags. The empty
	 * playlist, with its name, mode and episode activity, therefore goes over through
	 * setCurrentPlaylist. The spinner shown here is hidden when PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	final void expandPlaylist() {
		Intent loadIntent = new Intent("com.ralvedex.maha.Podcast14394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14394_PlaylistManager.class);
		Playlist p = new PlaylistBuilder(this)
				.setName("Podcast14394/podcast_playlist_499822_495624_14394")
				.setMode(PlaylistMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setEpisodeActivity("com.ralvedex.maha.Podcast14394_Episode")
				.build();
		if (p != null) {
			Podcast14394_PlaylistManager.setCurrentPlaylist(p);
			loadIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14394_track_files);
			loadIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14394_track_titles);
			loadIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14394_track_descriptions);
			loadIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14394_track_types);
			loadIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14394_playlist.json");
			loadIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(loadIntent);
			showProgress();
		} else {
			// If the builder yields no playlist, the user is told and the list is redrawn from the
			// current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel offset, which refreshList reads back to restore
	 * the scroll. When a playlist is present, it also stores the player state and current track.
	 * An empty list stores an offset of 0.
	 */
	private void saveListPosition() {
		int firstVisible = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int top = child == null ? 0 : child.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", firstVisible);
				ed.putInt("listTop", top);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this activity. The audio
	 * receiver, the seek bar updater and the prev and next buttons use it to choose between acting
	 * on the service and acting on the local playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds a plain-text ACTION_SEND. With an active service it shares the now-playing text plus
	 * the current item's URI; otherwise it shares the label of the playlist's current item. If
	 * both give nothing, it falls back to the activity title. Now-playing text equal to the
	 * no_track string is not shared.
	 */
	private Intent createShareIntent() {
		String shareBody = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				shareBody = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem current = audioService.getCurrentItem();
			if (current != null) {
				if (shareBody.length() > 0) {
					shareBody = shareBody + " ";
				}
				shareBody = shareBody + current.getUri();
			}

		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareBody = formatItemLabel(playlist.getCurrentItem());
			}
		}
		if (shareBody.length() == 0) {
			shareBody = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		return shareIntent;
	}

	/**
	 * The spinner replaces the refresh item's action view. Before the menu exists, the request is
	 * remembered and replayed by onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears a remembered request, so a spinner requested before the menu existed does not
	 * appear later.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Writes the playlist to the JSON file through the manager service. The intent names only the
	 * file, so the playlist object goes across through setCurrentPlaylist.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.ralvedex.maha.Podcast14394.PlaylistManager.action.SAVE", null, this, Podcast14394_PlaylistManager.class);
		saveIntent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14394_playlist.json");
		Podcast14394_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is done or pending;
	 * AudioConnection completes the bind and hands over the playlist. It is called from onStart
	 * and from the cache receiver after an autoplay download.
	 */
	final void bindAudioService() {
		if (!audioBound && !bindingAudio) {
			bindingAudio = true;
			Intent playIntent = new Intent("com.ralvedex.maha.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the transport and indicator buttons. Play, pause and stop reach the service only
	 * once it is bound. Prev and next act on the service when it is playing this playlist;
	 * otherwise they only move the playlist's own cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent musicIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					musicIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					musicIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
					startService(musicIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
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
				if (isPlayingThisPlaylist()) {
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
				String toastMessage;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					toastMessage = getString(R.string.audio_shuffle_is_on);
				} else {
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With
				// no playlist the cycle starts from OFF, and the toast names the new mode.
				RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs a row's context action. The item id is the row position set in onCreateContextMenu, and
	 * the group id names the action. Items with id -1, and unknown groups, go to the superclass.
	 * Handled groups return true even when a guard stopped them from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		if (itemId != -1) {
			// Row position plus listOffset gives the playlist index, so row 0 with an offset of 0
			// acts on track 0.
			int index = itemId + listOffset;
			switch (item.getGroupId()) {
				case 1:
					if (canSetRingtone) setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					if (canSetNotification) setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					if (canSetAlarm) setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				case 4:
					Intent nativeIntent = null;
					if (canShare) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String shareBody = formatItemLabel(selectedItem);
								if (shareBody.length() == 0) {
									shareBody = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
								}
								nativeIntent = new Intent(android.content.Intent.ACTION_SEND);
								nativeIntent.setType("text/plain");
								nativeIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (nativeIntent != null) {
							startActivity(nativeIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.getTrackType().isLiveStream();
							// Group 6 stores the item and opens progress dialog 3; onPrepareDialog
							// then starts the task that reads its info.
							pendingItem = item1;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isRemote() && !item1.getTrackType().isLiveStream()) {
							// Groups 11 and 12 download a remote track that is not a live stream.
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it. That intent sets AUTOPLAY true for group 11, so
							// the cache receiver starts playback when the download finishes.
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(item1.getUri(), false, true);
							} else {
								Intent cacheIntent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", item1.getUri());
								cacheIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null && item1.isRemote() && !item1.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(item1.getUri(), false, false);
							} else {
								Intent cacheIntent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", item1.getUri());
								cacheIntent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the request is ignored.
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.getUri());
						}
					}
					break;
				// Groups 14 (stream) and 15 (play) both simply play the track.
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
					// Pause and stop (groups 16 and 17) act only when the row is the current track
					// of the playlist the service is playing.
					if (audioService != null && playlist != null) {
						boolean currentlyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentlyPlaying = (currentlyPlayingPlaylist && playlist.isCurrentIndex(index));
						if (currentlyPlaying) {
							audioService.refresh();
							audioService.setPlayWhenReady(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean currentlyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentlyPlaying = (currentlyPlayingPlaylist && playlist.isCurrentIndex(index));
						if (currentlyPlaying) {
							audioService.refresh();
							audioService.setPlayWhenReady(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// Rewind sets the cache service's item size for the row's URI to 0; for
						// the playing track it also seeks the player to 0. The rows are redrawn
						// whenever either of these happened.
						boolean refresh = false;
						boolean currentlyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentlyPlaying = (currentlyPlayingPlaylist && playlist.isCurrentIndex(index));
						if (currentlyPlaying) {
							audioService.refresh();
							audioService.setPlayWhenReady(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUriAt(index), 0);
							}
							refresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUriAt(index), 0);
								refresh = true;
							}
						}
						if (refresh) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete removes the cached file through the bound service, or through a
					// DELETE intent. The cache receiver then reports it with a toast if the track
					// is in this playlist.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.getUri());
							} else {
								Intent cacheIntent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ralvedex.maha.extra.FROM_URI", selectedItem.getUri());
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			return super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Sets up the theme, background and list, and restores the saved fields. It then gets a
	 * playlist. A fixed podcast's playlist is built directly from the resource arrays. An
	 * expandable one is loaded through the manager service, unless the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// themeIndex is -1 only for a new instance, so the theme is looked up once.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			ActionBarHelper.setupActionBar(supportActionBar, false, actionBarHelper.getTitle(this, "list"));
			ActionBarHelper.applyTheme(this, supportActionBar, themeIndex);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast14394_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		// The track info fields, status text and flags are restored here, so the dialogs and
		// spinner can be shown again after a configuration change.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_TAG);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_TAG);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_TAG);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_TAG);
		}
		startupPending = false;
		// A manager that is already loading or expanding will broadcast its result, so no second
		// request is sent.
		if (!Podcast14394_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14394_track_types, R.array.Podcast14394_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The saved playlist is accepted if it is at most 24 * 3600 * 1000 = 86,400,000 ms
				// (one day) old. While track info is showing or pending, maxAge is 0.
				long maxAge = 0;
				if (!showingTrackInfo && pendingItem == null) {
					maxAge = 24 * 3600 * 1000;
				}
				loadPlaylist(maxAge);
			} else {
				// A fixed podcast's playlist is built at once from the four resource arrays and
				// shown without the manager.
				playlist = new PlaylistBuilder(this)
						.setName("Podcast14394/podcast_playlist_499822_495624_14394")
						.setTracks(this, R.array.Podcast14394_track_files, R.array.Podcast14394_track_titles, R.array.Podcast14394_track_descriptions, R.array.Podcast14394_track_types)
						.setMode(PlaylistMode.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setEpisodeActivity("com.ralvedex.maha.Podcast14394_Episode")
						.build();
				refreshList(lv);
			}
		} else {
			// On a fresh start the flags are computed here; after a configuration change they come
			// from the bundle.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14394_track_types, R.array.Podcast14394_track_files);
			}
			// Only an expansion shows the spinner, matching expandPlaylist.
			if (Podcast14394_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

		Display dm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dm != null) {
			rotation = dm.getRotation();
		}
	}

	/**
	 * Builds a row's menu from the playlist item, the cache state and the player state. Each
	 * entry's group id is the action handled in onContextItemSelected, and its item id is the row
	 * position. Nothing is added for an invalid index. Before the cache service is bound, only
	 * sharing is offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int itemIndex = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem currentItem = playlist.getItem(itemIndex);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote tracks not yet stored on the device get the download, cancel, stream,
				// pause, stop and rewind entries. Other tracks get play, pause, stop, rewind, and
				// delete when cached.
				if (currentItem != null && currentItem.isRemote() && !currentItem.isLocal() && !audioCacheService.isCached(currentItem.getUri())) {
					if (downloadEnabled) {
						String uri = currentItem.getUri();
						boolean statusOkay = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getStatus(uri);
							// Download is offered only when the track is not queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// track streams.
							statusOkay = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
						}
						if (statusOkay) {
							if (audioCacheService.getStatus(currentItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					String toCancel = currentItem.getUri();
					boolean canCancel = (audioCacheService != null && audioCacheService.getStatus(toCancel) == CacheStatus.DOWNLOADING);
					if (canCancel) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					String itemUri = currentItem.getUri();
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(itemUri);
						// Stream is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						canStream = (status != CacheStatus.STREAMING &&
							status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED &&
							status != CacheStatus.PLAYING);
					}
					if (canStream) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}
					boolean currentlyPlayingPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean currentlyPlaying = (currentlyPlayingPlaylist && playlist.isCurrentIndex(itemIndex));
					// Pause requires the row to be the current track of the playlist the service
					// plays, and the service to be playing.
					if (currentlyPlaying && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					// Stop requires the service to be playing or paused on this row. Rewind also
					// requires a position past 0. Otherwise, rewind appears when the cache
					// service's item code for the URI is above 0.
					if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getItemCode(currentItem.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean currentlyPlayingPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean currentlyPlaying = (currentlyPlayingPlaylist && playlist.isCurrentIndex(itemIndex));
					// For stored tracks, the playlist's own player state decides. Play is offered
					// unless this row is playing, pause while playing or preparing, and stop
					// unless stopped.
					PlayerState state = playlist.getPlayerState();
					if (!currentlyPlaying || state != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if (currentlyPlaying) {
						if (state == PlayerState.Playing || state == PlayerState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getItemCode(currentItem.getUri()) > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (currentItem != null && audioCacheService.isCached(currentItem.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (canShare) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the managed dialogs. Dialog 0 comes from DialogFactory. Dialog 2 is the track info
	 * view with an OK button. Dialog 3 is an indeterminate progress dialog shown while info is
	 * read, and cancelling it stops the task.
	 */
	@Override
	protected Dialog onCreateDialog(int whichDialog) {
		Dialog dialog = null;
		switch (whichDialog) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new OkClickListener(this))
						.setOnCancelListener(new DialogCancelListener(this))
						.create();
			}
			break;
		case 3:
			{
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new ProgressCancelListener(this));
			}
			break;
		default:
			dialog = super.onCreateDialog(whichDialog);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu. The share item is removed unless sharing is enabled. The refresh
	 * item is kept only when refreshNeeded is set, and then a remembered spinner request is
	 * replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu, true);
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running info task, drops the service and pending item references, and clears the
	 * background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped track, passing its index under TRACK_INDEX and the
	 * playlist through the manager's shared current playlist. FLAG_ACTIVITY_CLEAR_TOP reuses an
	 * episode screen already on the back stack.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int code = listOffset + position;
		if (code >= 0) {
			Intent i = new Intent(this, Podcast14394_Episode.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(TRACK_EXTRA_KEY, code);
			Podcast14394_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.startActivity(this, new ActivityStarter(this, i));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles the options menu. Items not handled here go to ActionBarHelper and then to the
	 * superclass. The repeat items change the mode only when there is a playlist, and they show no
	 * toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			result = true;
			break;
		case R.id.refresh:
			// The scroll is saved first so refreshList can restore it after the expanded playlist
			// arrives.
			saveListPosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		case R.id.shuffle_mode_on:
			// The shuffle mode is not changed from this menu.
			break;
		case R.id.shuffle_mode_off:
			break;
		case R.id.repeat_mode_off:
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
			// Opens the episode screen only when the service plays this playlist and it has a
			// current track. This is the same test onPrepareOptionsMenu uses to show the item.
			boolean currentTrackValid = (playlist != null && audioService != null);
			boolean currentlyPlayingPlaylist = (currentTrackValid && playlist.isSamePlaylist(audioService.getPlaylist()));
			int currentIndex = (currentTrackValid) ? playlist.getCurrentIndex() : -1;
			if (currentlyPlayingPlaylist && currentIndex != -1) {
				Intent i = new Intent(this, Podcast14394_Episode.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra(TRACK_EXTRA_KEY, currentIndex);
				Podcast14394_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(i);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		default:
			break;
		}
		return result || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll and current track on every pause.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills dialog 2 from the info fields, and starts reading info for dialog 3. In dialog 2, each
	 * of artist, album, year, shoutcast and description is shown with its heading and line only
	 * when non-empty. An empty title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int whichDialog, Dialog dialog) {
		super.onPrepareDialog(whichDialog, dialog);
		if (whichDialog == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							titleText.setText(infoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(infoArtist);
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
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(infoAlbum);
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
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(infoYear);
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
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(infoShoutcast);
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
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted so the scroll runs after the dialog's views are laid out,
								// restoring the trackInfoScrollY kept across a configuration
								// change.
								sv.post(new ScrollRunnable(this, sv));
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
		} else if (whichDialog == 3) {
			// Live streams are read by TextTrackTask, assets by AssetTrackInfoTask on an asset
			// file descriptor, and other tracks by RemoteTrackInfoTask. Each task's callback shows
			// dialog 2 or the error.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					pendingItem = item;
					TextTaskCallback callback = new TextTaskCallback(this, item);
					TextTrackTask textTask = new TextTrackTask(callback);
					currentTask = textTask;
					textTask.execute(item.getUri());
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						currentTask = assetTask;
						try {
							String uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Assets sit under the playlist folder when it has one: folder "audio"
							// and URI "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ErrorPostRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						currentTask = remoteTask;
						remoteTask.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, the progress dialog is removed on the next pass of the
				// main loop.
				if (handler != null) {
					handler.post(new NoItemPostRunnable(this));
				}
			}
		}
	}

	/**
	 * Shows "go to current track" only when the service plays this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean currentTrackValid = (playlist != null && audioService != null);
			boolean currentlyPlayingPlaylist = (currentTrackValid && playlist.isSamePlaylist(audioService.getPlaylist()));
			int currentIndex = (currentTrackValid) ? playlist.getCurrentIndex() : -1;
			item.setVisible(currentlyPlayingPlaylist && currentIndex != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, picks up the manager's stored status. EXPANDED triggers another
	 * expansion; SAVED reloads the saved file if it is at most one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast14394_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE_TAG);
	}

	/**
	 * The list scroll state saved before a configuration change is applied once the list exists,
	 * then forgotten.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the pending info request, the info dialog's text and scroll, the
	 * spinner and refresh flags, and the status text; onCreate reads them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE_TAG, listState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_TAG, pendingItem);
		}
		outState.putBoolean(TRACK_INFO_TAG, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, infoTitle);
		outState.putString(TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST, infoArtist);
		outState.putString(TRACK_INFO_YEAR, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
		outState.putBoolean(START_PROGRESS_TAG, progressPending);
		outState.putBoolean(REFRESH_NEEDED_TAG, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE_TAG, playlistExpandable);
		outState.putString(STATUS_TEXT_TAG, statusText);
	}

	/**
	 * Binds the audio and cache services and registers the four receivers. Each step is guarded,
	 * so a second onStart without an onStop neither binds nor registers twice. onStop undoes all
	 * of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.ralvedex.maha.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
			// An intent matches only if every category it carries is in the filter, so the filters
			// add CATEGORY_DEFAULT.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast14394$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter stateIntentFilter = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
			stateIntentFilter.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateIntentFilter.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
			stateIntentFilter.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
			stateIntentFilter.addAction("com.ralvedex.maha.broadcast.ERROR");
			stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast14394$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, stateIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ralvedex.maha.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast14394$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast14394$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Podcast14394_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is needed while a bind is still pending too, because bindService has already
		// registered the connection.
		if (audioBound || bindingAudio) {
			unbindService(audioConnection);
			audioBound = false;
			bindingAudio = false;
		}

		// The adapter's listener is cleared while the activity is stopped.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setListener(null);
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		// The cached views are dropped, so the next lookups go back to the layout and late
		// position broadcasts find no seek bar. Any spinner is removed.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Takes the bound audio service: hands it this list's playlist when it holds this podcast or
	 * nothing, then redraws the rows and the menu.
	 */
	static class AudioConnection implements ServiceConnection {
		private final Podcast14394 activity;

		AudioConnection(Podcast14394 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the service's LocalBinder, so the service object is used directly. The
			// playlist is handed over, and the rows and menu are refreshed for the current player
			// state.
			activity.audioService = (AudioService) ((LocalBinder) service).getService();
			activity.audioBound = true;
			activity.bindingAudio = false;
			activity.updateServicePlaylist(activity.playlist);
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.audioBound = false;
			// The binding stays registered and reconnects by itself, so it still needs unbinding.
			activity.bindingAudio = true;
		}
	}

	/**
	 * Takes the bound cache service, switches it to this podcast's cache file and gives it to the
	 * rows.
	 */
	static class CacheConnection implements ServiceConnection {
		private final Podcast14394 activity;

		CacheConnection(Podcast14394 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
			activity.cacheBound = true;
			activity.cacheBinding = false;
			// The cache service is switched to this podcast's cache file before the adapter reads
			// any status from it.
			activity.audioCacheService.switchCache("Podcast14394_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setAudioCacheService(activity.audioCacheService);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.cacheBound = false;
		}
	}

	/**
	 * Shows the player's position on the seek bar.
	 */
	static class UpdateRunnable implements Runnable {
		private final Podcast14394 activity;

		UpdateRunnable(Podcast14394 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// isPlayingThisPlaylist also guarantees that the service is non-null here.
			if (activity.seekBar != null && activity.isPlayingThisPlaylist()) {
				activity.seekBar.setProgress(activity.audioService.getPosition());
			}
		}
	}

	/**
	 * Closes the track info dialog.
	 */
	static class OkClickListener implements DialogInterface.OnClickListener {
		private final Podcast14394 activity;

		OkClickListener(Podcast14394 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
			// Removing the dialog, rather than dismissing it, makes onCreateDialog inflate a fresh
			// view the next time it is shown.
			activity.removeDialog(2);
		}
	}

	/**
	 * Closes the track info dialog when it is cancelled.
	 */
	static class DialogCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast14394 activity;

		DialogCancelListener(Podcast14394 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancel takes the same path as OK, so showingTrackInfo is cleared either way.
			new OkClickListener(activity).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}
	}

	/**
	 * Stops reading the track info when its progress dialog is cancelled.
	 */
	static class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast14394 activity;

		ProgressCancelListener(Podcast14394 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.currentTask != null) {
				// Cancels the task with interruption, then clears the request so
				// onSaveInstanceState no longer saves it.
				activity.currentTask.cancel(true);
			}
			activity.currentTask = null;
			activity.pendingItem = null;
			activity.removeDialog(3);
		}
	}

	/**
	 * Shows the track info that a task read in the track info dialog.
	 */
	static class TrackInfoCallback implements LoadTrackTask.Callback {
		final Podcast14394 activity;
		final AudioItem item;

		TrackInfoCallback(Podcast14394 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(String title, String album, String artist, String year, String shoutcast,
				String description) {
			activity.infoTitle = title;
			activity.infoAlbum = album;
			activity.infoArtist = artist;
			activity.infoYear = year;
			activity.infoShoutcast = shoutcast;
			activity.infoDescription = description;
			// The scroll is reset for new info. Dialog 3 is removed before dialog 2 is shown.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.pendingItem = null;
			activity.currentTask = null;
			activity.removeDialog(3);
			activity.showDialog(2);
		}

		@Override
		public void onTrackInfoFailed() {
			activity.currentTask = null;
			activity.pendingItem = null;
			// Runs the error path inline: the progress dialog is removed and a toast is shown.
			new ErrorPostRunnable(activity, item).run();
		}
	}

	/**
	 * The same for a live stream's station details.
	 */
	static class TextTaskCallback extends TrackInfoCallback {
		TextTaskCallback(Podcast14394 activity, AudioItem item) {
			super(activity, item);
		}
	}

	/**
	 * The track info can't be read: the progress dialog goes and the user is told.
	 */
	static class ErrorPostRunnable implements Runnable {
		private final Podcast14394 activity;
		private final AudioItem item;

		ErrorPostRunnable(Podcast14394 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With no track pending there is nothing to show: the progress dialog goes.
	 */
	static class NoItemPostRunnable implements Runnable {
		private final Podcast14394 activity;

		NoItemPostRunnable(Podcast14394 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * Scrolls the track info back to where it was.
	 */
	static class ScrollRunnable implements Runnable {
		private final Podcast14394 activity;
		private final ScrollView scrollView;

		ScrollRunnable(Podcast14394 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// The scroll position is read when the runnable runs, not when it is posted.
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
