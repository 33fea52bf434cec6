package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders (Play services analytics is not served here):
 * only the exception hit the app builds.
 */
public class HitBuilders {

    public static class ExceptionBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder set(String paramName, String paramValue) {
            params.put(paramName, paramValue);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
