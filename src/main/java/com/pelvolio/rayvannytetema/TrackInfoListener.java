package com.pelvolio.rayvannytetema;

/**
 * Told, on the main thread, of the track info read for a track; null when it has none.
 */
interface TrackInfoListener {

    void onInfoLoaded(TrackInfo result);
}
