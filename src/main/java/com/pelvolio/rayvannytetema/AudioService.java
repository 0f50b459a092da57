/*
 * Plays one audio source at a time as a started service, keeping the playlist in a static field
 * that onPlaylistLoaded and onPlaylistExpanded replace. A PLAY start passes only when a playlist
 * is present, the index lies inside it and a source is given. Every other start releases the
 * player and stops the service. Playback prepares asynchronously and starts once prepared;
 * completion, an error or a failed setup each stop the service, and onDestroy then releases the
 * player.
 */
package com.pelvolio.rayvannytetema;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that Audio485778_PlaylistManager hands over. PLAY names the
 * track by its index in that playlist, with the source resolved for it; STOP stops.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.pelvolio.rayvannytetema.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.pelvolio.rayvannytetema.AudioService.action.STOP";
    static final String EXTRA_INDEX = "com.pelvolio.rayvannytetema.AudioService.extra.INDEX";
    static final String EXTRA_SOURCE = "com.pelvolio.rayvannytetema.AudioService.extra.SOURCE";

    /**
     * Volatile, so the next start command sees a playlist written from any thread; replacing it
     * leaves the player as it is.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            Playlist current = playlist;
            // The index is only checked against the playlist's size, and the source extra is what
            // plays: with 3 tracks, index 2 passes, while 3 or the -1 default stops the service.
            int index = intent.getIntExtra(EXTRA_INDEX, -1);
            String source = intent.getStringExtra(EXTRA_SOURCE);
            if (current != null && index >= 0 && index < current.items.size() && source != null) {
                play(source);
                return START_NOT_STICKY;
            }
        }
        release();
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Any previous player is released first, so a new PLAY replaces the track instead of playing
     * over it.
     */
    private void play(String source) {
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> stopSelf());
        // Returning true marks the error as handled, so the completion listener does not also run.
        player.setOnErrorListener((mp, what, extra) -> {
            stopSelf();
            return true;
        });
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.unable_to_play_track, Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
