/*
 * Serves playlist requests as an IntentService: LOAD reads a saved playlist if it is recent
 * enough, EXPAND builds a fuller playlist from the current one and string-array resources, SAVE
 * writes the current one, and each result is sent as a broadcast. onHandleIntent processes intents
 * singly on a worker thread and shares the result through the static currentPlaylist, so EXPAND
 * and SAVE depend on an earlier LOAD or setCurrentPlaylist in the process. setStatus keeps the
 * latest PlaylistStatus in a field and in shared preferences for the static polling checks.
 * ACTION_CANCEL is handled in onStartCommand on the main thread by setting volatile fields the
 * worker checks after its long steps.
 */
package com.ralvedex.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
    public class Podcast14395_PlaylistManager extends IntentService {

        /**
         * Starts every action and broadcast name and, with PlaylistManager added, names the
         * preferences file for the status; extras are built from the bare package prefix, so their
         * keys lack this value.
         */
        private static final String _INSTANCE = "com.ralvedex.maha.Podcast14395";

    public static final String PlaylistManager = ".PlaylistManager";

        /**
         * Because actions and broadcasts include _INSTANCE, filters built from them match only
         * this service; ACTION_SAVE, for example, is _INSTANCE plus
         * ".PlaylistManager.action.SAVE".
         */
        public static final String
                ACTION_LOAD = _INSTANCE + PlaylistManager + ".action.LOAD"
                , ACTION_EXPAND = _INSTANCE + PlaylistManager + ".action.EXPAND"
                , ACTION_SAVE = _INSTANCE + PlaylistManager + ".action.SAVE"
                , ACTION_CANCEL = _INSTANCE + PlaylistManager + ".action.CANCEL"
                , EXTRA_MAX_AGE_MILLISECS_TO_USE = "com.ralvedex.maha" + PlaylistManager + ".extra.MAX_AGE_MILLISECS"
                , EXTRA_FILENAME = "com.ralvedex.maha" + PlaylistManager + ".extra.FILENAME"
                , EXTRA_FILES_RES_ID = "com.ralvedex.maha" + PlaylistManager + ".extra.FILES_RES_ID"
                , EXTRA_TITLES_RES_ID = "com.ralvedex.maha" + PlaylistManager + ".extra.TITLES_RES_ID"
                , EXTRA_DESCRIPTIONS_RES_ID = "com.ralvedex.maha" + PlaylistManager + ".extra.DESCRIPTIONS_RES_ID"
                , EXTRA_TRACK_TYPES_RES_ID = "com.ralvedex.maha" + PlaylistManager + ".extra.TRACK_TYPES_RES_ID"
                , EXTRA_SAVE_AFTER_EXPANDING = "com.ralvedex.maha" + PlaylistManager + ".extra.SAVE_AFTER_EXPANDING"
                , EXTRA_PLAYLIST_ID = "com.ralvedex.maha" + PlaylistManager + ".extra.PLAYLIST_ID"
                , EXTRA_STATUS = "com.ralvedex.maha" + PlaylistManager + ".extra.STATUS"
                , BROADCAST_PLAYLIST_LOADED = _INSTANCE + PlaylistManager + ".broadcast.PLAYLIST_LOADED"
                , BROADCAST_PLAYLIST_NOT_LOADED = _INSTANCE + PlaylistManager + ".broadcast.PLAYLIST_NOT_LOADED"
                , BROADCAST_PLAYLIST_EXPANDED = _INSTANCE + PlaylistManager + ".broadcast.PLAYLIST_EXPANDED"
                , BROADCAST_PLAYLIST_SAVED = _INSTANCE + PlaylistManager + ".broadcast.PLAYLIST_SAVED"
                , BROADCAST_ERROR = _INSTANCE + PlaylistManager + ".broadcast.ERROR";

        /**
         * Static, so it survives the service instance and is shared across intents in the process;
         * only a successful LOAD or EXPAND replaces it, and EXPAND and SAVE take their input from
         * it.
         */
        private static Playlist currentPlaylist;
        static Playlist getCurrentPlaylist() {
            return currentPlaylist;
        }
        static void setCurrentPlaylist(Playlist currentPlaylist) {
            Podcast14395_PlaylistManager.currentPlaylist = currentPlaylist;
        }

        /**
         * Volatile since the main thread, in onStartCommand and onDestroy, cancels these while the
         * worker thread in onHandleIntent uses them.
         */
        private volatile PlaylistFile playlistStore;
        private volatile PlaylistBuilder expander;
        private volatile boolean cancelled;

        /**
         * Last status on this instance; error and NOT_LOADED broadcasts report its name, and
         * onDestroy checks it for SAVING.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        public Podcast14395_PlaylistManager() {
            // IntentService uses this name for its worker thread.
            super("Podcast14395_PlaylistManager");
        }

        /**
         * Gives back a playlist only for a load that succeeded, was not cancelled and is within
         * the age limit; every other path gives null and records why in status, except a cancel,
         * which leaves LOADING for onHandleIntent to replace.
         */
        private Playlist loadPlaylist(String filename, long maxAgeToUse) {
            Playlist result = null;
            // Stored in the field first so a cancel during load can mark this store.
            playlistStore = new PlaylistFile();
            if (null != playlistStore) {
                try {
                    // Read before load, so the load's own duration is not added to the age.
                    long now = System.currentTimeMillis();
                    playlistStore.load(this, filename);
                    if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                        long age = now - playlistStore.savedAt;
                        // Zero or a negative maxAgeToUse means any age is fine. With a limit of
                        // 86,400,000 ms: a file saved 7,200,000 ms ago has age 7,200,000 and is
                        // FRESH; one saved 100,000,000 ms ago is STALE; a savedAt ahead of now
                        // gives a negative age and is STALE too.
                        if ((maxAgeToUse <= 0L) || ((age >= 0) && (age <= maxAgeToUse))) {
                            // An IOException here bypasses FRESH, and the catch below sets
                            // ERROR_LOADING while result remains null.
                            result = playlistStore.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException fnfe) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return result;
        }


        /**
         * Checks the stored status, not the field, so any context can ask without binding; if the
         * process dies mid-request, the stored value stays until the next request sets one.
         */
        static boolean isLoadingOrExpanding(android.content.ContextWrapper cw) {
            PlaylistStatus localChkPlaylistStatus = readStoredStatus(cw);
            return (localChkPlaylistStatus == PlaylistStatus.LOADING)
                    || (localChkPlaylistStatus == PlaylistStatus.EXPANDING);
        }

        static boolean isExpanding(android.content.ContextWrapper cw) {
            PlaylistStatus localChkPlaylistStatus = readStoredStatus(cw);
            return (localChkPlaylistStatus == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(android.content.ContextWrapper cw) {
            PlaylistStatus localChkPlaylistStatus = readStoredStatus(cw);
            return (localChkPlaylistStatus == PlaylistStatus.SAVING)
                    || (localChkPlaylistStatus == PlaylistStatus.EXPANDING);
        }

        // Reads the last status persisted by setStatus()
        static PlaylistStatus readStoredStatus(android.content.ContextWrapper cw) {
            PlaylistStatus result = PlaylistStatus.UNKNOWN;
            // Reads the file and key setStatus writes; with no key, as before the first request,
            // it returns UNKNOWN, and valueOf throws IllegalArgumentException for a name matching
            // no constant.
            SharedPreferences prefs = cw.getSharedPreferences(_INSTANCE + PlaylistManager, Context.MODE_PRIVATE);
            if ((null != prefs) && prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
            }
            return result;
        }

        /**
         * Saves the playlist, ending in SAVED with BROADCAST_PLAYLIST_SAVED or in ERROR_SAVING
         * with BROADCAST_ERROR; a null playlist or a null or empty filename is rejected before a
         * store exists.
         */
        private void savePlaylist(Playlist playlist, String filename) {
            if ((null == playlist) || (null == filename) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.SAVING);
            // Overwrites playlistStore, so a cancel targets this store; onDestroy leaves it
            // unmarked while status is SAVING.
            playlistStore = new PlaylistFile(playlist);
            if (null == playlistStore) {
                return;
            }

            try {
                // If save throws an IOException, SAVED and its broadcast are skipped and the catch
                // reports the error.
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intentForBroadcastToSend = new Intent();
                intentForBroadcastToSend.setAction(BROADCAST_PLAYLIST_SAVED);
                intentForBroadcastToSend.addCategory(Intent.CATEGORY_DEFAULT);
                intentForBroadcastToSend.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentForBroadcastToSend);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }


        /**
         * The field goes first because broadcastError reads it; callers therefore set a status
         * before sending an error.
         */
        private void setStatus(PlaylistStatus status) {
            this.status = status;

            SharedPreferences prefs = getSharedPreferences(_INSTANCE + PlaylistManager, Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putString("STATUS", status.name());
                    editor.commit(); // fairly synchronous, vs apply()
                }
            }
        }


        /**
         * Copies the status field into EXTRA_STATUS, so setStatus must precede it; filename and
         * playlistId are attached only when non-null, and receivers must cope with either missing.
         */
        private void broadcastError(String filename, String playlistId) {
            Intent intentForBroadcastToSend = new Intent();
            intentForBroadcastToSend.setAction(BROADCAST_ERROR);
            intentForBroadcastToSend.addCategory(Intent.CATEGORY_DEFAULT);
            intentForBroadcastToSend.putExtra(EXTRA_STATUS, status.name());
            if (null != filename) {
                intentForBroadcastToSend.putExtra(EXTRA_FILENAME, filename);
            }
            if (null != playlistId) {
                intentForBroadcastToSend.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            sendBroadcast(intentForBroadcastToSend);
        }

    @Override
    public void onCreate() {
        super.onCreate();
    }

        @Override
        public void onDestroy() {
            // Only a store that is reading or pending, while no save is in progress, is marked
            // cancelled; the expander gets the same running-or-pending test, so unfinished work
            // learns of the teardown.
            if ((PlaylistStatus.SAVING != status) &&
                    (null != playlistStore)
                    && (playlistStore.isReading()
                            || playlistStore.isPending())) {
                playlistStore.state = CancelState.CANCELLED;
            }
            if ((null != expander) && (expander.isRunning() || expander.isPending())) {
                expander.cancel();
            }

            super.onDestroy();
        }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before validating the filename so pollers see the request immediately; a
                // null or empty name then becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeToUse = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_TO_USE, 86400000L); // one day
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeToUse);

                // Tested after loading because cancel comes from another thread; a cancel takes
                // priority, so a playlist already read is dropped.
                if (cancelled || ((null != playlistStore) && playlistStore.isCancelled())
                        || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Receivers learn why from EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING.
                if (null == playlist) {
                    Intent intentForBroadcastToSend = new Intent();
                    intentForBroadcastToSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentForBroadcastToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    intentForBroadcastToSend.putExtra(EXTRA_STATUS, status.name());
                    intentForBroadcastToSend.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intentForBroadcastToSend);
                    return;
                }

                // Success leaves status at FRESH from loadPlaylist and replaces currentPlaylist
                // before broadcasting, so receivers can fetch it with getCurrentPlaylist.
                if (null != playlist) {
                    Intent intentForBroadcastToSend = new Intent();
                    intentForBroadcastToSend.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentForBroadcastToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    intentForBroadcastToSend.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intentForBroadcastToSend);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND creates a new playlist from the current one and four string-array
                // resources given by extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist inputPlaylist = getCurrentPlaylist();
                if (null == inputPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Saved so the cancel and error broadcasts below can name the playlist while the
                // new one is still null.
                final String playlistId = inputPlaylist.getId();

                // Each id falls back to 0 and is passed to getStringArray unchecked; it throws
                // Resources.NotFoundException for 0, so all four must be sent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is disabled only for an empty filename; a null filename with the flag set
                // reaches savePlaylist and yields ERROR_SAVING after EXPANDED is broadcast.
                boolean saveAfterExpanding = "".equals(filename)?
                        false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resource reads so an earlier cancel avoids the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.getId());
                    return;
                } else if (null != inputPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        expander = new PlaylistBuilder(inputPlaylist.getId(), inputPlaylist.getTitle());
                        if (null != expander) {
                            String[] tracks = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carries over description, author, image URL and language from the
                            // source playlist and adds tracks from the four arrays as read.
                            playlist = expander
                                    .setDescription(inputPlaylist.getDescription())
                                    .setAuthor(inputPlaylist.getAuthor())
                                    .setImageUrl(inputPlaylist.getImageUrl())
                                    .setLanguage(inputPlaylist.getLanguage())
                                    .addTracks(tracks, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Tested again after build because the flag or the expander's own state may change
                // during it; a cancel drops the built playlist.
                if (cancelled || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Sets EXPANDED and replaces currentPlaylist ahead of the broadcast, so a later
                // SAVE stores the expanded version.
                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent intentForBroadcastToSend = new Intent();
                    intentForBroadcastToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentForBroadcastToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    intentForBroadcastToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                    sendBroadcast(intentForBroadcastToSend);
                }

                // Happens after the EXPANDED broadcast, so receivers get EXPANDED before SAVED or
                // ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE stores whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();

                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (null != intent) {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    // The flag is never reset on this instance, so each later request it handles
                    // reports a cancel; once stopSelf ends it, a new start creates an instance
                    // with the flag false.
                    cancelled = true;
                    if (null != playlistStore) {
                        playlistStore.state = CancelState.CANCELLED;
                    }
                    if (null != expander) {
                        expander.cancel();
                    }

                    stopSelf();
                }
            }

            // The cancel intent still goes to the queue, where onHandleIntent does nothing with
            // it.
            return super.onStartCommand(intent, flags, startId);
        }


    }
