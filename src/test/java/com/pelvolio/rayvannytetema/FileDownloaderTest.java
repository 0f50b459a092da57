/*
 * Tests of the FileDownloader service, each sending it intents through Host.start with a source
 * URI in FROM_URI and a target in TO_PATH, plus optional OVERWRITE, UNACCEPTABLE_MIME_TYPES or a
 * CANCEL action. The files come from Host's local HTTP server, and the results are read from the
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED broadcasts that Host records and from the
 * files written.
 */
package com.pelvolio.rayvannytetema;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String BROADCAST = "com.pelvolio.rayvannytetema.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelvolio.rayvannytetema.extra.";

    private final Host host = new Host(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
            BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "CANCELLED");
    /**
     * The buffer holds 3 × 1024 × 1024 = 3145728 bytes, so the download runs through many buffered
     * reads.
     */
    private final byte[] song = new byte[3 * 1024 * 1024];
    private String base;

    @After
    public void tearDown() {
        host.close();
    }

    private Intent download(String path, String toPath) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", toPath);
    }

    private void serve() throws Exception {
        // The buffer is filled with 7 and its last byte set to 9, so the byte comparison checks
        // real content and the final byte, not just zeros.
        Arrays.fill(song, (byte) 7);
        song[song.length - 1] = 9;
        base = host.serve("/music/song.mp3", "audio/mpeg", song,
                "/page.mp3", "text/html", "<html>not a song</html>".getBytes("UTF-8"),
                "/slow.mp3", "audio/mpeg", new byte[100 * 1024]);
    }

    @Test
    public void downloadsToAFileWithProgress() throws Exception {
        serve();
        File file = new File(host.app.getFilesDir(), "song.mp3");
        host.start(download("/music/song.mp3", file.getPath()));

        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        // The DOWNLOADED broadcast reports the absolute path of the file it wrote.
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertNotNull(host.find(BROADCAST + "DOWNLOADING"));
        Intent progress = host.find(BROADCAST + "PROGRESS");
        // The PROGRESS broadcast carries the full size, 3145728, as TOTAL_BYTES.
        assertEquals(song.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void directoryGetsTheNameFromTheUriAndExistingFilesStay() throws Exception {
        serve();
        // When TO_PATH is a directory, the file name is taken from the URI's last segment, giving
        // song.mp3.
        host.start(download("/music/song.mp3", host.app.getFilesDir().getPath()));
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        assertEquals(new File(host.app.getFilesDir(), "song.mp3").getAbsolutePath(),
                downloaded.getStringExtra(EXTRA + "TO_PATH"));

        File kept = new File(host.app.getFilesDir(), "kept.mp3");
        Files.write(kept.toPath(), new byte[]{1, 2, 3});
        host.broadcasts.clear();
        // With OVERWRITE false, DOWNLOADED is still broadcast, but the existing three bytes are
        // left as they are.
        host.start(download("/music/song.mp3", kept.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        host.await(BROADCAST + "DOWNLOADED");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void unacceptableTypeAndMissingPathGiveErrors() throws Exception {
        serve();
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        // page.mp3 is served as text/html, which this request lists as unacceptable.
        host.start(download("/page.mp3", new File(host.app.getFilesDir(), "page.mp3").getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable));
        assertEquals("Unacceptable content-type.", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        host.broadcasts.clear();
        // Without TO_PATH, the error message comes from the error_invalid_parameters string
        // resource.
        host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", base + "/music/song.mp3"));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        serve();
        host.start(download("/slow.mp3", new File(host.app.getFilesDir(), "slow.mp3").getPath()));
        // The cancel is sent only after DOWNLOADING, so it reaches a transfer that is already
        // running.
        host.await(BROADCAST + "DOWNLOADING");
        host.start(new Intent("com.pelvolio.rayvannytetema.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + "/slow.mp3"));
        assertEquals(base + "/slow.mp3", host.await(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        // The test waits for a second CANCELLED broadcast and then checks that no DOWNLOADED
        // broadcast was recorded.
        host.runUntil(() -> host.broadcasts.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count() == 2);
        assertTrue(host.find(BROADCAST + "DOWNLOADED") == null);

        // the cancel request is not handled as a download: the next request's error is the first
        host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", "next"));
        assertEquals("next", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FROM_URI"));
    }
}
