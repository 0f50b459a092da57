/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, only a plain label in
 * the ad area, so that the screens' own code runs.
 */
package com.pelvolio.rayvannytetema;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdManager {

    private AdManager() {
    }

    static void loadAds(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
        if (adLayout == null) {
            return;
        }
        adLayout.removeAllViews();
        TextView label = new TextView(activity);
        label.setText("Ad area (" + placement.name().toLowerCase() + ")");
        adLayout.addView(label);
    }
}
