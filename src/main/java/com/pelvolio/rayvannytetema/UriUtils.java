package com.pelvolio.rayvannytetema;

import android.net.Uri;

/**
 * What the web screen needs to know of a link.
 */
final class UriUtils {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** A link to a screen of this app. */
    static boolean isInternalUri(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** A file on the device or bundled with the app. */
    static boolean isLocalUri(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /** The link with its scheme in lower case and no surrounding blanks. */
    static Uri normalize(Uri uri) {
        return Uri.parse(uri.toString().trim()).normalizeScheme();
    }

    /** The link as a person reads it, with its escapes decoded. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A bundled page's address without the asset prefix. */
    static String simplify(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }
}
