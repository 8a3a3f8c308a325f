/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by intent action, and reports each outcome by broadcast. A load reads a saved playlist
 * through PlaylistFile and rejects it when it is older than an age limit. An expand rebuilds the
 * shared current playlist through PlaylistBuilder, taking tracks from string-array resources, and
 * can save the result afterwards. Each status change is kept in a field and also written to
 * private shared preferences, so the static is* helpers can check progress from any context. A
 * cancel is acted on in onStartCommand, before the intent is queued, by flagging the running file
 * operation and builder.
 */
package com.ralvedex.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast14396_PlaylistManager extends IntentService {

	// Intent actions
	
	public static final String ACTION_LOAD = "com.ralvedex.maha.Podcast14396.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ralvedex.maha.Podcast14396.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ralvedex.maha.Podcast14396.PlaylistManager.action.SAVE";
	/**
	 * A cancel takes effect in onStartCommand as soon as it arrives; its queued copy does nothing
	 * in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.ralvedex.maha.Podcast14396.PlaylistManager.action.CANCEL";

	// Intent extras
	
	public static final String EXTRA_PREFIX = "com.ralvedex.maha.PlaylistManager.extra.";

	/**
	 * Extra keys have no class-specific part, unlike the action, broadcast and preference names.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The four resource-id extras name string-array resources read on expand; a missing extra
	 * gives 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; see the expand branch.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Carried by error and not-loaded broadcasts as the name of a PlaylistStatus constant.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Age limit for a saved playlist on load; it defaults to one day, and zero or a negative value
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Broadcast actions

	public static final String BROADCAST_PREFIX = 
		  "com.ralvedex.maha.Podcast14396.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Sent for every failure and cancellation; receivers read the cause from EXTRA_STATUS.
	 */
	public static final String BROADCAST_EXCEPTION = BROADCAST_PREFIX + "ERROR";

	// Static variables

	private static final String PREFS_NAME = "com.ralvedex.maha.Podcast14396.PlaylistManager";

	// Instance variables
	
	private volatile PlaylistFile fileStore;
	/**
	 * Volatile because the worker thread assigns fileStore and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * Last value passed to setStatus; broadcastError reads it, so callers must set the status
	 * before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This class only ever sets it to true, in onStartCommand, so once set it sends every later
	 * load or expand this instance handles down a cancelled branch.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by all callers; replaced after a successful load or expand and through setPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Podcast14396_PlaylistManager() {
		// IntentService gives this name to the worker thread it creates.
		super("Podcast14396_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and its save time
	 * is within maxAgePreferred; otherwise returns null with the reason left in status. Example:
	 * with the default limit of 86,400,000 ms and a file saved 90,000,000 ms ago, dtLastModified
	 * exceeds the limit, status becomes STALE and readPlaylist is never called. A cancelled load
	 * that did not fail leaves status at LOADING, so the caller has to check
	 * fileStore.isCancelled().
	 */
	private Playlist loadPlaylist(String strFilename, long maxAgePreferred) {
		
		Playlist playlist = null;
		
		fileStore = new PlaylistFile();
		if (fileStore != null) {
			
			long present = 0;
			try {
				
				// Taken before the load, so the time spent reading does not add to the measured
				// age.
				present = System.currentTimeMillis();
				fileStore.load(this, strFilename);

				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long lastModified = fileStore.savedAt;
					long dtLastModified = present - lastModified;
					// A negative difference means the saved time is later than now, and that also
					// counts as stale.
					if (maxAgePreferred > 0 && (dtLastModified < 0 || dtLastModified > maxAgePreferred)) {
						// the saved playlist is stale (data could have expired)
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnfex) {
				// FileNotFoundException is a subclass of IOException, so this catch has to stay
				// ahead of the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
		
	} // loadPlaylist(String, long)
	
	/**
	 * Gives UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored string is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains("STATUS")) {
			// Found
			String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		
		return status;
	}
	
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast that carries the filename. The method replaces
	 * fileStore, so a cancel that arrives during the write marks this save's PlaylistFile.
	 */
	private void savePlaylist(Playlist p, String strFilename) {
		
		if (p != null && strFilename != null && !"".equals(strFilename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFile(p);
			if (fileStore != null) {
				try {
					fileStore.save(this, strFilename);
					setStatus(PlaylistStatus.SAVED);						
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, strFilename);
					sendBroadcast(broadcast);
					// Skips the shared failure path below.
					return;
					
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(strFilename, null);
		
	} // savePlaylist(Playlist, String)
	
	/**
	 * commit() writes synchronously, so readStatus from any context in the process sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString("STATUS", newStatus.name());
				editPrefs.commit();
			}
		}
	}
	
	/**
	 * Takes no cause argument; the status field is the cause. Filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String strFilename, String strPlaylistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_EXCEPTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());	// other details are in the status
		if (strFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, strFilename);
		}
		if (strPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
		}
		sendBroadcast(broadcast);
		
	} // broadcastError(String, String)
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
		
	} // isExpanding(ContextWrapper)

	/**
	 * These helpers read the persisted status, not the instance field, so they work whether or not
	 * a service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		
		PlaylistStatus status = readStatus(ctxWrapper);
		return (
			status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING
		);
		
	} // isLoadingOrExpanding(ContextWrapper)

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		
		PlaylistStatus status = readStatus(ctxWrapper);
		return (
			status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING
		);
		
	} // isSavingOrExpanding(ContextWrapper)
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A file operation is left alone while the status is SAVING, so a write in progress is not
	 * marked cancelled. A load that is still reading or pending is marked cancelled.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isReading() || fileStore.isPending())) {
				fileStore.state = CancelState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();	
	}
	
	/**
	 * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
	 * within an instance. Each branch sets a working status first, then a final status with its
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String strAction = intent.getAction();
			if (ACTION_LOAD.equals(strAction)) {
				
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				
				final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default stale time is 1 day
				final long maxAgePreferred = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24
				);

				// The error broadcast carries the filename as it was received, or none if it was
				// null.
				if (strFilename == null || "".equals(strFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFilename, null);
				}
				else {
					p = loadPlaylist(strFilename, maxAgePreferred);
					// expander is never cleared, so a builder cancelled during an earlier expand
					// also marks this load as cancelled.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || 
						 (expander != null && expander.isCancelled())) {
						// Cancelled during load or load canceled while expanding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFilename, null);
					}
					else {
						if (p != null) {
							final Playlist loadedPlaylist = p;								
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers that call getPlaylist()
								// already see the loaded playlist.
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, strFilename);
								sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, strFilename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(strAction)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Taken once, so a setPlaylist call during the build does not change the source
				// being expanded.
				final Playlist source = currentPlaylist;
				
				if (source != null) {
					
					final String strPlaylistId = source.getId();
					final int intFilesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0
					);
					final int intTitlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0
					);
					final int intDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0
					);
					final int intTrackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0
					);
					final String strFilename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// !"".equals(null) is true, so a missing filename still turns saving on when
					// the flag is set, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (
						!"".equals(strFilename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					);

					// A cancel that came before this intent's turn ends the request without
					// reading any resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.getId());
						return;
					}
					else {
						if (source != null) {
							final Resources r = getResources();
							if (r != null) {
								expander = new PlaylistBuilder(
									source.getId(), source.getTitle()
								);
								if (expander != null) {
									// getStringArray throws Resources.NotFoundException for an id
									// that names no string-array resource.
									final String[] strFiles = r.getStringArray(
											intFilesResId
									);
									final String[] strTitles = r.getStringArray(
											intTitlesResId
									);
									final String[] strDescriptions = r.getStringArray(
											intDescriptionsResId
									);
									final String[] strTrackTypes = r.getStringArray(
											intTrackTypesResId
									);
									// Copies the source's metadata onto a builder with the same id
									// and title, then adds tracks from the four arrays; a null
									// from build() is reported below as ERROR_EXPANDING.
									p = expander.setDescription(source.getDescription()).
											setAuthor(source.getAuthor()).link(source.getLink()).
											setLanguage(source.getLanguage()).
											addTracks(
										strFiles, strTitles, strDescriptions, 
										strTrackTypes
									).build();
								}
							}								
						}
					}
					// Reached only when cancelled was not set at the check above; a cancel since then
					// still counts
					if (cancelled || (expander != null && expander.isCancelled())) {
						// Cancelled before expanding or when already expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, strPlaylistId);
					}
					else if (p == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, strPlaylistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers see the expanded
							// playlist.
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.getId());
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs in this same worker call, so SAVED or ERROR_SAVING and their
							// broadcast follow EXPANDED.
							savePlaylist(p, strFilename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(strAction)) {
				
				// Set even when savePlaylist then rejects a null playlist or filename and switches
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String strFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever the shared playlist holds when this intent's turn comes,
				// including the result of an expand queued before it.
				savePlaylist(currentPlaylist, strFilename);
			}
			else if (ACTION_CANCEL.equals(strAction)) {
				// Cancellation is handled in onStartCommand()
			}
		}
		
	} // onHandleIntent(Intent)
	
	/**
	 * Runs on the main thread before super queues the intent, so a cancel takes effect at once
	 * instead of waiting behind the running request. It flags the current file operation and
	 * builder, then calls stopSelf(). super still queues the cancel intent, and its branch in
	 * onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String strAction = intent.getAction();
			if (ACTION_CANCEL.equals(strAction)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
} // Podcast14396_PlaylistManager
