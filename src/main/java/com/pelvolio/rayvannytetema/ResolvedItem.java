package com.pelvolio.rayvannytetema;

/**
 * What a track resolves to: the source to play, a downloaded copy where there is one.
 */
final class ResolvedItem {

    final String source;

    ResolvedItem(String source) {
        this.source = source;
    }
}
