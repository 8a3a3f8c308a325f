/*
 * Shows one podcast's episode list and drives playback, downloads and track info for it. The
 * playlist comes straight from bundled resource arrays, or, when Playlist.isExpandable says so,
 * from a playlist manager service that loads a saved JSON file or expands the list and then
 * reports back by broadcast. In onStart the activity binds the audio and cache services and
 * registers four receivers, and onStop undoes all of it, so the service fields can be null at any
 * time and most code checks them first. Menu choices, row clicks and button clicks become intents
 * or calls to the audio or cache service. Track info is read by background tasks that report to
 * the listener classes at the end.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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

public class Podcast14392 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_STORAGE_IS_BUSY = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onCreateContextMenu uses them as the group and the row position as
	 * the item id, and onContextItemSelected switches on the group.
	 */
	private static final int AUDIO_CONTEXT_SET_RINGTONE_ID = 1;
	private static final int AUDIO_CONTEXT_SET_NOTIFICATION_ID = 2;
	private static final int AUDIO_CONTEXT_SET_ALARM_ID = 3;
	private static final int AUDIO_CONTEXT_SHARE_ID = 4;
	private static final int AUDIO_CONTEXT_TRACK_INFO_ID = 6;
	private static final int AUDIO_CONTEXT_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int AUDIO_CONTEXT_DOWNLOAD_ID = 12;
	private static final int AUDIO_CONTEXT_CANCEL_DOWNLOAD_ID = 13;
	private static final int AUDIO_CONTEXT_STREAM_ID = 14;
	private static final int AUDIO_CONTEXT_PLAY_ID = 15;
	private static final int AUDIO_CONTEXT_PAUSE_ID = 16;
	private static final int AUDIO_CONTEXT_STOP_ID = 17;
	private static final int AUDIO_CONTEXT_REWIND_ID = 18;
	private static final int AUDIO_CONTEXT_DELETE_FILE_ID = 19;

	/**
	 * Creates the adapter on the first call, and otherwise swaps the current playlist and cache
	 * service into the existing one. It then scrolls back to where saveListPosition left the list.
	 * A null list view makes it do nothing at all.
	 */
	void refreshList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14392));
			} else {
				final PlaylistAdapter pa = (PlaylistAdapter) getListAdapter();
				if (pa != null) {
					pa.setPlaylist(playlist);
					if (audioCacheService != null) pa.setAudioCacheService(audioCacheService);
				}
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				// Restores both the first visible index and its pixel offset, so that row sits
				// exactly where it was; with nothing saved, both are 0, the top.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// needsListRefresh asks once for the first track to play. Playback starts when the
			// service is stopped, or paused on a different playlist. The flag is cleared only
			// after this check has run, so it waits while the playlist or the service is still
			// missing.
			if (needsListRefresh && playlist != null && audioService != null) {
				final boolean rc = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !rc)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * Builds the "listening to" text: the title, then year, album and a formatted date in
	 * parentheses for those that exist, then the URI. For example, title "Ep", album "A", no year
	 * and an unparseable date give "Ep (A)", and the result wraps "Ep (A) " plus the URI. With no
	 * title only the URI is used; with neither, listening_to gets an empty argument.
	 */
	private String describeTrack(AudioItem ai) {
		String t = "";
		if (ai != null) {
			String name = ai.getTitle();
			if (name != null && name.length() > 0) {
				String year = ai.getYear();
				String album = ai.getAlbum();
				String dt = ai.getDate();
				boolean haveYear = (year != null && year.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				// A date counts only when DateParser can parse it, so unparseable strings are left
				// out rather than shown raw.
				boolean haveDate = (dt != null && dt.length() > 0 && DateParser.parse(dt) != null);
				if (haveYear || haveAlbum || haveDate) {
					name += " (";
					if (haveYear) {
						name += year;
						if (haveAlbum) {
							name += ", " + album;
						}
						if (haveDate) {
							name += ", " + DateUtils.formatDateTime(this, DateParser.parse(dt).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						name += album;
						if (haveDate) {
							name += ", " + DateUtils.formatDateTime(this, DateParser.parse(dt).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveDate) {
						name += DateUtils.formatDateTime(this, DateParser.parse(dt).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					name += ")";
				}
				t = (name.length() > 0 ? name + " " : name) + ai.getUri();
			} else {
				name = ai.getUri();
				if (name != null && name.length() > 0) {
					t = ai.getUri();
				}
			}
		}
		return getString(R.string.listening_to, t);
	}

	/**
	 * saves the current position in the list
	 */
	private void saveListPosition() {
		// Stores the first visible row and its top offset for refreshList to restore, along with
		// the player state name and the current track index.
		final int firstVisible = getListView().getFirstVisiblePosition();
		final View firstRow = getListView().getChildAt(0);
		// A row that is partly scrolled off has a negative top; with no rows on screen the offset
		// is 0.
		final int rowTop = (firstRow == null) ? 0 : firstRow.getTop();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", firstVisible);
				prefsEditor.putInt("listTop", rowTop);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before onPause returns.
				prefsEditor.commit();
			}
		}
	}

	Runnable updateRunnable = new SeekBarUpdater(this);

	/**
	 * cacheBinding is true from bindService until the cache service connects, so onStart does not
	 * bind twice. retainingConfig is set in onRetainNonConfigurationInstance and cleared in
	 * onPause.
	 */
	private boolean cacheBinding;
	private boolean retainingConfig;

	/**
	 * Keeps the text in statusText so that onSaveInstanceState can save it. The view is looked up
	 * lazily because onStop and playTrack clear the cached reference.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
	 * onResume.
	 */
	private Parcelable savedListState;

	/**
	 * Static, so one value is shared by every instance of this screen; it gates the download
	 * entries of the context menu.
	 */
	private static boolean cacheMenuEnabled = true;
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();

	/**
	 * Started by the cache receiver when this podcast's cache file is loaded, and cancelled in
	 * onStop.
	 */
	CacheLoadTask cacheLoadTask;
	/**
	 * The track whose info is being read. It is set before DIALOG_GETTING_TRACK_INFO is shown and
	 * cleared when the task reports, fails or is cancelled. It is also saved with the instance
	 * state, and a restored value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running track info task of whichever kind. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	LoadTrackTask ringtoneTask;

	/**
	 * Texts and scroll offset shown by DIALOG_TRACK_INFO. They are saved and restored with the
	 * instance state, so a recreated dialog shows the same content and scroll.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Set only while the options menu has a refresh item. When it is null, showRefreshProgress
	 * records refreshInProgress instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress; // refresh was started before action was available
	private boolean needRefreshAction; // action is enabled
	private boolean playlistExpandable; // playlist can be expanded
	boolean needsListRefresh;

	private View trackInfoView;
	private String statusText;
	AdapterListener listAdapterListener;
	private TextView trackTitleView;
	/**
	 * Package visible so that the receivers and SeekBarUpdater can update them; either may be
	 * null.
	 */
	SeekBar progressSeekBar;
	TextView currentTimeView;
	private ImageView backgroundImage;

	/**
	 * Added to a list position to get the playlist index in the click and context menu code.
	 * Nothing assigns it, so it stays 0.
	 */
	private int listOffset;
	Playlist playlist;
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean audioCacheBound;
	private Podcast14392$AudioServiceReceiver audioServiceReceiver;
	private Podcast14392$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast14392$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast14392$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Starts at -1 and is set once in onCreate from ActionBarHelper.getThemeId. It is the theme
	 * argument for the action bar and the share fallback title.
	 */
	int trackIndexOffset = -1;
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One toast is reused for repeat mode messages, so quick taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast statusToast = null;
	/**
	 * audioBound is true while the audio service is connected. audioBinding is true from
	 * bindService until onServiceConnected, so bindAudioService and playTrack bind only once.
	 */
	boolean audioBound = false;
	private boolean audioBinding = false;
	/**
	 * Feature switches for context menu entries. Only downloadEnabled starts true, and it gates
	 * the share entry.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean downloadEnabled = true;
	private boolean shareActionEnabled = false;
	boolean listChanged = false;
	/**
	 * Posts track info fallbacks from onPrepareDialog, so they run after that method returns
	 * rather than inside it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Kept as fields so the same connection objects reach both bindService and unbindService,
	 * which the platform requires.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	private SeekHandler seekHandler = new SeekHandler(new SeekCallback(this));

	/**
	 * Shows a spinner in the refresh action. If the menu is not built yet, it sets
	 * refreshInProgress so that onCreateOptionsMenu calls it again once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the spinner, if there is one, and always clears the pending flag.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	final ShuffleMode currentShuffleMode() {
		ShuffleMode sm = ShuffleMode.SEQUENTIAL;
		if (sm == null) {
			if (playlist != null) {
				sm = playlist.getShuffleMode();
			} else if (audioService != null) {
				sm = audioService.getShuffleMode();
			} else {
				sm = ShuffleMode.SEQUENTIAL;
			}
		}
		return sm;
	}

	/**
	 * Applies the mode to the service and the playlist, whichever exist, and stores its enum name
	 * under REPEAT_MODE so the choice outlives the activity. A non-empty message is also shown in
	 * the shared status toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (statusToast == null) {
					// Created once with empty text, then reused with new text on each call.
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(message);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Plays the track with the specified index.
	 */
	final void playTrack(int idx) {
		// The index is set on the playlist first, so the service, which is handed this playlist
		// below, starts from it.
		if (playlist != null) playlist.setCurrentIndex(idx);
		// The item is taken from the adapter at the same index, so list rows and playlist indices
		// must line up.
		AudioItem ai = (AudioItem) getListAdapter().getItem(idx);
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setPlayWhenReady(true);
			// The play action and the class come from the service itself, so the intent targets
			// whatever the bound service reports.
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast14392.this, audioService.getClass());
			intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", idx);
			if (audioCacheService != null) {
				// The cache service's code for the URI is sent as the seek target; a negative code
				// sends no SEEK_TO, and playback starts from the beginning.
				int seekTo = audioCacheService.getItemCode(ai.getUri());
				if (seekTo >= 0) intent.putExtra("com.ralvedex.maha.extra.SEEK_TO", seekTo);
			}
			startService(intent);
			// Cleared so that setTrackTitle looks the view up again.
			trackTitleView = null;
			// Binding with the same PLAY intent connects the activity when it is not yet bound;
			// the flags prevent a second bind while one is in flight.
			if (!audioBound && !audioBinding) {
				audioBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * True only when the bound service holds this same playlist, as isSamePlaylist judges. The
	 * receivers and the prev/next buttons use it to decide whether to act through the service.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and, for TYPE_RINGTONE, that the device has a phone. Each
	 * failed check shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the type.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ai;
				if (playlist.isValidIndex(index)) {
					ai = playlist.getItem(index);
				} else {
					ai = null;
				}
				if (ai != null) {
					if (ai.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone, so the ringtone
						// check passes.
						boolean noPhone = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, including from the toast paths in setRingtone.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Asks the manager service to load this podcast's saved JSON playlist, passing maxAge in ms.
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ralvedex.maha.Podcast14392.PlaylistManager.action.LOAD", null, this,
				Podcast14392_PlaylistManager.class);
		intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14392_playlist.json");
		intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds a playlist with this podcast's name and modes but no tracks, makes it the manager's
	 * current playlist, then asks the manager to fill it from the track resource arrays and save
	 * it. The PLAYLIST_EXPANDED or ERROR broadcast later hides the spinner shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.ralvedex.maha.Podcast14392.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast14392_PlaylistManager.class);
		Playlist expanded = new PlaylistBuilder(this)//
				.setName("Podcast14392/podcast_playlist_499822_495624_14392")//
				.setMode(PlaylistMode.MANUAL)//
				.setShuffleMode(currentShuffleMode())//
				.setRepeatMode(RepeatMode.OFF)//
				.setEpisodeActivity("com.ralvedex.maha.Podcast14392_Episode")//
				.build();
		if (expanded != null) {
			// Set before startService, so the playlist is in place when the service runs and when
			// the PLAYLIST_EXPANDED receiver reads it back.
			Podcast14392_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14392_track_files);
			intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14392_track_titles);
			intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14392_track_descriptions);
			intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14392_track_types);
			intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14392_playlist.json");
			intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder gives null, the existing playlist, possibly null, is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Makes the current playlist the manager's static one, then asks the manager to write it to
	 * this podcast's JSON file.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.ralvedex.maha.Podcast14392.PlaylistManager.action.SAVE", null, this,
				Podcast14392_PlaylistManager.class);
		intent.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", "Podcast14392_playlist.json");
		Podcast14392_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds with a START intent, which does not start playback; AudioServiceConnection finishes
	 * the setup once connected. Because of the two flags, repeat calls from onStart and the cache
	 * receiver do nothing.
	 */
	final void bindAudioService() {
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.ralvedex.maha.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the track
	 * that the service is currently on.
	 */
	void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				// When the service's playlist is a different object but the same podcast, the
				// service's position is carried into the new list. When it is a different podcast,
				// the method returns and leaves the service as it was.
				if (!current.equals(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only if its item matches what the service is
					// actually playing. Otherwise the playing item is searched in the new list,
					// first with indexOf, then by URI. For example, if a re-expanded list moved
					// the playing episode from index 3 to 4, it still resolves to 4.
					if (index == -1 || !AudioItem.isSameAs(current.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						} else {
							index = -1;
						}
					}
					// -1 or an out-of-range index leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state, so getPlayerState, which the context menu uses,
				// matches the service.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist, so a fresh service gets this list.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * True only for a non-empty URI whose cache file exists on disk; false while the cache service
	 * is unbound.
	 */
	boolean isFileCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Creates the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With sharing off, the item is removed. With it on, the provider's intent is built now,
		// so it shows the track as of menu creation until invalidateOptionsMenu rebuilds the menu.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu, true);

		// The refresh item is kept only for expandable playlists. Storing it lets a spinner that
		// was requested before the menu existed appear now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the user selects a menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the item was handled here. false lets ActionBarHelper and then the superclass
		// try it.
		boolean rc = true;
		switch (item.getItemId()) {

		case R.id.stop:
			// stops the audio
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, Podcast14392.this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			rc = false;
			break;
		}

		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			rc = false;
			break;
		}

		case R.id.repeat_mode_off:
			// Repeat changes need a playlist; without one the item falls through to the other
			// handlers.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				rc = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				rc = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				rc = false;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				// Opens the episode screen only when the service plays this playlist and it has a
				// current track, the same test onPrepareOptionsMenu uses to show the item.
				final boolean rc2 = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackNumber = playlist.getCurrentIndex();
				if (rc2 && trackNumber != -1) {
					final Intent intent = new Intent(this, Podcast14392_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackNumber);
					// The playlist is published to the manager right before the episode screen
					// starts, as in onListItemClick.
					Podcast14392_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshList can restore it when the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();
			break;

		case R.id.share:
			// sends the user to a menu to share the track with others.
			startActivity(buildShareIntent());
			break;

		default:
			rc = false;
			break;
		}
		return rc || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				final boolean rc = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackNumber = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist and a current track exists.
				item.setVisible(rc && trackNumber != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Prefers what the service is playing: its now-playing text, unless that is the no_track
	 * placeholder, plus the current item's URI. Otherwise it describes the playlist's current
	 * track with describeTrack, and as a last resort it uses the screen title.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem ai = audioService.getCurrentItem();
			if (ai != null) {
				if (text.length() > 0) text += " ";
				text += ai.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeTrack(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, trackIndexOffset));
		}
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	/**
	 * Creates the dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory;
		switch (id) {
		case DIALOG_STORAGE_IS_BUSY:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)//
					.setTitle(R.string.track_info_dialog_title)//
					.setView(trackInfoView)//
					.setPositiveButton(android.R.string.ok,//
					new DialogInterface.OnClickListener() {
						// OK and cancel both clear showingTrackInfo, so the dialog is no longer
						// saved as showing.
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})//
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					})//
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog p = new ProgressDialog(this);
			dialog = p;
			p.setMessage(getString(R.string.getting_track_info));
			p.setIndeterminate(true);
			// Cancelling stops the running info task and forgets the pending track.
			p.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (ringtoneTask != null) {
						ringtoneTask.cancel(true);
						ringtoneTask = null;
					}
					gettingTrackInfo = null;
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds the scrolling list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// trackIndexOffset is -1 on a new instance, so the theme id is read once here.
		if (trackIndexOffset == -1) {
			trackIndexOffset = ActionBarHelper.getThemeId(this);
		}
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setupActionBar(bar, false, actionBarHelper.getTitle(this, "list"));
			ActionBarHelper.applyTheme(this, bar, trackIndexOffset);
		}
		final ListView lv = getListView();
		registerForContextMenu(lv);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast14392_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}
		// pending becomes true when a track info read was running before recreation.
		boolean pending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				pending = true;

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

			// Restores the spinner and refresh action flags, so the menu comes back as it was.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsListRefresh = false;
		// While the manager is loading or expanding, its broadcast will deliver the playlist, so
		// none is built or loaded here.
		if (!Podcast14392_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14392_track_types, R.array.Podcast14392_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With the info dialog showing or a read pending, maxAge 0 is passed; otherwise
				// 86400000 ms, which is 24 hours.
				loadPlaylist(showingTrackInfo || pending ? 0 : 86400000L);
			} else {
				// A list that cannot be expanded is built directly from the four resource arrays
				// and shown at once; needRefreshAction is not set on this path.
				playlist = new PlaylistBuilder(this)//
						.setName("Podcast14392/podcast_playlist_499822_495624_14392")//
						.setTracks(this, //
								R.array.Podcast14392_track_files, //
								R.array.Podcast14392_track_titles, //
								R.array.Podcast14392_track_descriptions, //
								R.array.Podcast14392_track_types //
						).setMode(PlaylistMode.MANUAL)//
						.setShuffleMode(currentShuffleMode())//
						.setRepeatMode(RepeatMode.OFF)//
						.setEpisodeActivity("com.ralvedex.maha.Podcast14392_Episode") //
						.build();
				refreshList(lv);
			}
		} else {
			// After a restore the saved flags are kept; a fresh start computes them again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14392_track_types, R.array.Podcast14392_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion that is already running gets its spinner back.
			if (Podcast14392_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);
		final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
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

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		// Cancels any info task and releases the background image's drawables, so the activity no
		// longer holds them.
		if (ringtoneTask != null) {
			ringtoneTask.cancel(true);
			ringtoneTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the info view each time the dialog is shown. The title is always set, with a
		// placeholder when it is empty. Artist, album, year, shoutcast and description each show
		// their heading, line and text only when the text is non-empty, and are set to GONE
		// otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View heading;
				View line;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// before layout the view cannot scroll that far.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the read that matches the pending track: a text task for live streams, an
			// asset task for bundled files and a remote task otherwise. Each task reports to a
			// listener that replaces this progress dialog with the info dialog.
			final AudioItem ai = gettingTrackInfo;
			if (ai != null) {
				if (ai.getTrackType().isLiveStream()) {
					gettingTrackInfo = ai;
					final TextTrackTask task = new TextTrackTask(new StreamInfoListener(this, ai));
					ringtoneTask = task;
					task.execute(new String[] { ai.getUri() });
				} else {
					gettingTrackInfo = ai;
					final TrackInfoListener listener = new TrackInfoListener(this, ai);
					if (ai.isAsset()) {
						final AssetTrackInfoTask task2 = new AssetTrackInfoTask(listener);
						ringtoneTask = task2;
						try {
							String af = ai.getUri();
							String boardName = playlist != null ? playlist.getFolder() : null;
							// Assets live under the playlist folder, so URI "ep.mp3" in folder
							// "pod" opens "pod/ep.mp3"; with no folder the bare name is used.
							if (boardName != null && !"".equals(boardName)) af = boardName + "/" + af;
							task2.execute(new AssetFileDescriptor[] { getAssets().openFd(af) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							ringtoneTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new TrackInfoFailedRunnable(this, ai));
							}
						}
					} else {
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						ringtoneTask = task;
						task.execute(new String[] { ai.getUri() });
					}
				}
			} else {
				// With no pending track there is nothing to read, so the progress dialog is
				// removed on a later turn of the message loop.
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Saving on every pause keeps the list position and player state for refreshList when the
		// screen returns.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded. An expanded one is expanded again, and a saved
		// one is loaded with a 24 hour max age.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast14392_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so later resumes keep the user's scroll.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in savedListState.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog shows; otherwise no offset
		// is written.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Saved under the keys that onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.refreshTheme(getSupportActionBar(), trackIndexOffset);
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		// Bound without starting it; AudioCacheServiceConnection switches it to this podcast's
		// cache file once it is connected.
		if (!audioCacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.ralvedex.maha.AudioCache.action.START", null, Podcast14392.this, AudioCacheService.class);

			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if onStop has cleared it, so a second
		// onStart without onStop does not register twice.
		if (audioCacheReceiver == null) {
			IntentFilter f = new IntentFilter("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED");
			f.addAction("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE");
			f.addAction("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE");
			f.addAction("com.ralvedex.maha.AudioCache.broadcast.DELETED");
			f.addAction("com.ralvedex.maha.AudioCache.broadcast.LOADED");
			f.addAction("com.ralvedex.maha.AudioCache.broadcast.CANCELLED");
			f.addAction("com.ralvedex.maha.AudioCache.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast14392$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) registerReceiver(audioCacheReceiver, f);
		}
		if (audioServiceReceiver == null) {
			IntentFilter f = new IntentFilter("com.ralvedex.maha.broadcast.STATE_CHANGED");
			f.addAction("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.ralvedex.maha.broadcast.POSITION_CHANGED");
			f.addAction("com.ralvedex.maha.broadcast.TRACK_CHANGED");
			f.addAction("com.ralvedex.maha.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast14392$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, f);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.ralvedex.maha.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast14392$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, f);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter f = new IntentFilter("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast14392$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, f);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves only when the manager is not already saving or expanding, so this save does not
		// overlap one in progress.
		if (playlistExpandable && !Podcast14392_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist
			savePlaylist();
		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		// Also unbinds a bind that is still in flight. Clearing both flags lets the next onStart
		// bind again.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		final PlaylistAdapter pl = (PlaylistAdapter) getListAdapter();
		if (pl != null) {
			pl.setListener(null);
		}
		if (audioCacheBound || cacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			cacheBinding = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped. setTrackTitle looks its view up again, and POSITION_CHANGED
		// updates are ignored while progressSeekBar is null.
		trackTitleView = null;
		progressSeekBar = null;
		hideRefreshProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * opens the episode screen for the clicked track.
	 */
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// listOffset maps the row to a playlist index. The playlist is published before
		// ActivityHooks starts the episode screen.
		int idx = listOffset + position;
		if (idx >= 0) {
			Intent intent = new Intent(this, Podcast14392_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", idx);
			Podcast14392_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.startActivity(this, new ActivityStarter(this, intent));
		}
		super.onListItemClick(lv, v, position, id);
	}

	/**
	 * Called when the user presses a button.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands the service this playlist and its current index, or 0 when there is no
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, prev and next go through it. Otherwise only
				// the playlist's current index moves and the rows are redrawn, and nothing starts
				// playing.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final BaseAdapter ba = (BaseAdapter) getListAdapter();
					if (ba != null) {
						ba.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					final BaseAdapter ba = (BaseAdapter) getListAdapter();
					if (ba != null) {
						ba.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist
				// it starts from OFF, so the first tap selects ONE_TRACK.
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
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
	 * Called when the user does a long press
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Menu items use the row position as their item id, and onContextItemSelected adds
		// listOffset back to it.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = listOffset + info.position;
		// Entries are built only for a valid playlist index.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			boolean canMove = false;
			if (audioCacheService != null) {
				// Remote tracks that are not live and not yet cached get download, cancel and
				// stream entries based on their cache status. Every other track gets play, player
				// and delete entries.
				if (item != null && item.isRemote() && !item.getTrackType().isLiveStream() && !audioCacheService.isCached(item.getUri())) {

					CacheStatus status;
					String sn;
					boolean showActionItem, showMenuItem;
					if (cacheMenuEnabled) {
						sn = item.getUri();
						if (audioCacheService != null) {
							status = audioCacheService.getStatus(sn);
							// The download entries are hidden while the track is queued,
							// downloading, downloaded or playing. "Download and play" is also
							// hidden while it is streaming.
							showMenuItem = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
						} else {
							showMenuItem = false;
						}
						if (showMenuItem) {
							CacheStatus currentStatus = audioCacheService.getStatus(item.getUri());
							if (currentStatus != CacheStatus.STREAMING) {
								menu.add(AUDIO_CONTEXT_DOWNLOAD_AND_PLAY_ID, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(AUDIO_CONTEXT_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					sn = item.getUri();
					showActionItem = audioCacheService != null && audioCacheService.getStatus(sn) == CacheStatus.DOWNLOADING;
					if (showActionItem) {
						menu.add(AUDIO_CONTEXT_CANCEL_DOWNLOAD_ID, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					sn = item.getUri();
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(sn);
						// Stream is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						showActionItem = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
					} else {
						showActionItem = false;
					}
					if (showActionItem) {
						menu.add(AUDIO_CONTEXT_STREAM_ID, info.position, 0, R.string.audio_context_menu_stream);
					}
					// Player actions apply only to the service's current track of this playlist.
					boolean showPlayerActions = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(pos);
					canMove = showPlayerActions;
					if (canMove && audioService.isPlaying()) {
						menu.add(AUDIO_CONTEXT_PAUSE_ID, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (canMove && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(AUDIO_CONTEXT_STOP_ID, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(AUDIO_CONTEXT_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						// For any other track, rewind appears when the cache service reports a
						// code above 0 for the URI.
						if (audioCacheService.getItemCode(item.getUri()) > 0) {
							menu.add(AUDIO_CONTEXT_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean showPlayerActions = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(pos);
					canMove = showPlayerActions;
					PlayerState phase = playlist.getPlayerState();
					// Play is offered unless this row is the track that is currently playing.
					if (!canMove || phase != PlayerState.Playing) {
						menu.add(AUDIO_CONTEXT_PLAY_ID, info.position, 0, R.string.audio_context_menu_play);
					}
					if (canMove) {
						if (phase == PlayerState.Playing || phase == PlayerState.Preparing) {
							menu.add(AUDIO_CONTEXT_PAUSE_ID, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (phase != PlayerState.Stopped) {
							menu.add(AUDIO_CONTEXT_STOP_ID, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(AUDIO_CONTEXT_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getItemCode(item.getUri()) > 0) {
							menu.add(AUDIO_CONTEXT_REWIND_ID, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (item != null && audioCacheService.isCached(item.getUri())) {
						menu.add(AUDIO_CONTEXT_DELETE_FILE_ID, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (downloadEnabled) {
				menu.add(AUDIO_CONTEXT_SHARE_ID, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when the user selects an option from the context menu of a track.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		Intent shareIntent = null;
		final int itemId = menuItem.getItemId();
		boolean rc;
		// Item ids are list positions. -1 means there is none, so the superclass handles it.
		if (itemId != -1) {
			final int pos = itemId + listOffset;
			switch (menuItem.getGroupId()) {
			case AUDIO_CONTEXT_SET_RINGTONE_ID:
				if (ringtoneEnabled) {
					setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case AUDIO_CONTEXT_SET_NOTIFICATION_ID:
				if (notificationSoundEnabled) {
					setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case AUDIO_CONTEXT_SET_ALARM_ID:
				if (alarmSoundEnabled) {
					setRingtone(pos, RingtoneManager.TYPE_ALARM);
				}
				break;

			case AUDIO_CONTEXT_SHARE_ID:
				if (downloadEnabled) {
					if (playlist != null) {
						final AudioItem ai = playlist.getItem(pos);
						if (ai != null) {
							String text = describeTrack(ai);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, trackIndexOffset));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
				break;

			case AUDIO_CONTEXT_TRACK_INFO_ID:
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(pos);
					if (ai != null) {
						ai.getTrackType().isLiveStream();
						gettingTrackInfo = ai;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case AUDIO_CONTEXT_DOWNLOAD_AND_PLAY_ID:
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(pos);
					if (ai != null && ai.isRemote() && !ai.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							// With the cache service bound, the call is made directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY true starts the service, and the cache
							// receiver plays the track when that flag comes back.
							audioCacheService.downloadAudio(ai.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralvedex.maha.extra.FROM_URI", ai.getUri());
							intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case AUDIO_CONTEXT_DOWNLOAD_ID:
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(pos);
					if (ai != null && ai.isRemote() && !ai.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(ai.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralvedex.maha.extra.FROM_URI", ai.getUri());
							intent.putExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case AUDIO_CONTEXT_CANCEL_DOWNLOAD_ID:
				if (playlist != null && audioCacheService != null) {
					final AudioItem ai = playlist.getItem(pos);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.getUri());
					}
				}
				break;

			case AUDIO_CONTEXT_STREAM_ID:
				playTrack(pos);
				break;

			case AUDIO_CONTEXT_PLAY_ID:
				playTrack(pos);
				break;

			case AUDIO_CONTEXT_PAUSE_ID:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.refresh();
					audioService.setPlayWhenReady(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case AUDIO_CONTEXT_STOP_ID:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
					audioService.refresh();
					audioService.setPlayWhenReady(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case AUDIO_CONTEXT_REWIND_ID:
				if (audioService != null && playlist != null) {
					boolean rewound;
					// For the playing track, the player seeks to 0 and the cache entry is reset.
					// For any other track, only the cache entry is reset, which needs the cache
					// service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.refresh();
						audioService.setPlayWhenReady(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUriAt(pos), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUriAt(pos), 0);
						rewound = true;
					} else {
						rewound = false;
					}
					// The rows are redrawn so the reset shows.
					if (rewound) {
						final BaseAdapter ba = (BaseAdapter) getListAdapter();
						if (ba != null) {
							ba.notifyDataSetChanged();
						}
					}
				}
				break;

			case AUDIO_CONTEXT_DELETE_FILE_ID:
				if (playlist != null) {
					final AudioItem ai = playlist.getItem(pos);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(ai.getUri());
						} else {
							Intent intent = new Intent("com.ralvedex.maha.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralvedex.maha.extra.FROM_URI", ai.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				// Unknown groups return straight from the switch and skip rc = true.
				return super.onContextItemSelected(menuItem);
			}
			rc = true;
		} else {
			rc = super.onContextItemSelected(menuItem);
		}
		return rc;
	}

	/**
	 * Takes the bound audio service: hands it this list's playlist when it holds this podcast or
	 * nothing, then redraws the rows and the menu.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast14392 activity;

		AudioServiceConnection(Podcast14392 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioService = (AudioService) ((LocalBinder) service).getService();
			activity.audioBound = true;
			activity.audioBinding = false;
			// The sync runs first, so the redraw and the menu rebuild below see the service's
			// playlist and index.
			activity.syncPlaylistWithService(activity.playlist);
			final BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
			if (ba != null) {
				ba.notifyDataSetChanged();
			}
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The fields go null when the service disconnects; code elsewhere checks audioService
			// before using it.
			activity.audioService = null;
			activity.audioBound = false;
		}
	}

	/**
	 * Takes the bound cache service, switches it to this podcast's cache file and gives it to
	 * the rows.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast14392 activity;

		AudioCacheServiceConnection(Podcast14392 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
			activity.audioCacheBound = true;
			activity.cacheBinding = false;
			// Switches the shared cache service to this podcast's file. The cache receiver reacts
			// to a LOADED broadcast that names this same file.
			activity.audioCacheService.switchCache("Podcast14392_cache.dat");
			final PlaylistAdapter pa = (PlaylistAdapter) activity.getListAdapter();
			if (pa != null) {
				pa.setAudioCacheService(activity.audioCacheService);
				pa.notifyDataSetChanged();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
		}
	}

	/**
	 * Shows the player's position on the seek bar and the time text.
	 */
	static class SeekBarUpdater implements Runnable {
		private final Podcast14392 activity;

		SeekBarUpdater(Podcast14392 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Does nothing while either the service or the seek bar is null, as after onStop.
			if (activity.audioService != null && activity.progressSeekBar != null) {
				final int position = activity.audioService.getPosition();
				activity.progressSeekBar.setProgress(position);
				if (activity.currentTimeView != null) {
					activity.currentTimeView.setText(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Handler whose messages go to a SeekCallback.
	 */
	static class SeekHandler extends Handler {
		SeekHandler(Handler.Callback callback) {
			super(callback);
		}
	}

	/**
	 * Seeks the player to the message's arg1 in ms.
	 */
	static class SeekCallback implements Handler.Callback {
		private final Podcast14392 activity;

		SeekCallback(Podcast14392 activity) {
			this.activity = activity;
		}

		@Override
		public boolean handleMessage(Message message) {
			if (activity.audioService != null) {
				activity.audioService.seekTo(message.arg1);
			}
			// Returns true even without a service, so the message always counts as handled.
			return true;
		}
	}

	/**
	 * Shows the track info that a task read in the track info dialog.
	 */
	static class TrackInfoListener implements LoadTrackTask.Callback {
		final Podcast14392 activity;
		final AudioItem item;

		TrackInfoListener(Podcast14392 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(String title, String album, String artist, String year, String shoutcast,
				String description) {
			// Stores the fields that the info dialog reads and resets its scroll to the top. It
			// then swaps the progress dialog for the info dialog; removeDialog discards the
			// progress dialog, so the next showDialog builds it again through onCreateDialog.
			activity.trackInfoTitle = title;
			activity.trackInfoAlbum = album;
			activity.trackInfoArtist = artist;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = shoutcast;
			activity.trackInfoDescription = description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.gettingTrackInfo = null;
			activity.ringtoneTask = null;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		@Override
		public void onTrackInfoFailed() {
			// On failure it falls back to the playlist's own metadata for the item.
			new TrackInfoFailedRunnable(activity, item).run();
		}
	}

	/**
	 * The same for a live stream's station details.
	 */
	static class StreamInfoListener extends TrackInfoListener {
		StreamInfoListener(Podcast14392 activity, AudioItem item) {
			super(activity, item);
		}
	}

	/**
	 * When the track can't be read, the dialog shows what the playlist knows of it.
	 */
	static class TrackInfoFailedRunnable implements Runnable {
		private final Podcast14392 activity;
		private final AudioItem item;

		TrackInfoFailedRunnable(Podcast14392 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// The item has no shoutcast value, so null is passed and that section is hidden.
			new TrackInfoListener(activity, item).onTrackInfo(item.getTitle(), item.getAlbum(), item.getArtist(),
					item.getYear(), null, item.getDescription());
		}
	}

	/**
	 * With no track pending there is nothing to show: the progress dialog goes.
	 */
	static class NoTrackInfoRunnable implements Runnable {
		private final Podcast14392 activity;

		NoTrackInfoRunnable(Podcast14392 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Removing the dialog rather than dismissing it means the next showDialog builds a new
			// progress dialog.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}
}
