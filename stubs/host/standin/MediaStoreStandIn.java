package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the Android host's media store (MediaProvider, authority "media"), which
 * Robolectric does not have. It lists the JPEG files under one folder in an SQLite table with the
 * columns the app reads (_id, _data, orientation, datetaken), answers the app's own selections,
 * sort orders and deletes with the SQL it is given, and serves each image's file, which is what
 * MediaStore.Images.Thumbnails.getThumbnail decodes.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static File root;
    private SQLiteDatabase db;

    /** Lists the JPEGs under the folder and puts this provider in place of Robolectric's. */
    public static void install(File folder) {
        root = folder;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        // The table is built once, when the provider is created, so files added later never
        // appear. The real media store picks up new images.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, orientation INTEGER, datetaken INTEGER)");
        if (root != null) {
            scan(root);
        }
        return true;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (f.isDirectory()) {
                scan(f);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                ContentValues row = new ContentValues();
                row.put("_data", f.getAbsolutePath());
                row.put("orientation", orientationOf(f));
                row.put("datetaken", f.lastModified());
                db.insert("images", null, row);
            }
        }
    }

    /** The EXIF orientation in degrees, as the media store keeps it. */
    private static int orientationOf(File f) {
        try {
            switch (new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The row id of content://media/external/images/media/<id>, or -1 for the whole table. */
    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? ContentUris.parseId(uri) : -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long id = idOf(uri);
        if (id >= 0) {
            // For a row URI the caller's selection and sort order are dropped. MediaProvider would
            // also apply the selection alongside the id.
            return db.query("images", projection, "_id = ?", new String[] {Long.toString(id)}, null, null, null);
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = idOf(uri);
        if (id >= 0) {
            // Only the row is removed and the file stays on disk, whereas MediaProvider also
            // deletes an image's file.
            return db.delete("images", "_id = ?", new String[] {Long.toString(id)});
        }
        return db.delete("images", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return idOf(uri) >= 0 ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode is ignored and the file always opens read-only, while MediaProvider honours
            // write modes.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts always fail here, whereas MediaProvider accepts new image rows.
        throw new UnsupportedOperationException("the app adds no images");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app changes no rows");
    }
}
