/*
 * Reports a failed track-info lookup: removes the screen's dialog 3, as the success path does,
 * then shows a long toast.
 */
package com.pelvolio.rayvannytetema;

import android.widget.Toast;

final class Audio485778_TrackInfoFailed implements Runnable {

    final Audio485778 activity;

    Audio485778_TrackInfoFailed(Audio485778 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
