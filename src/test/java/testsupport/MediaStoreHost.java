/*
 * Imitates a content provider that hands out writable files. Each insert records its values and
 * reserves a cache file named after the insert count, and the returned URI carries that file's
 * list index as its id, which openFile turns back into the file. openFile therefore expects a URI
 * that insert returned, while query, delete and update do nothing.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** Host stand-in for the phone's MediaStore provider: each insert gets a file that the app writes. */
public class MediaStoreHost extends ContentProvider {
    public final List<ContentValues> inserted = new ArrayList<>();
    public final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(values);
        // The file is not created here; ParcelFileDescriptor.open creates it later when the mode
        // includes create, as "w" does.
        files.add(new File(getContext().getCacheDir(), "media-" + files.size()));
        // On the second insert, files.size() is 2 after the add, so the URI ends in /1, matching
        // media-1.
        return ContentUris.withAppendedId(uri, files.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id past the end of the list throws IndexOutOfBoundsException, not
        // FileNotFoundException.
        File file = files.get((int) ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
