package com.pelvolio.rayvannytetema;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED records the track KEY as downloaded at PATH in the audio cache file named
 * by the AUDIO_CACHE_FILENAME extra (its registered map, else the file) and writes the file back.
 * It broadcasts SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.pelvolio.rayvannytetema.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it has to go to the foreground while it works.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(AudioCacheService.KEY_EXTRA);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    cache = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setPath(key, intent.getStringExtra(AudioCacheService.PATH_EXTRA));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent.getExtras()));
    }
}
