package com.pelvolio.rayvannytetema;

import android.net.Uri;

/**
 * Rewrites a link into the form the app that opens it accepts: apps match the scheme of an
 * intent's data exactly, in lower case.
 */
final class UriRewriter {

    private UriRewriter() {
    }

    /**
     * The int is the caller's code for the link; the rewrite does not depend on it.
     */
    static Uri rewrite(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    static Uri toExternal(Uri uri) {
        return uri.normalizeScheme();
    }
}
