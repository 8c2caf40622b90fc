/*
 * Lets the board page tint the system bars, tells it when the soft keyboard opens or closes, and
 * routes the back button through it first. load injects a bridge script and listens for
 * euNativeChrome messages carrying a color and a light flag. attach installs a layout listener
 * that dispatches an eu-native-keyboard event into the page, and a back callback that first asks
 * window.lanriToChrome.back(). The last keyboard state and WebView size are shared between that
 * listener and navigationStarted, which clears them so the next layout reports again.
 */
package de.lanrito.huelle;

import android.graphics.Color;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeChrome")
public class NativeChromePlugin extends Plugin {
    /**
     * Kept so handleOnDestroy can remove the same listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayout;
    /**
     * Null means nothing reported yet, so the next layout on the board origin always dispatches.
     */
    private Boolean lastIme = null;
    private int lastWidth = -1;
    private int lastHeight = -1;

    @Override
    public void load() {
        // Without both features only the color bridge is skipped; attach does not depend on it.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        try {
            String script;
            try (InputStream input = getContext().getAssets().open("native-chrome/bridge.js")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) output.write(data, 0, count);
                script = output.toString("UTF-8");
            }
            WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeChrome", Collections.singleton("https://board.example"), (view, message, source, mainFrame, reply) -> {
                // Main-frame and origin checks as in the other bridges; bad input is dropped
                // silently, and no reply is ever posted.
                if (!mainFrame || !AppAuthRules.origin(source.toString(), "https://board.example") || !AppAuthRules.origin(view.getUrl(), "https://board.example")) return;
                try {
                    JSONObject request = new JSONObject(message.getData());
                    String color = request.getString("color");
                    // Only #rrggbb reaches Color.parseColor; "#1a2b3c" passes, while "#abc" or a
                    // color name is dropped.
                    if (!color.matches("#[0-9a-fA-F]{6}")) return;
                    boolean light = request.getBoolean("light");
                    // Both bars get the same color, and light asks for dark icons on both.
                    getActivity().getWindow().setStatusBarColor(Color.parseColor(color));
                    getActivity().getWindow().setNavigationBarColor(Color.parseColor(color));
                    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getActivity().getWindow(), view);
                    controller.setAppearanceLightStatusBars(light);
                    controller.setAppearanceLightNavigationBars(light);
                } catch (Exception ignored) {}
            });
            // A failure reading the asset or building the script is swallowed, leaving the color
            // bridge off.
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script + "(" + new JSONObject().put("origin", "https://board.example").put("directUpdates", true) + ");", Collections.singleton("https://board.example"));
        } catch (Exception ignored) {}
    }

    public void navigationStarted() {
        // Forces the first layout after a navigation to send the keyboard state to the new page.
        lastIme = null;
    }

    @Override
    protected void handleOnDestroy() {
        if (keyboardLayout != null) bridge.getWebView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayout);
    }

    public void attach() {
        WebView web = bridge.getWebView();
        keyboardLayout = () -> {
            // Layouts off the board origin are ignored and leave the stored values unchanged.
            if (!AppAuthRules.origin(web.getUrl(), "https://board.example")) return;
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(web);
            if (insets == null) return;
            boolean open = insets.isVisible(WindowInsetsCompat.Type.ime());
            int width = web.getWidth();
            int height = web.getHeight();
            // Dispatches only on a change of keyboard visibility or WebView size; if open stays
            // true but height goes from 1200 to 900, the event is sent again with open true.
            if (lastIme != null && lastIme == open && lastWidth == width && lastHeight == height) return;
            lastIme = open; lastWidth = width; lastHeight = height;
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('eu-native-keyboard',{detail:{open:" + open + "}}))", null);
        };
        web.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayout);
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Off the board origin, back sends the app to the background instead of
                // navigating.
                if (!AppAuthRules.origin(web.getUrl(), "https://board.example")) { getActivity().moveTaskToBack(true); return; }
                // The page decides first: only the JSON result "true" counts as handled, and
                // anything else, including a missing lanriToChrome, falls back to WebView history
                // and then to backgrounding the task.
                web.evaluateJavascript("window.lanriToChrome?.back()===true", result -> { if (!"true".equals(result)) { if (web.canGoBack()) web.goBack(); else getActivity().moveTaskToBack(true); } });
            }
        });
    }
}
