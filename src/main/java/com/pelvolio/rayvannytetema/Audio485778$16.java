package com.pelvolio.rayvannytetema;

final class Audio485778$16
        implements ItemResolver.Callback {

    final Audio485778 this$0;
    final AudioItem val$item;

    Audio485778$16(Audio485778 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    /**
     * Passes the result on together with the item captured when this callback was created.
     */
    @Override
    public final void onItemResolved(ResolvedItem result) {
        Audio485778.access$3100(this$0, val$item, result);
    }

    /**
     * Only statuses -3 and -1 keep the playlist HTML in lastBadHtml; every other status is
     * ignored.
     */
    @Override
    public final void onStatusChanged(String playlistHtml, int status) {
        switch (status) {
            case -3:
                this$0.lastBadHtml = playlistHtml;
                return;

            case -1:
                this$0.lastBadHtml = playlistHtml;

        }
    }
}
