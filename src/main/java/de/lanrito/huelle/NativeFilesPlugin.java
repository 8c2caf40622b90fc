/*
 * Receives a file from the board page in base64 chunks and hands it to the system share sheet. The
 * page sends begin, chunk, finish or cancel over euNativeFiles; begin opens a file in a fresh
 * folder under cache/exports and returns a token that later messages must carry. The fields
 * describe the one export in progress, and cancel closes and deletes it on expiry, navigation,
 * destroy or any failure after a request is accepted. finish shares the file through the
 * FileProvider and leaves it on disk for the next begin's day-old sweep.
 */
package de.lanrito.huelle;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeFiles")
public class NativeFilesPlugin extends Plugin {
    /**
     * Largest declared size accepted: 64 MiB, 67,108,864 bytes.
     */
    private static final long LIMIT = 64L * 1024L * 1024L;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper by begin, this cancels an export that is still open 60 seconds
     * later.
     */
    private final Runnable expire = this::cancel;
    private String token;
    private File active;
    private FileOutputStream stream;
    private long expected;
    private long written;
    private long started;
    private String mime;

    public void navigationStarted() { cancel(); }

    private void cancel() {
        // Safe to call repeatedly; clearing token makes any later chunk or finish fail as expired,
        // and only the file is deleted, its folder is left for the sweep.
        timer.removeCallbacks(expire);
        try { if (stream != null) stream.close(); } catch (Exception ignored) {}
        stream = null;
        // After finish active is null, so a file handed to the share sheet is not deleted here.
        if (active != null) active.delete();
        active = null;
        token = null;
    }

    @Override
    public void load() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        try {
            String script;
            try (InputStream input = getContext().getAssets().open("native-files/bridge.js")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) output.write(data, 0, count);
                script = output.toString("UTF-8");
            }
            WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeFiles", Collections.singleton("https://board.example"), (view, message, source, mainFrame, reply) -> {
                if (!mainFrame || !AppAuthRules.origin(source.toString(), "https://board.example") || !AppAuthRules.origin(view.getUrl(), "https://board.example")) return;
                JSONObject answer = new JSONObject();
                // Failures before the request is accepted leave the running export untouched
                boolean accepted = false;
                try {
                    JSONObject request = new JSONObject(message.getData());
                    String id = request.getString("id");
                    if (!id.matches("[0-9]{1,12}")) return;
                    answer.put("id", id);
                    String action = request.getString("action");
                    if (action.equals("begin")) {
                        // A second begin within 60 seconds of a running export is refused without
                        // touching it; after that window the old export is dropped first.
                        if (token != null && System.currentTimeMillis() - started < 60_000L) throw new Exception("busy");
                        cancel();
                    } else if (token == null || !token.equals(request.optString("token")) || System.currentTimeMillis() - started > 60_000L) throw new Exception("expired");
                    accepted = true;
                    if (action.equals("begin")) {
                        String name = request.getString("name");
                        long size = request.getLong("size");
                        // A size of 0 is allowed; finish then shares an empty file without any
                        // chunk.
                        if (!ExportRules.validName(name) || size < 0L || size > LIMIT) throw new Exception("file");
                        File exports = new File(getContext().getCacheDir(), "exports");
                        exports.mkdirs();
                        // Drop export folders older than a day
                        File[] folders = exports.listFiles();
                        if (folders != null) {
                            for (File folder : folders) {
                                // Files are deleted before their folder because File.delete does
                                // not remove a non-empty directory.
                                if (folder.lastModified() < System.currentTimeMillis() - 86_400_000L) {
                                    File[] files = folder.listFiles();
                                    if (files != null) for (File file : files) file.delete();
                                    folder.delete();
                                }
                            }
                        }
                        // A random folder per export lets the file keep the page's name without
                        // clashing with other exports.
                        File target = new File(exports, UUID.randomUUID().toString());
                        target.mkdirs();
                        active = new File(target, name);
                        stream = new FileOutputStream(active);
                        token = UUID.randomUUID().toString();
                        expected = size;
                        written = 0L;
                        started = System.currentTimeMillis();
                        // Uses the same 60-second window as the busy and expiry checks above.
                        timer.postDelayed(expire, 60_000L);
                        mime = request.optString("type", "application/octet-stream");
                        // Anything not shaped like type/subtype of letters, digits, dot, plus or
                        // minus, such as "text/plain; charset=utf-8", becomes
                        // application/octet-stream.
                        if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) mime = "application/octet-stream";
                        answer.put("value", token);
                    } else if (action.equals("cancel")) {
                        cancel();
                        answer.put("value", true);
                    } else if (action.equals("chunk")) {
                        String encoded = request.getString("data");
                        // The cap is on the encoded text: 262,144 base64 characters decode to at
                        // most 196,608 bytes.
                        if (encoded.length() > 256 * 1024) throw new Exception("chunk");
                        byte[] part = Base64.decode(encoded, Base64.NO_WRAP);
                        // A chunk that would pass the declared size fails, and since the request
                        // was accepted, the whole export is cancelled.
                        if (written + part.length > expected) throw new Exception("size");
                        stream.write(part);
                        written += part.length;
                        answer.put("value", true);
                    } else {
                        if (!action.equals("finish")) throw new Exception("action");
                        // Exactly the declared byte count is required; size 10 with 8 written
                        // fails and cancels.
                        if (written != expected) throw new Exception("incomplete");
                        stream.close(); stream = null;
                        // The read grant is set both as a flag and through ClipData so the chosen
                        // app can open the URI.
                        Uri shared = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", active);
                        Intent intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("Export", shared));
                        getActivity().startActivity(Intent.createChooser(intent, "Datei speichern oder teilen"));
                        // Clearing active and token means a later cancel or expiry cannot delete
                        // the file being shared.
                        active = null;
                        token = null;
                        timer.removeCallbacks(expire);
                        answer.put("value", true);
                    }
                } catch (Exception failure) {
                    if (accepted) cancel();
                    // The page only ever sees this fixed text, never the failure's details.
                    try { answer.put("error", "Datei konnte nicht exportiert werden. Bitte erneut versuchen."); } catch (Exception ignored) {}
                }
                reply.postMessage(answer.toString());
            });
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script + "(" + new JSONObject().put("origin", "https://board.example") + ");", Collections.singleton("https://board.example"));
        } catch (Exception ignored) { cancel(); }
    }

    @Override
    protected void handleOnDestroy() { cancel(); }
}
