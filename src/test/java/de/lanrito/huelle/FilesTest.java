/*
 * Robolectric tests of the export protocol on euNativeFiles. begin takes a name, size and type and
 * returns a token; chunk sends Base64 data under that token; finish shares the file through a
 * chooser; cancel drops it. Files are written under the cache's exports folder. Refusals, timeouts
 * and navigation must leave nothing there, which left() checks by reading every regular file in
 * that folder.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class FilesTest extends AppRun {
    /**
     * The expected success and failure answers, since every request in these tests uses id 9.
     */
    static final String OK = "{\"id\":\"9\",\"value\":true}", ERROR = "{\"id\":\"9\",\"error\":\"Datei konnte nicht exportiert werden. Bitte erneut versuchen.\"}";

    String send(String action, String token, String fields) {
        return post("euNativeFiles", "{\"id\":\"9\",\"action\":\"" + action + "\",\"token\":\"" + token + "\"" + fields + "}");
    }

    String begin(String name, long size) throws Exception {
        // optString gives null when begin answered with an error rather than a value; the refusal
        // test relies on this.
        return new JSONObject(send("begin", "", ",\"name\":\"" + name + "\",\"size\":" + size + ",\"type\":\"text/plain\"")).optString("value", null);
    }

    /** The text of every file that exports left in the cache. */
    String left() throws Exception {
        StringBuilder text = new StringBuilder();
        try (var files = Files.walk(new File(app.getCacheDir(), "exports").toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) text.append(Files.readString(file));
        }
        return text.toString();
    }

    @Test
    public void anExportIsWrittenAndShared() throws Exception {
        launch(new Intent());
        String token = begin("Bericht 1.txt", 5);
        // The two chunks together must make up the 5 bytes announced by begin; left() later reads
        // them back as hello.
        assertEquals(OK, send("chunk", token, ",\"data\":\"aGVs\""));
        assertEquals(OK, send("chunk", token, ",\"data\":\"bG8=\""));
        assertEquals(OK, send("finish", token, ""));
        Intent chooser = shadowOf(app).getNextStartedActivity(), share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + "text/plain", chooser.getAction() + share.getAction() + share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI is the file provider's exports path, then a UUID folder, then the
        // percent-encoded name, so equal names from separate exports do not collide.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().matches("content://de\\.lanrito\\.huelle\\.fileprovider/exports/[-0-9a-f]{36}/Bericht%201\\.txt"));
        assertEquals("hello", left());
    }

    @Test
    public void refusalsAnswerTheErrorAndLeaveNoPartialFile() throws Exception {
        launch(new Intent());
        // "../x" fails ExportRules.validName because of its "/". One byte over 64 MiB exceeds the
        // size limit. Neither begin gets a token.
        assertNull(begin("../x", 1));
        assertNull(begin("x", 64L * 1024 * 1024 + 1));
        String token = begin("x", 2);
        // The test expects a second begin to be refused while an export is still open.
        assertNull(begin("y", 1));
        assertEquals(ERROR, send("chunk", "other", ",\"data\":\"aGk=\""));
        // Three bytes overrun the two announced, so the chunk fails; that ends the export, so the
        // fitting chunk after it fails too.
        assertEquals(ERROR, send("chunk", token, ",\"data\":\"aGVs\""));
        assertEquals(ERROR, send("chunk", token, ",\"data\":\"aGk=\""));
        token = begin("x", 2);
        send("chunk", token, ",\"data\":\"aA==\"");
        // Finishing with 1 of the 2 announced bytes fails and ends the export, so a later chunk
        // under its token fails.
        assertEquals(ERROR, send("finish", token, ""));
        assertEquals(ERROR, send("chunk", token, ",\"data\":\"aA==\""));
        send("chunk", token = begin("x", 2), ",\"data\":\"aA==\"");
        assertEquals(OK, send("cancel", token, ""));
        assertEquals("", left());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anExportEndsAfter60SecondsAndOnNavigation() throws Exception {
        launch(new Intent());
        send("chunk", begin("x", 2), ",\"data\":\"aA==\"");
        // Idling the main looper for 60 seconds runs the export's timeout, which must remove the
        // partial file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("", left());
        String token = begin("x", 2);
        send("chunk", token, ",\"data\":\"aA==\"");
        // A page navigation also ends the open export, so its token stops working and no file is
        // left.
        navigate(ORIGIN);
        assertEquals(ERROR, send("chunk", token, ",\"data\":\"aA==\""));
        assertEquals("", left());
    }
}
