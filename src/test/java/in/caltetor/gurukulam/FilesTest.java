/*
 * Checks the bridge's file operations inside the app's private files directory: write, append,
 * read, size, exist and delete, directory creation, listing and recursive deletion, and the file
 * the camera writes to. Listings, write completion and I/O errors reach the page as "javascript:"
 * callbacks, which are read with pageCall. Paths that resolve outside the files directory are
 * refused.
 */
package in.caltetor.gurukulam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FilesTest extends RunningApp {
    @Test
    public void privateFiles() {
        assertTrue(bridge.fileWrite("notes.txt", "Om\n"));
        bridge.fileAppend("notes.txt", "Shanti");
        // Completion of the append is reported by this page callback rather than by a return
        // value.
        assertEquals("javascript:dev.io.callback._fileWriteDoneCallback()", pageCall());
        assertEquals("Om\nShanti", bridge.fileRead("notes.txt"));
        assertTrue(bridge.fileExist("notes.txt"));
        // "Om\n" is 3 bytes and "Shanti" is 6, so the size is 9.
        assertEquals(9, bridge.getFileSize("notes.txt"));
        assertTrue(bridge.fileDelete("notes.txt"));
        assertFalse(bridge.fileExist("notes.txt"));

        assertNull(bridge.fileRead("missing.txt"));
        // A missing file reads as null, and the page receives the exception text, which begins
        // with the exception's class name.
        assertTrue(pageCall().startsWith("javascript:dev.io.callback._ioExceptionCallback('java.io.FileNotFoundException"));
    }

    @Test
    public void directories() throws Exception {
        assertTrue(bridge.createDirectory("lessons/week1"));
        File dir = new File(activity.getFilesDir(), "lessons/week1");
        assertTrue(new File(dir, "a.txt").createNewFile());
        assertTrue(new File(dir, "notes").mkdir());
        // Subdirectories are listed along with files. The names come back comma-joined in no fixed
        // order, so they are compared as sets.
        assertTrue(bridge.getFileList("lessons/week1"));
        String call = pageCall();
        String prefix = "javascript:dev.io.callback._fileListCallback('";
        assertTrue(call, call.startsWith(prefix) && call.endsWith("')"));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "notes")),
                new HashSet<>(Arrays.asList(call.substring(prefix.length(), call.length() - 2).split(","))));
        assertFalse(bridge.getFileList("no-such-dir"));

        // A ".." path must be refused without creating anything beside the files directory;
        // "lessons/../.." resolves above that directory and is refused too.
        assertFalse(bridge.createDirectory("../escaped"));
        assertFalse(new File(activity.getFilesDir().getParentFile(), "escaped").exists());
        assertFalse(bridge.deleteDirectory("lessons/../.."));
        // The deletion is recursive: it removes a directory that still holds a file and a
        // subdirectory. A second call returns false because the directory is gone.
        assertTrue(bridge.deleteDirectory("lessons"));
        assertFalse(new File(activity.getFilesDir(), "lessons").exists());
        assertFalse(bridge.deleteDirectory("lessons"));
    }

    @Test
    public void cameraWritesToTheReturnedFile() throws Exception {
        // Returns the name of the private file that the camera writes through the EXTRA_OUTPUT
        // URI, and starts the capture with request code 0.
        String name = bridge.captureCamareImage();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(0, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = activity.getContentResolver().openOutputStream(output)) {
            photo.write(new byte[123]);
        }
        // The 123 bytes written through the URI show up as the size under the returned name, which
        // proves the URI maps to that file.
        assertEquals(123, bridge.getFileSize(name));
        assertTrue(bridge.fileDelete(name));
    }
}
