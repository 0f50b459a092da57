package com.pelvolio.rayvannytetema;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads.
 */
final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Opens a connection that follows redirects; null headers are not sent.
     */
    static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's Content-Type, without its parameters, is one of the types.
     */
    static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, telling the listener of progress after each chunk and
     * at the end. When the listener asks to stop, the partial file is deleted.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[8192];
            long done = 0;
            long nextReport = listener.getChunkSize();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        nextReport = done + listener.getChunkSize();
                        if (listener.onProgress(done)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            }
            if (stopped || listener.onProgress(done)) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    interface ProgressListener {

        /** Bytes between two progress reports. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressTotalBytes);
    }
}
