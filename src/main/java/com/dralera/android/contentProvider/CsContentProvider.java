/*
 * Exposes two SQLite tables, jsonCmdList and prefs, to Android content provider calls addressed by
 * content URIs. Each of query, insert, update and delete matches the URI against the static
 * UriMatcher, picks a table by the match code, and throws IllegalArgumentException for a URI that
 * matches nothing. The helper is obtained in onCreate, which the framework runs before these
 * calls, and each call then fetches a readable or writable database into a shared field.
 * Command-list inserts replace any row with the same gestureCode, and command-list updates insert
 * the values when no row matched.
 */
package com.dralera.android.contentProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dralera.android.db.OmniLauncherDatabase;

public class CsContentProvider extends ContentProvider
{
    /**
     * Singleton helper set in onCreate; every data method dereferences it, so it must be non-null
     * before they run.
     */
    private OmniLauncherDatabase dbHelper;
    /**
     * Reassigned at the start of each data method, so it holds whichever handle the latest call
     * fetched.
     */
    private SQLiteDatabase database;

    public CsContentProvider()
    {}

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        database = dbHelper.getWritableDatabase();
        long rows = 0;
        switch(URI_MATCHER.match(uri))
        {
            case CMDLIST:
                // The caller's selection passes straight through, so a null selection deletes
                // every row in the table; the deleted-row count is returned.
                rows = database.delete("jsonCmdList", selection, selectionArgs);
                break;
            case CMDLIST_ENTRY:
            //TODO: delete a single entry by the URI id.
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return (int )rows;
    }

    @Override
    public String getType(Uri uri)
    {
        //TODO: fill in place holder
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        database = dbHelper.getWritableDatabase();
        Uri returnUri;
        String gesture;

        switch(URI_MATCHER.match(uri))
        {
            case CMDLIST:
                // Replace any existing command bound to the same gesture.
                database.beginTransaction();
                // Deleting rows with this gestureCode before inserting means that inserting
                // gesture "L" twice leaves one row, holding the second values under a new row id.
                gesture = (String )values.get("gestureCode");
                database.delete("jsonCmdList",
                                "gestureCode = ?",
                                new String[]{gesture});
                long id = database.insert("jsonCmdList",
                                          null,
                                          values);
                // Marking success before endTransaction commits the delete and the insert
                // together; without it endTransaction rolls both back.
                database.setTransactionSuccessful();
                database.endTransaction();

                returnUri = ProviderContract.CmdListContract.buildUri(id);
                break;
            case CMDLIST_ENTRY:
                returnUri = null; //TODO fill in place holder.
                break;
            case PREF:
                // With CONFLICT_REPLACE, a row that clashes on a uniqueness constraint is removed
                // and replaced, so storing an existing pref overwrites it instead of failing.
                long prefId = database.insertWithOnConflict("prefs",
                                        null,
                                        values,
                                        SQLiteDatabase.CONFLICT_REPLACE);
                returnUri = ProviderContract.PrefContract.buildUri(prefId);
                break;
            case PREF_ENTRY:
                returnUri = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return returnUri;
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = OmniLauncherDatabase.getInstance(getContext());
        // Returning true tells the framework the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder)
    {
        database = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri))
        {
            case CMDLIST:
                builder.setTables("jsonCmdList");
                if (TextUtils.isEmpty(sortOrder))
                {
                    // With no caller order, rows come back in row-id order.
                    sortOrder = "_id ASC";
                }
                break;
            case PREF:
                builder.setTables("prefs");
                if (TextUtils.isEmpty(sortOrder))
                {
                    sortOrder = "pref ASC";
                }
                break;
            case PREF_ENTRY:
                builder.setTables("prefs");
                // Restrict the query to the pref given as the last path segment.
                selection = TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ";
                // With selection "a=1" and URI .../jsonPref/5 this builds "(a=1) AND pref = 5",
                // and with an empty selection just "pref = 5"; the parentheses keep an OR in the
                // caller's clause from binding to the added condition.
                selection += "pref";
                selection += " = ";
                selection += uri.getLastPathSegment();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // groupBy and having are null, so rows come back ungrouped, filtered only by the
        // selection.
        Cursor cursor = builder.query(database,
                                      projection,
                                      selection,
                                      selectionArgs,
                                      null,
                                      null,
                                      sortOrder);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        database = dbHelper.getWritableDatabase();
        long rows = 0;

        switch (URI_MATCHER.match(uri))
        {
            case CMDLIST:
                // Insert the values when no existing row was updated.
                database.beginTransaction();
                int updatedRows =  database.update("jsonCmdList",
                                                   values,
                                                   selection,
                                                   selectionArgs);

                // This is an upsert: insert only when the selection matched nothing. The method
                // returns the number of rows updated, or 1 for an inserted row and 0 if the insert
                // failed.
                rows = updatedRows;
                if (updatedRows == 0)
                {
                    rows = database.insert("jsonCmdList",
                                           null,
                                           values) == -1 ? 0 : 1;
                }
                // Committing here keeps the update and any fallback insert in one transaction.
                database.setTransactionSuccessful();
                database.endTransaction();
                break;
            case CMDLIST_ENTRY:
                //TODO: finish out the rest of the code here.
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return (int )rows;
    }

    /**
     * Codes returned by URI_MATCHER.match; the switch statements in the data methods branch on
     * them, so each must stay distinct.
     */
    public static final int CMDLIST = 1;
    public static final int CMDLIST_ENTRY = 2;
    public static final int PREF = 3;
    public static final int PREF_ENTRY = 4;

    /**
     * Unregistered URIs yield NO_MATCH, which no case handles, so they reach the default branch
     * and throw.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        URI_MATCHER.addURI(ProviderContract.CONTENT_AUTHORITY,
                           ProviderContract.CmdListContract.FILENAME,
                           CMDLIST);
        // "#" matches only a numeric segment, so .../jsonCmdList/12 gives CMDLIST_ENTRY while
        // .../jsonCmdList/abc matches nothing.
        URI_MATCHER.addURI(ProviderContract.CONTENT_AUTHORITY,
                           ProviderContract.CmdListContract.FILENAME + "/#",
                           CMDLIST_ENTRY);
        // Pref URIs use PrefContract.FILENAME as their path, while the table the queries read is
        // named "prefs".
        URI_MATCHER.addURI(ProviderContract.CONTENT_AUTHORITY,
                ProviderContract.PrefContract.FILENAME,
                PREF);
        URI_MATCHER.addURI(ProviderContract.CONTENT_AUTHORITY,
                ProviderContract.PrefContract.FILENAME + "/#",
                PREF_ENTRY);
    }
}
