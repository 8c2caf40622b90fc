package de.lanrito.huelle;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * The launcher: the board web app with the three plugins, and what they leave to the app.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeAuthPlugin.class);
        registerPlugin(NativeChromePlugin.class);
        registerPlugin(NativeFilesPlugin.class);
        super.onCreate(savedInstanceState);
        // Without a usable WebView, Capacitor shows its own notice and creates no bridge.
        if (bridge == null) return;
        NativeChromePlugin chrome = plugin("NativeChrome");
        NativeFilesPlugin files = plugin("NativeFiles");
        chrome.attach();
        ((NativeAuthPlugin) plugin("NativeAuth")).attach();
        bridge.addWebViewListener(new WebViewListener() {
            @Override public void onPageStarted(WebView view) { chrome.navigationStarted(); files.navigationStarted(); }
        });
    }

    /**
     * Capacitor also calls it with the launch intent, so a plain start link works at cold start too.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null && intent != null && intent.getData() != null) ((NativeAuthPlugin) plugin("NativeAuth")).startPlain(intent.getData());
    }

    @SuppressWarnings("unchecked")
    private <T> T plugin(String name) {
        return (T) bridge.getPlugin(name).getInstance();
    }
}
