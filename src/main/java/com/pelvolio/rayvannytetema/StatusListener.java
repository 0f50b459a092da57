package com.pelvolio.rayvannytetema;

/**
 * Told of each status set on a track of an audio cache.
 */
interface StatusListener {

    void onStatusChanged(String from, CacheItem.Status status);
}
