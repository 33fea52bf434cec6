/*
 * Defines the authority and base content URI that the provider matches, with one nested contract
 * per table giving its path segment, its full URI and a helper that appends a row id.
 */
package com.dralera.android.contentProvider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class ProviderContract
{
    public ProviderContract(){}

    public static final String CONTENT_AUTHORITY = ("com.dralera.android.provider");
    public static final Uri CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final class CmdListContract implements BaseColumns
    {
        /**
         * FILENAME is a compile-time constant, so referring to it above its declaration still
         * yields the correct path.
         */
        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI
                                                    .buildUpon()
                                                    .appendPath(CmdListContract.FILENAME)
                                                    .build();

        /**
         * Serves both as the URI path segment and as the table name the provider uses for
         * commands.
         */
        public static final String FILENAME = "jsonCmdList";

        public static Uri buildUri(long id)
        {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class PrefContract implements BaseColumns
    {
        public static final Uri CONTENT_URI = ProviderContract.CONTENT_URI
                .buildUpon()
                .appendPath(PrefContract.FILENAME)
                .build();

        public static final String FILENAME = "jsonPref";
        public static Uri buildUri(long id){ return ContentUris.withAppendedId(CONTENT_URI, id); }
    }
}
