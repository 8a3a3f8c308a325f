/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by intent action, and broadcasts each outcome. Each step writes a PlaylistStatus both to
 * a field and to private shared preferences, which other components read through getStatus and the
 * is helpers. A freshly loaded or expanded playlist becomes the static current playlist that
 * EXPAND and SAVE act on, so LOAD or setCurrentPlaylist has to come first. CANCEL is intercepted
 * in onStartCommand on the main thread, which sets a volatile flag and signals whichever store or
 * builder is working.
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

public class Podcast14393_PlaylistManager extends IntentService {
    /**
     * Requests use this prefix plus ".LOAD", ".EXPAND", ".SAVE" or ".CANCEL"; broadcasts append
     * ".PLAYLIST_LOADED", ".PLAYLIST_NOT_LOADED", ".PLAYLIST_EXPANDED", ".PLAYLIST_SAVED" or
     * ".ERROR" to the broadcast prefix.
     */
    private static final String PLAYLIST_MANAGER_ACTION = "com.ralvedex.maha.Podcast14393.PlaylistManager.action";
    private static final String PLAYLIST_MANAGER_BROADCAST = "com.ralvedex.maha.Podcast14393.PlaylistManager.broadcast";
    /**
     * The extra prefix, unlike the action and broadcast prefixes, carries no per-service segment.
     */
    private static final String PLAYLIST_MANAGER_EXTRA = "com.ralvedex.maha.PlaylistManager.extra";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, applied when a LOAD intent lacks a max-age
     * extra; the int product fits before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Static, so shared by all instances of this service in the process and kept after onDestroy;
     * EXPAND and SAVE both take their input from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel running work.
     */
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast put it in their
     * STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Only a CANCEL in onStartCommand sets it and nothing resets it, so every later LOAD or EXPAND
     * in this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back the saved playlist only when it counts as fresh, and null otherwise with the
     * reason in status. The store is placed in the field before loading so a CANCEL during the
     * read can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new PlaylistFile();
        if(playlistStore != null) {
            try {
                // Sampled before loading, so the read time itself is not added to the playlist's
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the store was cancelled without throwing, null is returned and the status stays
                // as the caller set it; a failure without throwing is ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: maxAge 86,400,000 and a save two hours earlier give savedAge
                    // 7,200,000, within range, so FRESH; if savedAt lies after now the age is
                    // negative and the result is STALE.
                    long savedAge = now - playlistStore.savedAt;
                    // A non-positive maximum age means the saved playlist never goes stale
                    if ((maxAge <= 0) || ((savedAge >= 0) && (savedAge <= maxAge))) {
                        playlist = playlistStore.readPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                    } else {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                } else if (playlistStore.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                }
            } catch(FileNotFoundException e) {
                // Listed before the broader IOException so a missing file yields NOT_FOUND, not
                // ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch(IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from the preferences file written by setStatus, letting any component with
     * a context check progress without binding; returns UNKNOWN when no status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ralvedex.maha.Podcast14393.PlaylistManager", Context.MODE_PRIVATE);
        if((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
     * or empty filename, or an IOException sets ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcast;
        if((playlist != null) && (filename != null) && (!"".equals(filename))) {
            status = PlaylistStatus.SAVING;
            setStatus(status);
            // Stored in the field, but onDestroy skips cancelling it while status is SAVING, so
            // stopping the service does not abort a save.
            playlistStore = new PlaylistFile(playlist);
            if(playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    status = PlaylistStatus.SAVED;
                    setStatus(status);
                    broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA + ".FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch(IOException e) {
                    e.printStackTrace();
                    status = PlaylistStatus.ERROR_SAVING;
                    setStatus(status);
                    broadcastError(filename, null);
                }
            }
        } else {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field and saves the enum name under "STATUS"; commit is synchronous, so getStatus
     * called afterwards reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ralvedex.maha.Podcast14393.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes its STATUS extra from the status field, so each caller records the failing status
     * first; filename and playlist id extras are included only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST + ".ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA + ".STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA + ".FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA + ".PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * All three helpers read the persisted status, so they describe the last handled request even
     * once the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService requires a no-argument constructor; the name handed to super labels the worker
     * thread.
     */
    public Podcast14393_PlaylistManager() {
        super("Podcast14393_PlaylistManager");
        playlistStore = null;
        playlistExpander = null;
        status = PlaylistStatus.UNKNOWN;
        cancelled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service stops, also after stopSelf from a CANCEL. A store that is reading or
     * pending is marked cancelled unless status is SAVING, and a running or pending expansion is
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
           ((playlistStore.isReading()) || (playlistStore.isPending()))) {
            playlistStore.state = CancelState.CANCELLED;
        }
        if((playlistExpander != null) && ((playlistExpander.isRunning() || (playlistExpander.isPending())))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executes on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * run concurrently in one instance; an unmatched action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        if(intent != null) {
            final String action = intent.getAction();
            if((PLAYLIST_MANAGER_ACTION + ".LOAD").equals(action)) {
                // Saved before reading so isLoadingOrExpanding returns true for the whole load.
                status = PlaylistStatus.LOADING;
                setStatus(status);
                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA + ".FILENAME");
                // The one-day default applies when the extra is missing.
                long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA + ".MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A CANCEL may arrive during loadPlaylist, so the flag and both helpers are
                    // checked afterwards; if any reports cancelled, the loaded result is discarded
                    // as CANCELLED_LOADING.
                    if ((cancelled == false) && ((playlistStore == null) || (playlistStore.isCancelled() == false)) && ((playlistExpander == null) || (playlistExpander.isCancelled() == false))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a fresh load that was not cancelled becomes the current
                                // playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(PLAYLIST_MANAGER_EXTRA + ".FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA + ".STATUS", status.name());
                            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA + ".FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once, before any file access.
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                }
            } else if((PLAYLIST_MANAGER_ACTION + ".EXPAND").equals(action)) {
                // When no current playlist exists this ends as ERROR_EXPANDING and the error
                // broadcast carries no playlist id.
                status = PlaylistStatus.EXPANDING;
                setStatus(status);
                Playlist playlist = getCurrentPlaylist();
                if(playlist != null) {
                    Playlist expanded = null;
                    String id = playlist.getId();
                    // These extras hold string-array resource ids; an absent extra gives 0.
                    int fileArray = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA + ".FILES_RES_ID", 0);
                    int titleArray = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA + ".TITLES_RES_ID", 0);
                    int descriptionArray = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA + ".DESCRIPTIONS_RES_ID", 0);
                    int trackTypeArray = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA + ".TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA + ".FILENAME");
                    // True only if the SAVE_AFTER_EXPANDING extra is set and the filename is not
                    // the empty string.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA + ".SAVE_AFTER_EXPANDING", false)));
                    // Tested before touching resources so a CANCEL that came first skips the
                    // build.
                    if(cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if(playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Starts from the current playlist's id and title and lives in the
                            // field so onStartCommand or onDestroy can cancel it during the build.
                            playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (playlistExpander != null) {
                                String[] fileArrayValue = resources.getStringArray(fileArray);
                                String[] titleArrayValue = resources.getStringArray(titleArray);
                                String[] descriptionArrayValue = resources.getStringArray(descriptionArray);
                                String[] trackTypeArrayValue = resources.getStringArray(trackTypeArray);
                                // Copies the original description, author, tracks and image URL,
                                // then appends one track for each entry in the four parallel
                                // resource arrays.
                                expanded = playlistExpander.setDescription(playlist.getDescription())
                                                           .setAuthor(playlist.getAuthor())
                                                           .addTracks(playlist.getTracks())
                                                           .setImageUrl(playlist.getImageUrl())
                                                           .addTracks(fileArrayValue, titleArrayValue, descriptionArrayValue, trackTypeArrayValue)
                                                           .build();
                            }
                        }
                    }
                    // Tested again after build since a CANCEL may arrive during it; a cancelled
                    // builder outranks a non-null result.
                    if(cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled() == true))) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, id);
                    } else if(expanded != null) {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);
                        if(expanded != null) {
                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist on PLAYLIST_EXPANDED sees the expanded playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA + ".PLAYLIST_ID", expanded.getId());
                            sendBroadcast(broadcast);
                        }
                        // Follows the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or the save error.
                        if((saveAfterExpanding == true)) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, id);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if((PLAYLIST_MANAGER_ACTION + ".SAVE").equals(action)) {
                // savePlaylist repeats SAVING for valid input; for invalid input this value holds
                // until it changes to ERROR_SAVING.
                status = PlaylistStatus.SAVING;
                setStatus(status);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_MANAGER_EXTRA + ".FILENAME"));
            } else if((PLAYLIST_MANAGER_ACTION + ".CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives, ahead of the queue, so a CANCEL acts while
     * an earlier request is still running. It sets the flag, marks the store and builder cancelled
     * and stops the service; super still queues the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if((PLAYLIST_MANAGER_ACTION + ".CANCEL").equals(action)) {
                this.cancelled = true;
                if(playlistStore != null) {
                    playlistStore.state = CancelState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
