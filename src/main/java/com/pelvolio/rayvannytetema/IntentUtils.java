package com.pelvolio.rayvannytetema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Intents for the links the app opens.
 */
final class IntentUtils {

    static final String EXTRA_NAVIGATION_PAGE = "com.pelvolio.rayvannytetema.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * An sms or smsto link sends a message to its number; any other scheme is viewed.
     */
    static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen of this app that an internal link names, as andromo://Screen/page: the
     * host is the screen's class and the path, if any, the page it opens. Returns false when the
     * link names no screen of this app.
     */
    static boolean openInternalUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Opens the URL in another app; throws ActivityNotFoundException when none can.
     */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
