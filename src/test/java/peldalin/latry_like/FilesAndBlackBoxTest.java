/*
 * Checks file handling: saving to the public Downloads collection, reading and copying content
 * URIs, media scanning, and the black-box log capture switches. Downloads is a ContentProvider
 * registered under the MediaStore authority that keeps rows and files in memory, so the test can
 * read back exactly what the app inserted, deleted and wrote. The black-box test follows the
 * logcat process through enable and disable and reads the QSOLink_Debug preferences.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilesAndBlackBoxTest extends AppTestBase {

    /** MediaStore's Downloads collection as the device's media provider keeps it: rows and their files. */
    public static class Downloads extends ContentProvider {
        /**
         * Backing files keyed by row id, created the first time an id is opened.
         */
        final Map<String, File> files = new LinkedHashMap<>();
        /**
         * Inserted rows keyed by id, in insertion order.
         */
        final Map<String, ContentValues> rows = new LinkedHashMap<>();
        /**
         * Starts at 0 and is pre-incremented, so the first row is "1" and ids are never reused
         * after a delete.
         */
        int lastId;

        @Override public boolean onCreate() { return true; }
        /**
         * Query, type and update are stubbed: no cursor, no type, no rows changed.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String id = String.valueOf(++lastId);
            rows.put(id, values);
            return Uri.withAppendedPath(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes must select by display name; any other selection fails the test from inside
            // the provider call.
            assertEquals(MediaStore.MediaColumns.DISPLAY_NAME + "=?", selection);
            int before = rows.size();
            // Removes every row whose display name equals args[0], and returns how many were
            // removed.
            rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return before - rows.size();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each row id maps to its own cache file, and the mode string is passed through
            // parseMode.
            File f = files.computeIfAbsent(uri.getLastPathSegment(), id -> new File(getContext().getCacheDir(), "download-" + id));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void savesToDownloadsReplacingSameName() throws Exception {
        startApp();
        // Registered under MediaStore.AUTHORITY, so the app's resolver calls for Downloads reach
        // this provider.
        Downloads media = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        MainActivity.saveToPublicDownload("config.json", "{}");
        MainActivity.saveToPublicDownload("config.json", "{\"call\":\"F4ABC\"}");

        // The first save inserts row 1, the second deletes rows named config.json and inserts row
        // 2, so only "2" remains.
        assertEquals("the old file is replaced", List.of("2"), List.copyOf(media.rows.keySet()));
        ContentValues row = media.rows.get("2");
        assertEquals("config.json", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/QSOLink", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("{\"call\":\"F4ABC\"}", new String(Files.readAllBytes(media.files.get("2").toPath())));
    }

    @Test
    public void readsAndCopiesUris() throws Exception {
        startApp();
        Uri uri = Uri.parse("content://picker/avatar");
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("line1\nline2".getBytes()));
        // Each line gets a trailing newline, so "line1\nline2" comes back as "line1\nline2\n"; a
        // missing file gives an empty string.
        assertEquals("line1\nline2\n", MainActivity.readTextFromUri(uri.toString()));
        assertEquals("", MainActivity.readTextFromUri("file:///missing/none.txt"));

        // A new stream is registered for the same URI, since the first one was consumed by the
        // read.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        String path = MainActivity.copyUriToInternal(uri.toString(), "mfj-1278");
        // The name joins the upper-cased prefix, an underscore, the URI's last segment and .jpg:
        // "mfj-1278" and "avatar" give "MFJ-1278_avatar.jpg".
        assertEquals(new File(context.getFilesDir(), "MFJ-1278_avatar.jpg").getAbsolutePath(), path);
        assertEquals(3, Files.readAllBytes(new File(path).toPath()).length);
        // A file URI is returned as its path, with no copy made.
        assertEquals("/sdcard/a.jpg", MainActivity.copyUriToInternal("file:///sdcard/a.jpg", "x"));

        MainActivity.scanFile(path);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }

    @Test
    public void blackBoxCapturesWhileEnabled() throws Exception {
        startApp();
        File log = new File(MainActivity.getQSOLinkDownloadPath(), "blackbox_debug.log");
        MainActivity.setBlackBoxPersistent(true);
        // The process is taken before disabling, because disabling clears the field.
        Process logcat = (Process) field(activity, "logcatProcess");
        assertTrue(await(log::exists));
        assertTrue(logcat.isAlive());
        assertTrue(activity.getSharedPreferences("QSOLink_Debug", Context.MODE_PRIVATE).getBoolean("blackbox_persistent", false));

        MainActivity.setBlackBoxPersistent(false);
        assertNull(field(activity, "logcatProcess"));
        // Disabling must clear the field and end the process within 5 seconds.
        assertTrue(logcat.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
        assertFalse(activity.getSharedPreferences("QSOLink_Debug", Context.MODE_PRIVATE).getBoolean("blackbox_persistent", true));

        // Arming one-shot logging shows a toast and sets blackbox_oneshot.
        MainActivity.setOneShotLogging(true);
        assertEquals("DIAG ARMED: Please restart", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSharedPreferences("QSOLink_Debug", Context.MODE_PRIVATE).getBoolean("blackbox_oneshot", false));
    }
}
