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
    }
}
