/*
 * Runs playlist loading, expansion and saving as queued intents on an IntentService worker thread.
 * Each step records a PlaylistStatus in the volatile field and in shared preferences, where
 * readStatus and its helpers can read it from anywhere. Results go out as local broadcasts. A
 * loaded or expanded playlist is published in a static field before its broadcast. CANCEL is
 * caught in onStartCommand on the main thread, so it can flag the running loader or expander while
 * the worker is still busy.
 */
package com.pelvolio.rayvannytetema;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485778_PlaylistManager extends IntentService {

    // ================================================================================
    // Constants
    // ================================================================================

    private static final String ACTION_PREFIX =
            "com.pelvolio.rayvannytetema.Audio485778.PlaylistManager.";

    /**
     * CANCEL is acted on in onStartCommand; once it is queued and reaches onHandleIntent it does
     * nothing more.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Same action string that broadcastError builds inline.
     */
    public static final String BROADCAST_ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured by EXPAND, and only when a non-empty filename is also given.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelvolio.rayvannytetema.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // ================================================================================
    // Static Fields
    // ================================================================================

    private static Playlist currentPlaylist;

    // ================================================================================
    // Fields
    // ================================================================================

    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load and every save; kept in a field so onStartCommand and onDestroy can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio485778_PlaylistManager() {
        super("Audio485778_PlaylistManager");
    }

    // ================================================================================
    // Class Methods
    // ================================================================================

    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio485778_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever written. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences state =
                contextWrapper.getSharedPreferences("com.pelvolio.rayvannytetema.Audio485778.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (state != null) {
            if (state.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(
                        state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
        // with a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // ================================================================================
    // Methods
    // ================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; a loader that is loading or saving is only marked
        // CANCELLED, and a pending or running expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if ((playlistLoader.state == Playlist.PlaylistLoader.State.LOADING) ||
                    (playlistLoader.state == Playlist.PlaylistLoader.State.SAVING)) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.state == Playlist.PlaylistExpander.State.PENDING) ||
                    (playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and overrides whatever
                    // status it set, even if a playlist was built.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before sending so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        // It stays LOADING when the loader ended FAILED without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Saved because playlist is later replaced by the expanded copy or by null,
                    // and error broadcasts still need the original id.
                    String oldPlaylistId = playlist.id;
                    // Missing resource-id extras default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename passes through here, and
                    // savePlaylist then rejects it as ERROR_SAVING.
                    boolean saveExpandedPlaylist =
                            ("".equals(filename) ? false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // cancelled is never reset within one service instance, so after a CANCEL
                    // every later EXPAND in that instance ends here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand or onDestroy can cancel it
                                // while expand runs.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // The expander is built from only the id and name, so the
                                    // remaining metadata is copied over from the current playlist.
                                    playlistExpander.title = playlist.title;
                                    playlistExpander.artist = playlist.artist;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    // expand reads the four arrays as parallel lists indexed
                                    // together.
                                    playlist = playlistExpander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation during expand wins over any playlist that expand built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and before any save changes
                        // the status.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio485778_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveExpandedPlaylist) {
                            // Runs synchronously on this thread, so the status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the static field; a null playlist or an empty or null
                // filename ends in ERROR_SAVING.
                savePlaylist(Audio485778_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // NOP
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load so the age is measured from when the call starts. Example:
                // maxAge one day and a timestamp 25 hours old give STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        (playlistLoader.state != Playlist.PlaylistLoader.State.FAILED)) {
                    final long age = now - playlistLoader.timestamp;
                    // maxAge of 0 or less skips the check. A negative age, meaning the timestamp
                    // is in the future, also counts as stale.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistLoader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService only hears about fresh playlists; stale, failed and
                        // cancelled loads return null without telling it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it reaches a load or expand
            // that is already in progress on the worker.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy repeating the cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through super and later reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus called elsewhere sees the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences state =
                getSharedPreferences("com.pelvolio.rayvannytetema.Audio485778.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        DataOutputStream dataOutputStream = null;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing and replaces any loader left from an earlier load, so
            // a CANCEL now targets this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.state = Playlist.PlaylistLoader.State.SAVING;
                try {
                    dataOutputStream =
                            new DataOutputStream(new BufferedOutputStream(
                                    openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistLoader.write(dataOutputStream);
                    playlistLoader.state = Playlist.PlaylistLoader.State.COMPLETED;
                } catch (IOException e) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.FAILED;
                    // FAILED is recorded, then the exception is rethrown so the outer catch skips
                    // setting saved.
                    throw e;
                } finally {
                    if (dataOutputStream != null) {
                        try {
                            // Nested finally blocks make close run even if flush throws. The field
                            // is cleared in either case, and an exception from either call reaches
                            // the outer catch.
                            try {
                                dataOutputStream.flush();
                            } finally {
                                dataOutputStream.close();
                            }
                        } finally {
                            dataOutputStream = null;
                        }
                    }
                }
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only a write, flush and close that all complete count as saved. A null playlist, bad
        // filename or IOException all end in ERROR_SAVING.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
