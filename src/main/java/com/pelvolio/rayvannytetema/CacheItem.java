package com.pelvolio.rayvannytetema;

/**
 * What the audio cache knows of one track: where its download is kept and how far it has got.
 */
final class CacheItem {

    enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
