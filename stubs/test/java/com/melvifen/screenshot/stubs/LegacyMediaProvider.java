/*
 * Stand-in for the device's gallery (MediaStore, authority "media") as an app that targets API 28
 * sees it: rows keep the "_data" file path that the app inserts. Robolectric's own FakeMediaProvider
 * follows scoped storage and refuses "_data". Install it with install() before the app runs.
 */
package com.melvifen.screenshot.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * Unlike MediaStore, only the columns created here exist, the uri is ignored apart from its id on
 * delete, so an item or other-volume uri queries every row, and getType gives null.
 */
public class LegacyMediaProvider extends ContentProvider {
    private static final String IMAGES = "images";
    private SQLiteDatabase database;

    public static void install() {
        Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE " + IMAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " description TEXT, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT, _data TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert(IMAGES, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query(IMAGES, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /* The app deletes one row by its uri, which ends in the row id. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(IMAGES, "_id = ?", new String[] {String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(IMAGES, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
