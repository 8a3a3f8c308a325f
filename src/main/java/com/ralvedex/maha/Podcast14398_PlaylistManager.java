/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome by broadcast. Progress is recorded through saveStatus, both in the volatile
 * status field and under the "STATUS" key of private shared preferences, so the static helpers can
 * query it from any context without the service instance. A loaded or expanded playlist is handed
 * over through the static playlist field, which is set before the matching broadcast so receivers
 * can read it with getPlaylist. A cancel intent is handled on the main thread in onStartCommand,
 * setting flags that the worker checks after each step.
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

/*
	An IntentService subclass for handling asynchronous task requests in
	a service on a separate handler thread.
*/
public class Podcast14398_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.ralvedex.maha.Podcast14398.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ralvedex.maha.Podcast14398.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ralvedex.maha.Podcast14398.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ralvedex.maha.Podcast14398.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ralvedex.maha.Podcast14398.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.ralvedex.maha.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ralvedex.maha.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ralvedex.maha.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ralvedex.maha.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvedex.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralvedex.maha.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvedex.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvedex.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file that holds the persisted status.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.ralvedex.maha.Podcast14398.PlaylistManager";

	/**
		Private attributes
	*/

	private static Playlist playlist;
	/**
	 * Set by a cancel request on the main thread and read by the worker, hence volatile; nothing
	 * here clears it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to saveStatus; error broadcasts and onDestroy read this field
	 * rather than the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever PlaylistFile ran last, for a load or a save, so onDestroy and a cancel
	 * request can reach it from the main thread.
	 */
	private volatile PlaylistFile playlistLoader;
	/**
	 * The builder of the current expansion, kept so a cancel request can stop it.
	 */
	private volatile PlaylistBuilder playlistExpander;

	/**
		Accessor for playlist.
	*/
	static Playlist getPlaylist() { return playlist; }

	/**
		Mutator for playlist.
	*/
	static void setPlaylist(Playlist aPlaylist) { playlist = aPlaylist; }

	/**
		Read playlist status from shared preferences.
	*/
	static PlaylistStatus readStatus(ContextWrapper aContext)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			aContext.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE);
		// With no preferences or no stored status, UNKNOWN is returned; a stored name that matches
		// no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
		Constructor.
	*/
	public Podcast14398_PlaylistManager()
	{
		// IntentService uses this string to name its worker thread.
		super("Podcast14398_PlaylistManager");
	}

	/**
		Load a playlist using the specified filename,
		or null if time elapsed since saving (in milliseconds)
		is outside the specified range.
	*/
	private Playlist loadPlaylist(String aFilename, long aPlaylistMaxAge)
	{
		Playlist result = null;
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so the age is measured to the moment the load began.
				long currentTime = System.currentTimeMillis();

				playlistLoader.load(this, aFilename);
				// If open was cancelled, no status is saved here; a failed open saves ERROR_LOADING.
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed())
				{
					// Example: with maxAge 86400000 and savedAt 1000 ms before currentTime, the
					// age is 1000 and the playlist is read as FRESH; a savedAt later than
					// currentTime gives a negative age and STALE.
					long playlistAge = currentTime - playlistLoader.savedAt;
					// A max age of zero or less turns the age check off, so any file that opened
					// without failure is read.
					if (aPlaylistMaxAge > 0 &&
						(playlistAge < 0 || playlistAge > aPlaylistMaxAge))
					{
						saveStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.readPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!playlistLoader.isCancelled())
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException has to be caught before IOException, its superclass, or a
				// missing file would be reported as ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
		Save playlist to file using the specified filename.
	*/
	private void savePlaylist(Playlist aPlaylist, String aFilename)
	{
		// Needs a playlist and a non-empty filename; otherwise the save fails at once with
		// ERROR_SAVING and an error broadcast carrying the filename, if there is one.
		if (aPlaylist != null &&
			aFilename != null &&
			!"".equals(aFilename))
		{
			// Marked SAVING before the write so onDestroy leaves the loader alone and
			// isSavingOrExpanding reports true while it runs.
			saveStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistFile(aPlaylist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, aFilename);
					// SAVED is stored only after save returns without an IOException; the
					// broadcast carries just the filename.
					saveStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, aFilename);
					sendBroadcast(playlistSavedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					saveStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(aFilename, null);
				}
			}
		}
		else
		{
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}

	/**
		Save playlist status to shared preferences.
	*/
	private void saveStatus(PlaylistStatus aStatus)
	{
		// The field is set first, so a broadcast sent right afterwards reflects the new status
		// even if the preferences cannot be written.
		status = aStatus;
		SharedPreferences prefs =
			getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", aStatus.name());
				// commit writes synchronously on this worker thread, so the static readers see the
				// new status as soon as saveStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
		Broadcast an error intent with the current status.
	*/
	private void broadcastError(String aFilename, String aPlaylistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field as it stands, so callers run saveStatus before
		// broadcasting an error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// A null filename or playlist id is simply left out of the intent.
		if (aFilename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
		Return true if expanding is in progress.
	*/
	static boolean isExpanding(ContextWrapper aContext)
	{
		// These helpers read the persisted status, so they work from any component, but they see
		// only the last value written by saveStatus.
		return
			readStatus(aContext) ==
				PlaylistStatus.EXPANDING;
	}

	/**
		Return true if any loading or expanding is in progress.
	*/
	static boolean isLoadingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = readStatus(aContext);
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
		Return true if any saving or expanding is in progress.
	*/
	static boolean isSavingOrExpanding(ContextWrapper aContext)
	{
		PlaylistStatus status = readStatus(aContext);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
		Implement onCreate.  Called on main thread.
	*/
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
		Implement onDestroy.  Called on main thread.
	*/
	@Override
	public void onDestroy()
	{
		// Only a loader that is still reading or pending is marked; a finished one is left as it
		// is.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isReading() || playlistLoader.isPending())
			{
				// Only force cancel-loading state
				// if file loader is not presently saving the playlist.
				playlistLoader.state = CancelState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			// A running or pending expansion is cancelled so the worker's later isCancelled check
			// reports CANCELLED_EXPANDING.
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
		Called on worker thread.
	*/
	@Override
	protected void onHandleIntent(Intent aIntent)
	{
		if (aIntent != null)
		{
			final String action = aIntent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				saveStatus(PlaylistStatus.LOADING);

				final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAge = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Any one of the three cancellation signals overrides the load result, even a
					// playlist that was read successfully.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Cancelled if flag set or playlist loader was cancelled
						// or playlist expander was cancelled.
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set playlist static property before broadcasting loaded intent
								Podcast14398_PlaylistManager.setPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								// The loaded broadcast carries only the filename; the playlist
								// itself travels through the static field, and the stored status
								// stays FRESH.
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is stored first so the static helpers report it even when no playlist
				// is present.
				saveStatus(PlaylistStatus.EXPANDING);

				// Use playlist static property
				Playlist playlist = Podcast14398_PlaylistManager.getPlaylist();
				// Expansion works on the playlist left by an earlier load or expansion; with none,
				// it fails as ERROR_EXPANDING with neither filename nor id.
				if (playlist != null)
				{
					// Kept apart because playlist may be set to null below while the later error
					// broadcasts still need to name it.
					String playlistId = playlist.getId();
					int filesResourceId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = aIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the first test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) &&
						aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
					}
					else
					{
						Resources resources = null;
						if (playlist != null && (resources = getResources()) != null)
						{
							// The new playlist starts from the old one's id and title, copies its
							// description, link, image URL and tracks, and then appends the tracks
							// built from the resource arrays.
							playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
							if (playlistExpander != null)
							{
								// Each extra names a string-array resource, and the four arrays go
								// to addTracks together.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// Attempt to expand with specified resource file arrays

								playlist = playlistExpander
									.setDescription(
										playlist.getDescription())
									.link(
										playlist.getLink())
									.setImageUrl(
										playlist.getImageUrl())
									.addTracks(playlist.getTracks())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Cancellation was already reported above.
					}
					else if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Cancelled if playlist expander was cancelled.
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							// When saveAfterExpanding is set, savePlaylist moves the stored status
							// on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not
							// last.
							saveStatus(PlaylistStatus.EXPANDED);

							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set playlist static property before broadcasting expanded intent
								Podcast14398_PlaylistManager.setPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
								sendBroadcast(broadcastIntent);
							}
							// Saving happens after the expanded broadcast, so receivers may hear
							// of the expansion before the file is written.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							saveStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE always works on the static playlist; with nothing loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);

				String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(
					Podcast14398_PlaylistManager.getPlaylist(),
					filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
		Implement onStartCommand.  Called on main thread.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread as each intent arrives, before it is queued for the worker,
			// so a cancel reaches work already in progress instead of waiting its turn.
			if (ACTION_CANCEL.equals(action))
			{
				// Set cancelled flag and stop service
				cancelled = true;

				if (playlistLoader != null)
				{
					// The loader's state is set directly, whether that loader is loading or
					// saving.
					playlistLoader.state = CancelState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which runs its own cancellation checks
				// as well.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
