package com.garvano.ramadan;

/**
 * Hands the styleables of res/values/attrs.xml to the views that read them by index.
 */
final class ViewAttrs {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
