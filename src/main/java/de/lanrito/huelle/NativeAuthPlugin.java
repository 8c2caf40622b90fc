/*
 * Bridges sign-in between the board web page and the device. On load it injects a bridge script at
 * document start and listens for euNativeAuth messages, through which the page can flush cookies,
 * get a fresh state and challenge, or have an external browser opened at the sign-in start URL.
 * Each begin creates and saves a new verifier and state in AppAuthStore. When an auth URL in the
 * custom scheme arrives, it is held in incoming until a board-origin page has loaded, matched
 * against the stored record, and passed with the verifier to the redemption script. attach must
 * run for that hand-over, because documentReady only changes in its listener.
 */
package de.lanrito.huelle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeAuth")
public class NativeAuthPlugin extends Plugin {
    /**
     * Holds the pending sign-in record that begin writes and deliver consumes through take.
     */
    private AppAuthStore store;
    private String bridgeScript;
    private String redemptionScript;
    /**
     * False when either WebView feature is missing or setup threw; deliver then does nothing, and
     * startPlain only shows the toast.
     */
    private boolean supported;
    /**
     * False from page start until a load finishes on the board origin; deliver waits on it.
     */
    private boolean documentReady;
    /**
     * Latest auth return URI not yet handed to the page; a newer one replaces it.
     */
    private Uri incoming;

    private String scheme() {
        return getContext().getString(R.string.custom_url_scheme) + ("https://board.example".startsWith("http://") ? "-test" : "");
    }

    private void problem() {
        Toast.makeText(getContext(), "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", Toast.LENGTH_LONG).show();
    }

    /**
     * Reads a whole file under assets/native-auth in 4 KB reads and decodes it as UTF-8; a missing
     * asset throws, which load turns into supported = false.
     */
    private String asset(String name) throws Exception {
        try (InputStream input = getContext().getAssets().open("native-auth/" + name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) output.write(data, 0, count);
            return output.toString("UTF-8");
        }
    }

    @Override
    public void load() {
        store = new AppAuthStore(getContext());
        // Both the message listener and document-start scripts are needed; without either, nothing
        // below is set up.
        supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (!supported) return;
        try {
            bridgeScript = asset("bridge.js");
            redemptionScript = asset("redeem.js");
            JSONObject settings = new JSONObject()
                .put("origin", "https://board.example")
                .put("client", "app:board")
                .put("scheme", scheme())
                .put("suite", AppAuthRules.suite("board"));
            WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeAuth", Collections.singleton("https://board.example"), (view, message, origin, mainFrame, reply) -> {
                // Only main-frame messages from the board origin, sent while the WebView itself is
                // on that origin, are served; anything else gets no reply at all.
                if (!mainFrame || !AppAuthRules.origin(origin.toString(), "https://board.example") || !AppAuthRules.origin(view.getUrl(), "https://board.example")) return;
                JSONObject answer = new JSONObject();
                try {
                    JSONObject request = new JSONObject(message.getData());
                    String id = request.getString("id");
                    // The id is echoed back so the page can match replies; a bad id drops the
                    // message silently, while later failures reply with an error carrying this id.
                    if (!id.matches("[0-9]{1,12}")) return;
                    answer.put("id", id);
                    String action = request.getString("action");
                    if (action.equals("flush")) {
                        CookieManager.getInstance().flush();
                        reply.postMessage(answer.put("value", true).toString());
                        return;
                    }
                    // Only begin passes, plus suite when AppAuthRules.suite("board") allows it;
                    // any other action ends in the generic error reply before a record is created.
                    if (!action.equals("begin") && (!action.equals("suite") || !AppAuthRules.suite("board"))) throw new Exception("action");
                    JSONObject auth = begin();
                    // For suite the app opens the browser itself and the page only gets true; for
                    // begin the page gets the state and challenge but never the verifier, which
                    // stays in the store.
                    if (action.equals("suite")) {
                        openSuite(auth, request.optString("weiter", null));
                        answer.put("value", true);
                    } else answer.put("value", new JSONObject().put("state", auth.getString("state")).put("challenge", AppAuthRules.challenge(auth.getString("verifier"))));
                } catch (Exception failure) {
                    try { answer.put("error", "Anmeldung nicht verfügbar"); } catch (Exception ignored) {}
                }
                reply.postMessage(answer.toString());
            });
            // The asset is called with the settings object, so its text must be a function
            // expression; it runs at the start of each board-origin document.
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), bridgeScript + "(" + settings + ");", Collections.singleton("https://board.example"));
            Uri data = getActivity().getIntent().getData();
            // A cold start through an auth URL is only remembered here and delivered after the
            // first board-origin page load.
            if (data != null && scheme().equals(data.getScheme()) && "auth".equals(data.getHost())) incoming = data;
        } catch (Exception failure) { supported = false; problem(); }
    }

    void attach() {
        bridge.addWebViewListener(new WebViewListener() {
            // Reset on each navigation so a return is never delivered into a half-loaded page.
            @Override public void onPageStarted(WebView view) { documentReady = false; }
            @Override public void onPageLoaded(WebView view) { documentReady = AppAuthRules.origin(view.getUrl(), "https://board.example"); deliver(); }
        });
    }

    private JSONObject begin() throws Exception {
        // The record is saved before returning so the state in the returning URI can later be
        // matched and its verifier recovered.
        JSONObject auth = new JSONObject().put("verifier", AppAuthRules.random(32)).put("state", AppAuthRules.random(24)).put("origin", "https://board.example").put("at", System.currentTimeMillis());
        store.save(auth);
        return auth;
    }

    private void openSuite(JSONObject auth, String path) throws Exception {
        String target = AppAuthRules.start("https://board.example", "board", scheme(), AppAuthRules.challenge(auth.getString("verifier")), auth.getString("state"), path);
        // If no activity can open the URL, the record just saved is cleared and the error goes to
        // the caller's error path.
        try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))); } catch (Exception failure) { store.clear(); throw failure; }
    }

    boolean startPlain(Uri uri) {
        // Returns false only for links that plainStart rejects, leaving them to the caller; a
        // matching link is always consumed, even when unsupported or opening fails, and then the
        // toast shows.
        if (!AppAuthRules.plainStart(uri.toString(), "https://board.example", "board")) return false;
        if (!supported) { problem(); return true; }
        try { openSuite(begin(), uri.getQueryParameter("weiter")); } catch (Exception failure) { problem(); }
        return true;
    }

    @Override
    protected void handleOnNewIntent(Intent launch) {
        Uri data = launch.getData();
        // Only the custom scheme with host auth is taken; deliver still waits if the page is not
        // ready.
        if (data != null && scheme().equals(data.getScheme()) && "auth".equals(data.getHost())) { incoming = data; deliver(); }
    }

    private void deliver() {
        // If any condition fails, incoming is kept for the next page load or new intent.
        if (incoming == null || !supported || !documentReady || !AppAuthRules.origin(bridge.getWebView().getUrl(), "https://board.example")) return;
        // Cleared before processing, so each return URI is tried at most once, even if it fails.
        Uri returned = incoming; incoming = null;
        try {
            Map<String, String> parameters = AppAuthRules.parseReturn(returned.toString(), scheme());
            JSONObject stored = parameters == null ? null : store.take(parameters.get("state"), "https://board.example");
            // The record must exist, carry the returned state and belong to the board origin;
            // otherwise only the toast shows and nothing reaches the page.
            if (parameters == null || stored == null || !parameters.get("state").equals(stored.getString("state")) || !"https://board.example".equals(stored.getString("origin"))) throw new Exception("return");
            JSONObject payload = new JSONObject()
                .put("origin", "https://board.example")
                .put("client", "app:board")
                .put("code", parameters.get("code"))
                .put("state", parameters.get("state"))
                .put("verifier", stored.getString("verifier"))
                .put("endpoint", AppAuthRules.base("board") + "/app/einloesen")
                .put("start", "/app/board/");
            // The redemption script is called the same way as the bridge script, with code, state,
            // verifier and endpoint; its result is ignored.
            bridge.getWebView().evaluateJavascript(redemptionScript + "(" + payload + ");", null);
        } catch (Exception failure) { problem(); }
    }
}
