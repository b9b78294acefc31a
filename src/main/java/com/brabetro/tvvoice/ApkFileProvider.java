package com.brabetro.tvvoice;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Exposes only the cached self-update APK, read-only.
 */
public final class ApkFileProvider extends ContentProvider {
    /**
     * Only a file named tvvoice-update.apk in the cache directory will later resolve; a URI built
     * for any other name is rejected by openFile and query.
     */
    public static Uri uriFor(File apk) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.brabetro.tvvoice.fileprovider")
                .appendPath("apk")
                .appendPath(apk.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // looked up.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(
                resolve(uri),
                ParcelFileDescriptor.MODE_READ_ONLY
        );
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = resolve(uri);
        } catch (FileNotFoundException exc) {
            return null;
        }
        // A null projection defaults to display name and size; any other requested column gets
        // null in the single row.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        if (uri == null || !"com.brabetro.tvvoice.fileprovider".equals(uri.getAuthority())) {
            throw new FileNotFoundException("authority");
        }
        List<String> segments = uri.getPathSegments();
        // Exactly two segments are accepted, for example /apk/tvvoice-update.apk; /apk alone or
        // /apk/a/b throws.
        if (segments.size() != 2 || !"apk".equals(segments.get(0))) {
            throw new FileNotFoundException("path");
        }
        File root = getContext().getCacheDir();
        if (root == null) root = getContext().getCacheDir();
        try {
            // Canonicalizing resolves .. and symbolic links, so a segment such as ../x yields a
            // parent other than the cache directory and is rejected.
            File requested = new File(root, segments.get(1)).getCanonicalFile();
            File cacheDirectory = root.getCanonicalFile();
            if (!requested.getName().equals("tvvoice-update.apk")
                    || !requested.getParentFile().equals(cacheDirectory)
                    || !requested.isFile()) {
                throw new FileNotFoundException("outside cache");
            }
            return requested;
        } catch (IOException exc) {
            // Canonicalization failures surface as FileNotFoundException, which query turns into a
            // null cursor.
            throw new FileNotFoundException(exc.getMessage());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
