/*
 * Configures Glide through its module hook: decoders prefer full 32-bit ARGB_8888 bitmaps, and
 * registerComponents leaves Glide's default components as they are.
 */
package com.pelvolio.rayvannytetema;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configuration for the Glide image loading library.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
