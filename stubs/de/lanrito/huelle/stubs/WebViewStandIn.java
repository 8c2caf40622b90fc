/*
 * Stand-in for the system WebView (Chromium), which can't run here: Robolectric shadows that report
 * the two androidx.webkit features the plugins use, keep the listeners and page scripts that the app
 * registers so that a run can post a page's message to a listener and read its answers, and give
 * Capacitor a ServiceWorkerController, an installed WebView and finished page loads.
 * Registered in src/test/resources/robolectric.properties.
 */
package de.lanrito.huelle.stubs;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewStandIn {
    public static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new HashMap<>();
    public static final List<String> SCRIPTS = new ArrayList<>();

    private WebViewStandIn() {}

    /** Posts a page's message to the listener of that name; the answers it sent. */
    public static List<String> post(WebView view, String name, String origin, boolean mainFrame, String data) {
        List<String> answers = new ArrayList<>();
        LISTENERS.get(name).onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame, new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { answers.add(message); }
            @Override public void postMessage(byte[] message) { answers.add(new String(message)); }
        });
        return answers;
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return feature.equals(WebViewFeature.WEB_MESSAGE_LISTENER) || feature.equals(WebViewFeature.DOCUMENT_START_SCRIPT);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            LISTENERS.put(name, listener);
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            SCRIPTS.add(script);
            return () -> SCRIPTS.remove(script);
        }

        @Resetter
        public static void reset() {
            LISTENERS.clear();
            SCRIPTS.clear();
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class Workers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class Chromium extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "130.0";
            return info;
        }

        @Implementation
        protected int getProgress() { return 100; }
    }
}
