package com.pelvolio.rayvannytetema;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private audio cache file named by the FILENAME extra, registers its map under
 * that name and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, a bad one ERROR. The
 * MERGE_AND_DELETE extra is handed back with the result.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.pelvolio.rayvannytetema.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        String result;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.FILENAME_EXTRA, filename)
                .putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA,
                        intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, false)));
    }
}
