package com.pelvolio.rayvannytetema;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Finds what to play for a track: its downloaded copy, the track itself, or for a .pls or .m3u
 * playlist file the first stream the file names, fetched off the main thread.
 */
final class ItemResolver {

    interface Callback {
        /** Called on the main thread; null when the track cannot be played. */
        void onItemResolved(ResolvedItem result);

        /** Called on the main thread before a failed result, with the body that was fetched. */
        void onStatusChanged(String playlistHtml, int status);
    }

    /** The playlist file was served as a web page. */
    static final int STATUS_HTML_CONTENT_TYPE = -1;
    /** The playlist file could not be fetched, or names no stream. */
    static final int STATUS_NOT_RESOLVED = -2;
    /** The playlist file's body is a web page, though served as another type. */
    static final int STATUS_HTML_BODY = -3;

    private static final int MAX_PLAYLIST_BYTES = 64 * 1024;

    private ItemResolver() {
    }

    static void resolve(AudioItem item, AudioCacheService cache, Callback callback) {
        if (!item.isPlaylistFile()) {
            callback.onItemResolved(new ResolvedItem(trackSource(item, cache)));
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String body = null;
            int status = STATUS_NOT_RESOLVED;
            String stream = null;
            try {
                HttpURLConnection connection = HttpUtils.openConnection(item.file, null, null, 30000, 60000);
                try {
                    boolean html = HttpUtils.matchesContentType(connection, Collections.singleton("text/html"));
                    body = readBody(connection.getInputStream());
                    if (html) {
                        status = STATUS_HTML_CONTENT_TYPE;
                    } else if (body.trim().startsWith("<")) {
                        status = STATUS_HTML_BODY;
                    } else {
                        stream = firstStream(body);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            final String result = stream;
            final String failedBody = body;
            final int failedStatus = status;
            main.post(() -> {
                if (result != null) {
                    callback.onItemResolved(new ResolvedItem(result));
                } else {
                    callback.onStatusChanged(failedBody, failedStatus);
                    callback.onItemResolved(null);
                }
            });
        }).start();
    }

    /** The track's downloaded copy where there is one, else the track itself. */
    static String trackSource(AudioItem item, AudioCacheService cache) {
        if (cache != null && cache.hasFile(item.file) && new File(cache.getFilePath(item.file)).exists()) {
            return cache.getFilePath(item.file);
        }
        return item.file;
    }

    private static String readBody(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; out.size() < MAX_PLAYLIST_BYTES && (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * The first FileN= entry of a .pls file, or the first line of an .m3u file that is not a
     * comment; null when there is none.
     */
    private static String firstStream(String body) {
        boolean pls = body.toLowerCase().contains("[playlist]");
        for (String line : body.split("\\r?\\n")) {
            line = line.trim();
            if (pls ? line.matches("(?i)file\\d+=.+") : line.length() > 0 && !line.startsWith("#")) {
                return pls ? line.substring(line.indexOf('=') + 1).trim() : line;
            }
        }
        return null;
    }
}
