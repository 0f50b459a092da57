package com.pelvolio.rayvannytetema;

import android.widget.Toast;

final class Audio485778$19 implements Runnable {

    final Audio485778 this$0;

    Audio485778$19(Audio485778 audio485778) {
        this$0 = audio485778;
    }

    /**
     * Closes dialog 3 and shows a long toast saying track info could not be loaded.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
