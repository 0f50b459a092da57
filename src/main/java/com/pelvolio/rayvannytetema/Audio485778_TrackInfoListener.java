/*
 * Takes the tags read for one track of an Audio485778 screen, fills the screen's track-info fields
 * from them and from the track, then replaces dialog 3 with dialog 2.
 */
package com.pelvolio.rayvannytetema;

final class Audio485778_TrackInfoListener implements TrackInfoListener {

    final Audio485778 activity;
    final AudioItem item;

    Audio485778_TrackInfoListener(Audio485778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo result) {
        activity.removeDialog(3);
        Audio485778.clearTrackInfoReader(activity);
        activity.trackInfoTitle = item.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio485778.updateTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audio485778.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
