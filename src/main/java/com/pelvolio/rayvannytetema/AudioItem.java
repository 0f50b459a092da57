package com.pelvolio.rayvannytetema;

/**
 * One track of a playlist.
 */
final class AudioItem {

    /** The track type of a .pls or .m3u file whose first stream is played. */
    static final String TYPE_PLAYLIST = "playlist";

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    boolean isPlaylistFile() {
        return TYPE_PLAYLIST.equals(trackType);
    }
}
