package com.dralera.android;

/**
 * Attribute sets that custom views read by index with obtainStyledAttributes.
 */
public final class ResourceStyles {

    private ResourceStyles() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** Read by index in TouchSimView: 0 background, 1 elevation, 2 pressedTranslationZ, 3 size. */
        public static final int[] TouchSimView = R.styleable.TouchSimView;
    }
}
