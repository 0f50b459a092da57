package com.pelvolio.rayvannytetema;

/**
 * The attributes that the app's own views read, as res/values/attrs.xml declares them.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class styleable {

        /** 0 aspectMode, 1 heightRatio, 2 ratioTarget, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
