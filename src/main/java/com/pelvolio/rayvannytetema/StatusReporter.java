package com.pelvolio.rayvannytetema;

/**
 * Takes the cache state of tracks, by their source URI.
 */
interface StatusReporter {

    void setStatus(String from, CacheItem.Status status);

    void setDownloaded(String from, boolean downloaded);

    void setProgress(String from, int progress);
}
