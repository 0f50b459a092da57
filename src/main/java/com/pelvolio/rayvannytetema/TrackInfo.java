package com.pelvolio.rayvannytetema;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
final class TrackInfo {

    String artist = "";
    String album = "";
    String year = "";

    /**
     * Reads the tags of a file or an HTTP source; null when it has none. A source that cannot
     * be read throws a RuntimeException.
     */
    static TrackInfo read(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http:") || source.startsWith("https:")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.year = year != null ? year : "";
            return info;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing was held open
            }
        }
    }
}
