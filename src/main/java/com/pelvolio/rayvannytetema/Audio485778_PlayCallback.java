/*
 * Receives ItemResolver's answer for one track of an Audio485778 screen on the main thread and
 * passes it, with the screen and track, to Audio485778.playResolvedItem.
 */
package com.pelvolio.rayvannytetema;

final class Audio485778_PlayCallback
        implements ItemResolver.Callback {

    final Audio485778 activity;
    final AudioItem item;

    Audio485778_PlayCallback(Audio485778 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResolved(ResolvedItem result) {
        // On failure ItemResolver calls onStatusChanged first, so lastBadHtml is already set when
        // result arrives here as null.
        Audio485778.playResolvedItem(activity, item, result);
    }

    /**
     * Only STATUS_HTML_BODY and STATUS_HTML_CONTENT_TYPE keep the playlist HTML in lastBadHtml;
     * every other status is ignored.
     */
    @Override
    public final void onStatusChanged(String playlistHtml, int status) {
        switch (status) {
            case ItemResolver.STATUS_HTML_BODY:
                activity.lastBadHtml = playlistHtml;
                return;

            case ItemResolver.STATUS_HTML_CONTENT_TYPE:
                activity.lastBadHtml = playlistHtml;

        }
    }
}
