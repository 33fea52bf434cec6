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

        /** Read by index in GestureView: 0 end colour, 1 show corners, 2 start colour. */
        public static final int[] GestureView = R.styleable.GestureView;

        /** Obtained by AppsPagedView, which reads no attribute of its own. */
        public static final int[] AppsCustomizePagedView = R.styleable.AppsCustomizePagedView;
    }
}
