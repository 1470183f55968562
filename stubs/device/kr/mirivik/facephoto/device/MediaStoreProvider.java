/*
 * Stand-in for the device's MediaStore (authority "media"), which Robolectric lacks. It serves
 * content://media/external/images/media and its rows from an in-memory SQLite table whose columns
 * carry MediaStore's names, and keeps each row's file in the app's cache folder. The bucket is the
 * last folder of RELATIVE_PATH. It belongs to the device, so the app's manifest does not declare
 * it: the start and the tests register it with Robolectric.setupContentProvider(cls, "media").
 */
package kr.mirivik.facephoto.device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;
    private File dir;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Media.DISPLAY_NAME + " TEXT, " + Media.MIME_TYPE + " TEXT, " + Media.RELATIVE_PATH + " TEXT, "
                + Media.BUCKET_DISPLAY_NAME + " TEXT, " + Media.DATE_TAKEN + " INTEGER, "
                + Media.DATE_ADDED + " INTEGER, " + Media.IS_PENDING + " INTEGER DEFAULT 0)");
        dir = new File(getContext().getCacheDir(), "media");
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Adds one photo as a camera would: a row, added when taken, then its bytes through the resolver. */
    public static Uri add(ContentResolver resolver, String name, String album, long taken, byte[] data)
            throws IOException {
        ContentValues v = new ContentValues();
        v.put(Media.DISPLAY_NAME, name);
        v.put(Media.MIME_TYPE, name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        v.put(Media.RELATIVE_PATH, "Pictures/" + album + "/");
        if (taken > 0) {
            v.put(Media.DATE_TAKEN, taken);
            v.put(Media.DATE_ADDED, taken / 1000);
        }
        Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = resolver.openOutputStream(uri)) { out.write(data); }
        return uri;
    }

    /** A row URI narrows the selection to its _id, as a parameter. */
    private static String where(Uri uri, String selection) {
        return isRow(uri) ? DatabaseUtils.concatenateWhere(Media._ID + "=?", selection) : selection;
    }

    private static String[] args(Uri uri, String[] args) {
        if (!isRow(uri)) return args;
        String[] id = {uri.getLastPathSegment()};
        return args == null ? id : DatabaseUtils.appendSelectionArgs(id, args);
    }

    private static boolean isRow(Uri uri) {
        return !uri.getPathSegments().isEmpty() && uri.getLastPathSegment().matches("[0-9]+");
    }

    private File file(long id) { return new File(dir, String.valueOf(id)); }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("images", projection, where(uri, selection), args(uri, args), null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String path = v.getAsString(Media.RELATIVE_PATH);
        if (path != null) {
            String[] folders = path.split("/");
            v.put(Media.BUCKET_DISPLAY_NAME, folders[folders.length - 1]);
        }
        if (!v.containsKey(Media.DATE_ADDED)) v.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = db.insert("images", null, v);
        return id < 0 ? null : ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, where(uri, selection), args(uri, args));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        try (Cursor c = query(uri, new String[] {Media._ID}, selection, args, null)) {
            while (c.moveToNext()) file(c.getLong(0)).delete();
        }
        return db.delete("images", where(uri, selection), args(uri, args));
    }

    @Override public String getType(Uri uri) {
        if (!isRow(uri)) return "vnd.android.cursor.dir/image";
        try (Cursor c = query(uri, new String[] {Media.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isRow(uri) || getType(uri) == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }
}
