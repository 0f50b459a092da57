/*
 * Exercises AudioCacheService against files served over HTTP by the test host, counting the cache
 * broadcasts the host is given. One case follows tracks through download, save, skipped and
 * repeated saves, reload in a new service and delete. One switches caches while a download runs,
 * and one merges another cache file in through AudioCacheLoader. bind returns the service through
 * its LocalBinder, and tearDown closes the host after every case.
 */
package com.pelvolio.rayvannytetema;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache's action and broadcast names; EXTRA prefixes the intent extras.
     */
    private static final String CACHE = "com.pelvolio.rayvannytetema.AudioCache.";
    private static final String EXTRA = "com.pelvolio.rayvannytetema.extra.";

    private final Host host = new Host(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.ERROR", "com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.SAVED");
    private String base;

    @After
    public void tearDown() {
        host.close();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        AudioCacheService service = host.service(AudioCacheService.class);
        return ((LocalBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    /**
     * An intent for the named cache action, aimed explicitly at AudioCacheService.
     */
    private Intent action(String name) {
        return new Intent(CACHE + "action." + name, null, host.app, AudioCacheService.class);
    }

    private void download(String url) {
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    }

    private long count(String action) {
        return host.broadcasts.stream().filter(i -> action.equals(i.getAction())).count();
    }

    private AudioCacheMap readFile(String name) throws Exception {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(host.app.openFileInput(name)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadsAreCachedSavedLoadedBackAndDeleted() throws Exception {
        base = host.serve("/a.mp3", "audio/mpeg", new byte[3000], "/b.mp3", "audio/mpeg", new byte[5000]);
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        AudioCacheService service = bind();
        service.switchCache("tracks.cache", false);
        // The ERROR broadcast that follows this first switch is awaited before any download
        // starts.
        host.await(CACHE + "broadcast.ERROR");
        // A download with an empty URI starts no service.
        download("");
        assertNull(shadowOf(host.app).peekNextStartedService());
        download(a);
        download(b);
        // Two downloads give two DOWNLOADING and two DOWNLOADED broadcasts, and b's copy keeps all
        // 5000 bytes.
        host.runUntil(() -> count(CACHE + "broadcast.DOWNLOADED") == 2);
        assertEquals(2, count(CACHE + "broadcast.DOWNLOADING"));
        assertTrue(service.hasFile(a) && service.hasFile(b));
        assertEquals(5000, new File(service.getFilePath(b)).length());
        // The cache is saved after the downloads, and the file read back marks a as downloaded.
        assertEquals("tracks.cache", host.await(CACHE + "broadcast.SAVED").getStringExtra(AudioCacheService.FILENAME_EXTRA));
        assertTrue(readFile("tracks.cache").isDownloaded(a));

        // Nothing changed since that save, so a save only if changed starts no service.
        host.start(action("SAVE_CACHE").putExtra(AudioCacheService.SAVE_ONLY_IF_CHANGED_EXTRA, true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        // a change made while a save runs is still unsaved when that save ends
        host.start(action("SAVE_CACHE"));
        // The pause lets that save begin before setStatus changes a.
        Thread.sleep(5);
        service.setStatus(a, CacheItem.Status.READY);
        host.runUntil(() -> count(CACHE + "broadcast.SAVED") == 2);
        host.start(action("SAVE_CACHE").putExtra(AudioCacheService.SAVE_ONLY_IF_CHANGED_EXTRA, true));
        // The change is still counted as unsaved, so this save does start a service.
        assertNotNull(shadowOf(host.app).peekNextStartedService());
        host.runUntil(() -> count(CACHE + "broadcast.SAVED") == 3);

        // After the old service is destroyed and tracks.cache is registered with null, a new
        // service reads the file back with both tracks.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("tracks.cache", null);
        service = bind();
        service.switchCache("tracks.cache", false);
        assertEquals("tracks.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(AudioCacheService.FILENAME_EXTRA));
        assertTrue(service.hasFile(a) && service.hasFile(b));

        String path = service.getFilePath(a);
        // Deleting a broadcasts its URI and removes both the file on disk and the entry.
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", a));
        assertEquals(a, host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(a));
    }

    @Test
    public void downloadForACacheSwitchedAwayFromIsWrittenToItsOwnFile() throws Exception {
        base = host.serve("/a.mp3", "audio/mpeg", new byte[3000]);
        String a = base + "/a.mp3";
        AudioCacheService service = bind();
        service.switchCache("first.cache", false);
        // The download is requested while first.cache is current. Switching away before it ends
        // still records it in first.cache through the updater's save, not in second.cache.
        assertTrue(service.requestDownload(a));
        service.switchCache("second.cache", false);
        host.await(CACHE + "broadcast.DOWNLOADED");
        assertNotNull(host.find("com.pelvolio.rayvannytetema.AudioCacheUpdater.broadcast.SAVED"));
        assertTrue(readFile("first.cache").isDownloaded(a));
        assertFalse(service.hasFile(a));
    }

    @Test
    public void anotherCacheFileIsMergedInAndDeleted() throws Exception {
        // old.cache holds one downloaded track, at /old.mp3.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://tracks/old.mp3", "/old.mp3");
        old.setDownloaded("http://tracks/old.mp3", true);
        AudioCacheSaver.write(host.app, "old.cache", old);
        AudioCacheService service = bind();
        service.switchCache("tracks.cache", false);

        // Merge-and-delete adds old.cache's entries to the current cache and then removes the
        // file, so isNotFound reports it missing.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.FILENAME_EXTRA, "old.cache")
                .putExtra(AudioCacheService.MERGE_AND_DELETE_EXTRA, true));
        assertEquals("old.cache", host.await(CACHE + "broadcast.LOADED").getStringExtra(AudioCacheService.FILENAME_EXTRA));
        assertTrue(service.hasFile("http://tracks/old.mp3"));
        // The file may still exist when LOADED arrives, so the test waits until it is gone.
        host.runUntil(() -> !host.app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old.cache"));
    }
}
