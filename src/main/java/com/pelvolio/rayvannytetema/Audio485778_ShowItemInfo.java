/*
 * Runs on the UI thread for a playlist-file entry, which has no tags to read. It closes the
 * loading dialog and then shows the entry's own title and description as its track info.
 */
package com.pelvolio.rayvannytetema;

final class Audio485778_ShowItemInfo implements Runnable {

    final Audio485778 activity;
    final AudioItem item;

    Audio485778_ShowItemInfo(Audio485778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
     * are cleared.
     */
    @Override
    public final void run() {
        // Dialog 2 is removed before showDialog, and its text is updated before it, so that it is
        // rebuilt with this entry's text.
        activity.removeDialog(3);
        Audio485778.clearTrackInfoReader(activity);
        Audio485778.removeTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio485778.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
