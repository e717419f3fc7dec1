/*
 * Exposes the AspectRatioImageView styleable attribute array through a nested holder class.
 */
package com.mivorio.dev653890.app649692;

final class StyleableResources {

    static final class Attrs {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
