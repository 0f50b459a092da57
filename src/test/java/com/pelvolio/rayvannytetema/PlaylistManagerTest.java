/*
 * Tests of the Audio485778_PlaylistManager service, driven with intents through Host.start and
 * checked through its broadcasts, its static current playlist and the status it keeps in shared
 * preferences. expandAndSave sets a current playlist, asks the manager to fill it from the four
 * resource arrays and save it to a file; newLoadIntent reads such a file back into the current
 * playlist. The static current playlist is shared with AudioService and outlives each test, so
 * tests set it or clear it before they rely on it.
 */
package com.pelvolio.rayvannytetema;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String BROADCAST = Audio485778_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Only these five actions are recorded, including PLAYLIST_NOT_LOADED, which the load tests
     * await.
     */
    private final Host host = new Host(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action) {
        // Each intent names the manager's class, so Host.start can route it to that one instance.
        return new Intent(action, null, host.app, Audio485778_PlaylistManager.class);
    }

    private Intent expandAndSave(String filename) {
        // The manager expands the playlist already set as current, with id "songs" and title
        // "Tetema", into items built from files, titles, descriptions and track types, then saves
        // it to the given file.
        Playlist playlist = new Playlist("songs", "Songs");
        playlist.title = "Tetema";
        Audio485778_PlaylistManager.setCurrentPlaylist(playlist);
        return intent(Audio485778_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio485778_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio485778_files)
                .putExtra(Audio485778_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio485778_titles)
                .putExtra(Audio485778_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio485778_descriptions)
                .putExtra(Audio485778_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio485778_track_types)
                .putExtra(Audio485778_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audio485778_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            // All four fields are joined with "|" for each item, so comparing two lists checks
            // every field and the item order.
            titles.add(item.title + "|" + item.description + "|" + item.file + "|" + item.trackType);
        }
        return titles;
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(Audio485778_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        host.start(expandAndSave("songs.playlist"));
        assertEquals("songs", host.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(Audio485778_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = Audio485778_PlaylistManager.getCurrentPlaylist();
        String[] files = host.app.getResources().getStringArray(R.array.Audio485778_files);
        String[] names = host.app.getResources().getStringArray(R.array.Audio485778_titles);
        assertEquals(files.length, expanded.items.size());
        assertEquals(files[1], expanded.items.get(1).file);
        assertEquals(names[1], expanded.items.get(1).title);
        host.await(BROADCAST + "PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath("songs.playlist").exists());
        // the playback service has the expanded playlist: it plays its last track
        host.start(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_INDEX, files.length - 1)
                .putExtra(AudioService.EXTRA_SOURCE, files[files.length - 1]));
        assertNotNull(host.service(AudioService.class).player);

        // Clearing the current playlist makes the load depend on the file alone, and the title
        // "Tetema" coming back shows the title is saved too.
        Audio485778_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audio485778_PlaylistManager.newLoadIntent(host.app, "songs.playlist"));
        assertEquals("songs", host.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(Audio485778_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = Audio485778_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tetema", loaded.title);
        assertEquals(titles(expanded), titles(loaded));
        assertEquals(PlaylistStatus.FRESH, Audio485778_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() throws Exception {
        host.start(expandAndSave("songs.playlist"));
        host.await(BROADCAST + "PLAYLIST_SAVED");
        // The 20 ms pause makes the saved file older than the 5 ms max age, so the load is refused
        // as STALE.
        Thread.sleep(20);
        host.start(Audio485778_PlaylistManager.newLoadIntent(host.app, "songs.playlist")
                .putExtra(Audio485778_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 5L));
        assertEquals("STALE", status(host.await(BROADCAST + "PLAYLIST_NOT_LOADED")));

        host.broadcasts.clear();
        host.start(Audio485778_PlaylistManager.newLoadIntent(host.app, "missing.playlist"));
        assertEquals("NOT_FOUND", status(host.await(BROADCAST + "PLAYLIST_NOT_LOADED")));

        // An empty file name is reported on the ERROR broadcast as ERROR_LOADING, not as
        // NOT_FOUND.
        host.start(Audio485778_PlaylistManager.newLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", status(host.await(BROADCAST + "ERROR")));
    }

    @Test
    public void savingWithoutAPlaylistFailsAndStatusIsStored() {
        Audio485778_PlaylistManager.setCurrentPlaylist(null);
        host.start(intent(Audio485778_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio485778_PlaylistManager.EXTRA_FILENAME, "songs.playlist"));
        assertEquals("ERROR_SAVING", status(host.await(BROADCAST + "ERROR")));
        // The failed status is kept in shared preferences, and isSaving is false afterwards.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio485778_PlaylistManager.readStatus(host.app));
        assertFalse(Audio485778_PlaylistManager.isSaving(host.app));

        // This writes STATUS straight into the manager's preferences file, and with EXPANDING
        // stored, isLoading, isExpanding and isSaving all return true.
        host.app.getSharedPreferences("com.pelvolio.rayvannytetema.Audio485778.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio485778_PlaylistManager.isLoading(host.app));
        assertTrue(Audio485778_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio485778_PlaylistManager.isSaving(host.app));
    }

    @Test
    public void cancelledManagerLoadsNothing() {
        host.start(expandAndSave("songs.playlist"));
        host.await(BROADCAST + "PLAYLIST_SAVED");
        // After ACTION_CANCEL, the next load reports CANCELLED_LOADING instead of loading the
        // saved file.
        host.start(intent(Audio485778_PlaylistManager.ACTION_CANCEL));
        host.start(Audio485778_PlaylistManager.newLoadIntent(host.app, "songs.playlist"));
        assertEquals("CANCELLED_LOADING", status(host.await(BROADCAST + "ERROR")));
    }
}
