/*
 * Reads the calling activity's own manifest flags through the package manager, giving 0 when that
 * activity's component cannot be found.
 */
package com.pelvolio.rayvannytetema;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The flags the manifest gives an activity.
 */
final class ActivityFlags {

    private ActivityFlags() {
    }

    static int get(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
