package com.pelvolio.rayvannytetema;

final class Audio485778$18 implements Runnable {

    final Audio485778 this$0;
    final AudioItem val$item;

    Audio485778$18(Audio485778 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
     * are cleared.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio485778.access$5000(this$0);
        Audio485778.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio485778.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
