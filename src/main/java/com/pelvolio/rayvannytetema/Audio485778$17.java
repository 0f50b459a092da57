package com.pelvolio.rayvannytetema;

final class Audio485778$17 implements TrackInfoListener {

    final Audio485778 this$0;
    final AudioItem val$item;

    Audio485778$17(Audio485778 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    /**
     * Closes dialog 3, fills the track-info fields, then opens dialog 2 with them.
     */
    @Override
    public final void onInfoLoaded(TrackInfo result) {
        this$0.removeDialog(3);
        Audio485778.access$5000(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (result != null) {
            this$0.trackInfoArtist = result.artist;
            this$0.trackInfoAlbum = result.album;
            this$0.trackInfoYear = result.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio485778.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio485778.access$5300(this$0);
        this$0.showDialog(2);
    }
}
