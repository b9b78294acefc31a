/*
 * Checks that the provider serves only the downloaded update APK in the cache dir, and only for
 * reading, through query and openFileDescriptor. It must refuse other files, path escapes, extra
 * path segments and every insert or delete.
 */
package com.brabetro.tvvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkFileProviderTest {
    @Test
    public void servesOnlyTheCachedUpdateReadOnly() throws Exception {
        File apk = new File(Host.app().getCacheDir(), "tvvoice-update.apk");
        // 3000 zero bytes; only the size is checked.
        Files.write(apk.toPath(), new byte[3000]);
        ContentResolver resolver = Host.app().getContentResolver();
        Uri uri = ApkFileProvider.uriFor(apk);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The query reports the file's name and its byte size as OpenableColumns.
            assertEquals("tvvoice-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3000, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r")) {
            assertEquals(3000, file.getStatSize());
        }
        // Any mode other than read-only is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));

        File other = new File(Host.app().getCacheDir(), "other.apk");
        Files.write(other.toPath(), new byte[10]);
        // Same name as the served file but in the files dir, the target of the path escape below.
        File outside = new File(Host.app().getFilesDir(), "tvvoice-update.apk");
        Files.write(outside.toPath(), new byte[10]);
        // Three URIs to refuse: another name in the cache dir, a path that climbs out of the cache
        // into the files dir, and the valid URI with one more segment appended.
        for (Uri refused : new Uri[]{ApkFileProvider.uriFor(other),
                uri.buildUpon().path("apk").appendPath("../" + outside.getParentFile().getName() + "/tvvoice-update.apk").build(),
                uri.buildUpon().appendPath("extra").build()}) {
            assertNull(resolver.query(refused, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(refused, "r"));
        }
        // Insert and delete throw instead of changing anything.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }
}
