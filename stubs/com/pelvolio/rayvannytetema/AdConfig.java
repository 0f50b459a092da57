/*
 * Stand-in for the ad service's configuration, which is not rebuilt here: only the placements
 * that the screens name.
 */
package com.pelvolio.rayvannytetema;

final class AdConfig {

    private AdConfig() {
    }

    enum Placement {
        CONTENT
    }
}
