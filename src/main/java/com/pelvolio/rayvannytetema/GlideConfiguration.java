package com.pelvolio.rayvannytetema;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration for the Glide image loading library.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    /**
     * Glide calls this while building its instance; full 32-bit ARGB_8888 decoding is preferred.
     */
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
