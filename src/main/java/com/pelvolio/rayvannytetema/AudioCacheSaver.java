package com.pelvolio.rayvannytetema;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map registered under the FILENAME extra to the app's private file of that
 * name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_PREFIX = "com.pelvolio.rayvannytetema.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it has to go to the foreground while it works.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.FILENAME_EXTRA, filename));
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            cache.write(out);
        }
    }

    /**
     * A quiet notification on the channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
    }
}
