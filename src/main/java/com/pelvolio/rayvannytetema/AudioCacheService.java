/*
 * Keeps, for one cache file at a time, the in-memory map of audio downloads (currentCache, named
 * by currentFileName), and starts downloads, deletions, loads and saves of that map. The actual
 * work runs in other services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater), started by intent; their results come back as local broadcasts to four inner
 * receivers that update the map and re-broadcast them as AudioCache events. savingFileName and
 * loadingFileName stop a second save or load of the same file, and broadcasts naming another file
 * are ignored. activeDownloads and pendingDownloads track downloads that hold the foreground
 * notification; when the last one ends the map is saved if lastChangeTime is newer than
 * lastSaveTime. The static cacheMaps registry lets the loader and saver services reach map objects
 * by file name, and onCreate must run first because it sets broadcastManager and registers the
 * receivers.
 */
package com.pelvolio.rayvannytetema;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inner receivers are non-static, so they read and change this instance's fields directly; all
 * of them run through the same broadcastManager.
 */
public class AudioCacheService extends Service implements StatusReporter {
    //The broadcast filter for this class consumes these events:
    //  FileDownloader.broadcast.DOWNLOADED
    //  FileDownloader.broadcast.DOWNLOADING
    //  FileDownloader.broadcast.PROGRESS
    //  FileDownloader.broadcast.CANCELLED
    //  FileDownloader.broadcast.ERROR
    //  AudioCacheSaver.broadcast.SAVED
    //  AudioCacheSaver.broadcast.CANCELLED
    //  AudioCacheSaver.broadcast.ERROR
    //  AudioCacheLoader.broadcast.LOADED
    //  AudioCacheLoader.broadcast.FILE_NOT_FOUND
    //  AudioCacheLoader.broadcast.CANCELLED
    //  AudioCacheLoader.broadcast.ERROR
    //  AudioCacheUpdater.broadcast.SAVED
    //  AudioCacheUpdater.broadcast.CANCELLED
    //  AudioCacheUpdater.broadcast.ERROR
    //
    //The broadcast filter for this class generates these events:
    //  AudioCache.broadcast.DOWNLOADING    (when a media file starts downloading)
    //  AudioCache.broadcast.DOWNLOADED     (when a media file is downloaded and cached)
    //  AudioCache.broadcast.SAVED          (when a file is written to local storage)
    //  AudioCache.broadcast.LOADED         (when a file is read and loaded from local storage)
    //  AudioCache.broadcast.CANCELLED      (when saving or loading a cache file is cancelled)
    //  AudioCache.broadcast.DELETED        (when a previously downloaded file is deleted from local storage)
    //  AudioCache.broadcast.ALREADY_IN_CACHE
    //  AudioCache.broadcast.STATUS_CHANGE
    //  AudioCache.broadcast.ERROR
    private static final String PREFERENCE_NAME = "AudioCacheService";

    /**
     * Empty until switchCache runs; download intents carry it so the result broadcasts can be
     * matched back to the cache that asked for them.
     */
    String currentFileName = "";

    /**
     * Assigned in onCreate; every broadcast the service sends or receives goes through it, so
     * events stay inside this process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Milliseconds; bumped by statusListener and by each load or merge, and compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Example: a save starts at 1000, a status changes at 1500, the save reports SAVED at 2000;
     * lastSaveTime becomes 1000, so 1500 > 1000 still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * When the running save started: changes made after it are not in what it writes.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and the foreground notification share the same
     * settings and id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download started in startDownload and lowered on each finished, cancelled or
     * failed counted download; clamped at zero, and reaching zero saves the map and leaves the
     * foreground state.
     */
    private int activeDownloads;
    /**
     * Source URIs of downloads in flight; set back to null when the last one is removed, which is
     * why every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    // Cached Receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Non-null means registered; onDestroy unregisters and clears each one.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file AudioCacheSaver is writing, or empty; cleared on any save outcome whose
     * broadcast names this file.
     */
    private String savingFileName;
    /**
     * Name of the file AudioCacheLoader is reading, or empty; loadFile skips a second load of the
     * same name.
     */
    private String loadingFileName;
    /**
     * Read after each save outcome: a non-empty name here is loaded then, and it is cleared once
     * that name is loaded.
     */
    private String queuedFileName = "";
    /**
     * Process-wide and created lazily; ConcurrentHashMap rejects null keys and values, which is
     * why registerCache removes on a null map instead of putting it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Called after each STATUS_CHANGE broadcast; null means no one is told.
     */
    private StatusListener listener;

    /**
     * Null or empty names are ignored; a later call with the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {cacheMaps = new ConcurrentHashMap<>();}
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or for an unknown name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Android creates services through this no-argument constructor, so setup that needs a Context
     * is done in onCreate.
     */
    public AudioCacheService() { }

    /**
     * Each of the three outcomes clears savingFileName only when it names the file being saved,
     * then starts any queued load, so the queued load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvolio.rayvannytetema.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A broadcast for a save that is no longer the current one is dropped here.
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, to the time it started. After a
                    // cancel or an error the changes still count as unsaved, so the next
                    // saveIfChanged writes them again.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent(ACTION_FILE_SAVED)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(FILENAME_EXTRA, filename));
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadFile returns early when that name is already loading, so clearing
                        // the queue on the next line also drops the entry in that case.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFileName)) {
                    // No lastSaveTime update here, so the same changes are written by the next
                    // saveIfChanged.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(savingFileName)) {
                    // The error carries no file name or message.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a normal load of currentFileName, and a load flagged with
     * MERGE_AND_DELETE_EXTRA, where another file's map is merged into the current one and that
     * file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.length() > 0) {
                    // On the merge path loadingFileName is neither checked nor cleared.
                    if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                        boolean success = mergeAndDeleteCache(filename);
                        if (success) {
                            // Marks the merged entries as unsaved so the next saveIfChanged writes
                            // them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // When a map is registered under this name, switchCache adopts it and
                        // merges the entries of the old currentCache into it; when none is, it
                        // creates an empty map and starts another load.
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The adopted map counts as changed, so it is written at the next save
                        // point.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    // A missing file on the merge path is only recorded, so isNotFound reports it
                    // later; no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                if (!intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();   //Don't send error if merge & delete failed
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Receives the saved/cancelled/error broadcasts of AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * AudioCacheUpdater is the service that FileDownloaderReceiver asks to mark downloads for
         * caches other than the current one; its results are handled here.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra(KEY_EXTRA);
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra(PATH_EXTRA);
                    // The autoplay intent is sent before any bookkeeping; CanceledException means
                    // its target no longer accepts it and is ignored.
                    if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                        PendingIntent next = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                        if (next != null) {
                            try { next.send(); } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // Only downloads in pendingDownloads were counted in activeDownloads, so only
                    // they lower the count; any other result is just re-broadcast.
                    if (isPendingDownload(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        activeDownloads--;
                        // When the last counted download ends, the map is saved once and the
                        // foreground notification is removed, since stopForeground(true) also
                        // drops it.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel for a key that is not pending changes nothing.
                String key = intent.getStringExtra(KEY_EXTRA);
                if (key != null && key.length() > 0 &&
                        isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(KEY_EXTRA);
                if (key != null && key.length() > 0 &&
                        isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // FileDownloaderReceiver listens for FileDownloader messages and
    // re-broadcasts them as cache messages.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * insideCache is true when the download was started for the current cache file; otherwise
         * the event is still applied if the current map holds the same URI.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
            // Example: a download started under "a" finishes after the current file became "b";
            // insideCache is false, b's map is updated only if it has that URI, and the DOWNLOADED
            // branch also forwards the result to AudioCacheUpdater.
            boolean insideCache = ((filename != null) && filename.equals(currentFileName));
            if ("com.pelvolio.rayvannytetema.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if ((from != null) && (from.length() > 0)) {
                    if (insideCache || currentCache.contains(from)) {
                        String to = intent.getStringExtra(TO_PATH_EXTRA);
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Adding to a set, so a URI already added by startDownload is not counted
                        // twice; activeDownloads is not raised here.
                        addPendingDownload(from);
                        broadcastManager.sendBroadcast(new Intent(ACTION_FILE_DOWNLOADING)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(FROM_URI_EXTRA, from)
                                .putExtra(TO_PATH_EXTRA, to));
                    }
                }
            }
            if ("com.pelvolio.rayvannytetema.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if ((from != null) && (from.length() > 0)) {
                    if (insideCache || currentCache.contains(from)) {
                        String to = intent.getStringExtra(TO_PATH_EXTRA);
                        // The downloaded flag is set before the status, so a status listener sees
                        // the item as downloaded.
                        currentCache.setDownloaded(from, true);
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                            PendingIntent next = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (next != null) {
                                try {
                                    next.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the removal below, which would make isPendingDownload false.
                        boolean wasPending = insideCache || isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // A download of the current cache file lowers the count even when it was
                        // not in the pending set.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!insideCache) { // The download belongs to a cache other than the current one
                        String to = intent.getStringExtra(TO_PATH_EXTRA);
                        // Forwarded only when cache name, source and target are all present.
                        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent update = new Intent("com.pelvolio.rayvannytetema.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every original extra, such as autoplay, then sets the names
                            // AudioCacheUpdater reads.
                            if (intent != null) update.putExtras(intent.getExtras());
                            update.putExtra(AUDIO_CACHE_FILENAME_EXTRA, filename);
                            update.putExtra(KEY_EXTRA, from);
                            update.putExtra(PATH_EXTRA, to);
                            // ContextCompat uses startForegroundService on API 26 and up and
                            // startService below.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if ((from != null) && (from.length() > 0)) {
                    if (insideCache || currentCache.contains(from)) {
                        // Missing extras read as 0.
                        long progress = intent.getLongExtra(PROGRESS_BYTES_EXTRA,0);
                        long total = intent.getLongExtra(TOTAL_BYTES_EXTRA,0);
                        // Update progress bar here
                        final String to = intent.getStringExtra(TO_PATH_EXTRA);
                        // Notification text is the last path segment: "/files/audio/song.mp3"
                        // gives "song.mp3"; a backslash is tried when there is no slash, and a
                        // null path leaves the text empty.
                        String label = "";
                        if (to != null) {
                            label = to;
                            int n = label.lastIndexOf('/');
                            if (n < 0) n = label.lastIndexOf('\\');
                            if (n >= 0) label = label.substring(n + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(label)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if ((from != null) && (from.length() > 0)) {
                    if (insideCache || currentCache.contains(from)) {
                        // The status changes for any matching event, but the count only for a
                        // pending download or one of the current cache file.
                        currentCache.setStatus(from, CacheItem.Status.CANCELLED);
                        if (insideCache || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.pelvolio.rayvannytetema.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(FROM_URI_EXTRA);
                if ((from != null) && (from.length() > 0)) {
                    if (insideCache || currentCache.contains(from)) {
                        currentCache.setStatus(from, CacheItem.Status.ERROR);
                        final String error = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                        // A message from the downloader travels in FILE_EXTRA; without one,
                        // broadcastError sends an empty FILE_EXTRA.
                        if (error != null && error.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent(ACTION_FILE_ERROR)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(FILE_EXTRA, error));
                        } else {
                            broadcastError();
                        }
                        if (insideCache || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handed to every map this service adopts, so deletions made inside a map come out as DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(
                final String from,
                final String to,
                final boolean deleted) {
            // When the file was not deleted, listeners get an error naming the path.
            if (deleted) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from,
                        getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Field initializers run in order, so deleteListener above is already set here; statusListener
     * below is not yet, and onCreate attaches it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(deleteListener);

    /**
     * Each status change in the current map marks it unsaved, broadcasts the status name and file,
     * then tells listener.
     */
    private StatusListener statusListener = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastManager.sendBroadcast(new Intent(ACTION_STATUS_CHANGE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(STATUS_EXTRA, status.name())
                .putExtra(FILE_EXTRA, filename));
        if (listener != null) {
            listener.onStatusChanged(filename, status);
        }
    };

    private boolean hasUnsavedChanges() {
        // Strictly greater: both start at 0, so nothing counts as unsaved until the first change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // startSaver ignores an empty currentFileName, so nothing is saved before a cache has
            // been chosen.
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Registers the map before starting the saver so that service can find it through getCache,
     * and records saveStartTime first so changes made while it runs stay unsaved.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        // A save of a file that is already being saved is skipped, not queued.
        if(filename.equals(savingFileName)) return;
        Intent save = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(filename, cache);
        save.putExtra(FILENAME_EXTRA, filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, save);
    }

    /**
     * filename must not be null; an empty name gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) return false;
        boolean notfound = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            notfound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notfound;
    }

    /**
     * The flag is stored under "notfound_" plus the file name; apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * The channel id matches the channel onCreate makes on API 26 and up; ongoing keeps it from
     * being swiped away and only-alert-once keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(),"audio_cache" )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")//the text that was displayed in the status bar
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // The builder is shared, so content text set by one call stays until another call replaces
        // it, as startDownload does with an empty text.
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; a URI already present is not added again.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPendingDownload(String from) {
        return ((pendingDownloads != null) && (from != null) && pendingDownloads.contains(from));
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a listener's filter must list that category to
     * match.
     */
    final void broadcastCancelled(final String file) {
        broadcastManager.sendBroadcast(new Intent(ACTION_FILE_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME_EXTRA, file));
    }
    final void broadcastDeleted(final String from, final String to) {
        broadcastManager.sendBroadcast(new Intent(ACTION_FILE_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI_EXTRA, from)
                .putExtra(TO_PATH_EXTRA, to));
    }
    final void broadcastDownloaded(final String from, final String to) {
        broadcastManager.sendBroadcast(new Intent(ACTION_FILE_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI_EXTRA, from)
                .putExtra(TO_PATH_EXTRA, to));
    }
    final void broadcastLoaded(final String file) {
        broadcastManager.sendBroadcast(new Intent(ACTION_FILE_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME_EXTRA, file));
    }
    /**
     * FILE_EXTRA is an empty string and no message is attached.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent(ACTION_FILE_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILE_EXTRA, ""));
    }
    final void broadcastErrorMessage(String file, String message) {
        broadcastManager.sendBroadcast(new Intent(ACTION_FILE_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(ERROR_MESSAGE_EXTRA, message)
                .putExtra(FILE_EXTRA, file));
    }

    /**
     * With a registered map: attach this service's listeners, merge the old map into it when save
     * is set and the maps differ, then adopt it. Without one: start from an empty map registered
     * under the name, not carrying the old entries, and load the file; the LOADED broadcast comes
     * back and calls this again with save set.
     */
    final void switchCache(String filename, boolean save) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (save && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = filename;
    }

    /**
     * Runs as a plain started service; a name already loading is skipped, and a queued entry for
     * the same name is cleared once its load starts.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if(filename.equals(loadingFileName)) return;
        Intent load = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        load.putExtra(FILENAME_EXTRA, filename);
        loadingFileName = filename;
        startService(load);
        if(filename.equals(queuedFileName)) {queuedFileName = "";}
    }

    /**
     * Writes currentCache under the given name, even when that name differs from currentFileName.
     */
    final void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Same as startDownload without overwrite or autoplay.
     */
    public final boolean requestDownload(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk or newly started; false for an
     * empty URI, no map, or no connection. Example: a URI flagged downloaded whose file was
     * removed falls through and is downloaded again.
     */
    public final boolean startDownload(final String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked first; isPendingDownload handles a null URI.
        if (isPendingDownload(from)) {
            return true; //Already waiting
        }
        if (currentCache == null || from == null || from.length() <= 0) {
            return false;
        }
        if ((!overwrite) && currentCache.isDownloaded(from)) {
            final String to = currentCache.getPath(from);
            if (new File(to).exists()) {
                currentCache.setStatus(from, CacheItem.Status.READY);
                broadcastManager.sendBroadcast(new Intent(ACTION_FILE_ALREADY_CACHED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(FROM_URI_EXTRA, from)
                        .putExtra(TO_PATH_EXTRA, to));
                return true;
            }
        }
        // Offline, the item's status is left as it was.
        if (ConnectivityChecker.isConnected()) {
            currentCache.setStatus(from, CacheItem.Status.QUEUED);
            // mkdirs returns false when the directory already exists; the result is not used.
            new File(currentCache.getDirectory()).mkdirs();
            // The path is chosen by the map and stored before the download starts, so the
            // downloader and the map name the same file.
            final String to = currentCache.makePath(from);
            currentCache.setPath(from, to);
            Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
            download.putExtra(FROM_URI_EXTRA, from);
            download.putExtra(TO_PATH_EXTRA, currentCache.getPath(from));
            download.putExtra(HTTP_ACCEPT_HEADER_EXTRA, "audio/*");
            download.putExtra(AUTOPLAY_EXTRA, autoPlay);
            // Ties the download to the current cache file; FileDownloaderReceiver compares it to
            // decide insideCache.
            download.putExtra(AUDIO_CACHE_FILENAME_EXTRA, currentFileName);
            download.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
            if (autoPlayIntent != null) {
                download.putExtra(AUTOPLAY_INTENT_EXTRA, autoPlayIntent);
            }
            download.putExtra(OVERWRITE_EXTRA, overwrite);

            // Passed to the downloader as a MIME type not to accept, alongside the audio Accept
            // header.
            ArrayList<String>unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            download.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA, unacceptable);

            // Counted only for a download that is started, whose outcome brings the count down.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // startForeground runs for every started download; calling it again with the same id
            // only updates the notification.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(download);
            // The URI goes into the pending set only for a download actually started.
            addPendingDownload(from);
            return true;
        }
        return false;
    }

    /**
     * Returns false without a connection, map or URI, and for a URI the map does not flag as
     * downloaded.
     */
    public final boolean deleteCachedFile(final String from) {
        if (currentCache == null || from == null || from.length() <= 0
                || (!ConnectivityChecker.isConnected()) ) {
            return false;
        }
        if (currentCache.isDownloaded(from)) {
            final String to = currentCache.getPath(from);
            if (to != null && to.length() > 0) {
                if (new File(to).exists()) {
                    (new FileDeleteTask((boolean deleted) -> {
                        if (deleted) {
                            currentCache.setDownloaded(from, false);
                            currentCache.setStatus(from, CacheItem.Status.READY);
                            broadcastDeleted(from, to);
                        } else {
                            broadcastErrorMessage(from,
                                    getString(R.string.unable_to_delete_file, to));
                        }
                    })).execute(to);
                    return true;
                }
                // The file is already gone, so the map is corrected at once without a broadcast.
                currentCache.setDownloaded(from, false);
                currentCache.setStatus(from, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Merges the map registered under another file into the current one, then deletes that file.
     * Example: current "b", loaded "a": the "a" map takes in b's entries, becomes currentCache and
     * is registered under "b", file "a" is deleted and flagged not found, and its registry entry
     * is removed.
     */
    final boolean mergeAndDeleteCache(String filename) {
        if (filename == null || filename.length() <= 0 ||
                filename.equals(currentFileName)) {
            return false;
        }
        // Returns false when no map is registered under that name.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            return false;
        }
        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The other map receives the current entries and then replaces currentCache, so the
            // object kept is the loaded one.
            if (cache != currentCache && currentCache != null) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
            registerCache(currentFileName, currentCache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory.
        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            (new FileDeleteTask((boolean deleted) -> {
            })).execute(path);
        }
        // Flagged so isNotFound reports the file after it is gone.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
        return true;
    }

    /** Application methods */
    public final CacheItem getCacheItem(String from) {
        if (currentCache != null) {
            return currentCache.getItem(from);
        }
        return CacheItem.empty();
    }
    /**
     * True when the map has any entry for the URI, downloaded or not; hasFile checks only the
     * downloaded flag.
     */
    public final boolean isCached(String from) {
        if (currentCache != null) {
            return currentCache.contains(from);
        }
        return false;
    }
    public final boolean hasFile(String from) {
        if (currentCache != null) {
            return currentCache.isDownloaded(from);
        }
        return false;
    }
    /**
     * Empty when there is no map, which happens after onDestroy.
     */
    public final String getFilePath(String url) {
        if (currentCache != null) {
            return currentCache.getPath(url);
        }
        return "";
    }
    public final void setStatus(String from, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(from, status);
        }
    }
    public final void setDownloaded(String from, boolean result) {
        if (currentCache != null) {
            currentCache.setDownloaded(from, result);
        }
    }
    public final void setProgress(String from, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(from, progress);
        }
    }

    /** Service methods */
    @Override public IBinder onBind(Intent intent) {
        // Bound clients in this process receive a new LocalBinder holding this service and call
        // its public methods directly.
        return new LocalBinder<>(this);
    }
    @Override public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again.
        return true;
    }
    /**
     * LOAD_CACHE and SAVE_CACHE fall back to currentFileName when the intent names no file; START
     * only brings the service up.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            if ((filename == null || filename.length() <= 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            if ((filename == null || filename.length() <= 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean save = true;
            // With this extra set, nothing is saved unless a change happened after the last
            // successful save's start.
            if (intent.getBooleanExtra(SAVE_ONLY_IF_CHANGED_EXTRA, false)) {
                save = hasUnsavedChanges();
            }
            if (save) saveFile(filename);
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(FROM_URI_EXTRA);
            boolean replace = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
            boolean autoPlay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
            startDownload(from, replace, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String from = intent.getStringExtra(FROM_URI_EXTRA);
            deleteCachedFile(from);
        } else if (action.equals(ACTION_START)) {
        }
        // The system does not recreate the service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }
    @Override public void onCreate() {
        super.onCreate();

        // Must come before the receivers are registered and before anything broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityChecker.init(this);
        // Set on the class before any map builds a download path.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        // Notification channels exist only from API 26; the id must match the one used in
        // getNotificationBuilder, and low importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = "audio_cache";
            String notificationChannelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channel_id, notificationChannelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map; it is replaced only if missing or the
        // shared EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }
        // Attached here because statusListener is declared after currentCache and was still null
        // when the map was made.
        currentCache.statusListener = statusListener;

        //Register broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvolio.rayvannytetema.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pelvolio.rayvannytetema.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelvolio.rayvannytetema.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelvolio.rayvannytetema.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Any save name left from before is cleared when the receiver is registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        //Register updater receivers
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first so no more results arrive; savingFileName is cleared before saveIfChanged
     * so the same-name check cannot skip the final save, which must run while currentCache is
     * still set.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached so the map, which may stay in cacheMaps, no longer calls into
        // this service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    @Override public void onLowMemory() {
        super.onLowMemory();
    }
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /** Actions and extras */
    private static final String ACTION_START =
            "com.pelvolio.rayvannytetema.AudioCache.action.START";
    /**
     * Start-command actions accepted by onStartCommand.
     */
    private static final String ACTION_SAVE_CACHE =
            "com.pelvolio.rayvannytetema.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE =
            "com.pelvolio.rayvannytetema.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD =
            "com.pelvolio.rayvannytetema.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.pelvolio.rayvannytetema.AudioCache.action.DELETE";

    /**
     * Broadcasts this service sends to its listeners.
     */
    public static final String ACTION_FILE_DOWNLOADING =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.DOWNLOADING";
    static final String ACTION_FILE_DOWNLOADED =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.DOWNLOADED";
    static final String ACTION_FILE_ALREADY_CACHED =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String ACTION_FILE_ERROR =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.ERROR";
    static final String ACTION_FILE_CANCELLED =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.CANCELLED";

    static final String ACTION_FILE_DELETED =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.DELETED";
    public static final String ACTION_FILE_SAVED =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.SAVED";
    private static final String ACTION_FILE_LOADED =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.LOADED";

    private static final String ACTION_STATUS_CHANGE =
            "com.pelvolio.rayvannytetema.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Holds the status enum's name in STATUS_CHANGE broadcasts.
     */
    private static final String STATUS_EXTRA =
            "com.pelvolio.rayvannytetema.extra.STATUS";

    /**
     * Carried by download intents so results can be matched to the cache file that started them.
     */
    static final String AUDIO_CACHE_FILENAME_EXTRA =
            "com.pelvolio.rayvannytetema.extra.AUDIO_CACHE_FILENAME";
    static final String OVERWRITE_EXTRA =
            "com.pelvolio.rayvannytetema.extra.OVERWRITE";
    /**
     * Holds a file name in status changes and an error text or file in ERROR broadcasts.
     */
    private static final String FILE_EXTRA =
            "com.pelvolio.rayvannytetema.extra.FILE";
    public static final String FILENAME_EXTRA =
            "com.pelvolio.rayvannytetema.extra.FILENAME";
    static final String SAVE_ONLY_IF_CHANGED_EXTRA =
            "com.pelvolio.rayvannytetema.extra.ONLY_IF_CHANGED";
    private static final String FROM_URI_EXTRA =
            "com.pelvolio.rayvannytetema.extra.FROM_URI";
    private static final String TO_PATH_EXTRA =
            "com.pelvolio.rayvannytetema.extra.TO_PATH";
    private static final String ERROR_MESSAGE_EXTRA =
            "com.pelvolio.rayvannytetema.extra.ERROR_MESSAGE";
    private static final String HTTP_ACCEPT_HEADER_EXTRA =
            "com.pelvolio.rayvannytetema.extra.ACCEPT_HEADER";
    private static final String TIMESTAMP_EXTRA =
            "com.pelvolio.rayvannytetema.extra.TIMESTAMP";
    private static final String AUTOPLAY_EXTRA =
            "com.pelvolio.rayvannytetema.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT_EXTRA =
            "com.pelvolio.rayvannytetema.extra.AUTOPLAY_INTENT";
    private static final String UNACCEPTABLE_MIME_TYPES_EXTRA =
            "com.pelvolio.rayvannytetema.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String PROGRESS_BYTES_EXTRA =
            "com.pelvolio.rayvannytetema.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES_EXTRA =
            "com.pelvolio.rayvannytetema.extra.TOTAL_BYTES";
    /**
     * Source URI and local path exchanged with AudioCacheUpdater.
     */
    static final String KEY_EXTRA =
            "com.pelvolio.rayvannytetema.extra.KEY";
    static final String PATH_EXTRA =
            "com.pelvolio.rayvannytetema.extra.PATH";
    /**
     * Marks a load whose result is merged into the current map and then deleted.
     */
    static final String MERGE_AND_DELETE_EXTRA =
            "com.pelvolio.rayvannytetema.extra.MERGE_AND_DELETE";
}
