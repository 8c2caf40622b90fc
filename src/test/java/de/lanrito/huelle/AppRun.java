package de.lanrito.huelle;

import android.content.Intent;
import android.webkit.WebView;

import de.lanrito.huelle.stubs.WebViewStandIn;

import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app as Android starts it, on the WebView stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    static final String ORIGIN = "https://board.example";
    MainActivity app;
    WebView web;

    void launch(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = app.getBridge().getWebView();
    }

    /** Plays a page navigation through Capacitor's WebView client, as Chromium would. */
    void navigate(String url) {
        web.loadUrl(url);
        app.getBridge().getWebViewClient().onPageStarted(web, url, null);
        app.getBridge().getWebViewClient().onPageFinished(web, url);
    }

    /** A message from the origin's main frame; the answer, or null when there is none. */
    String post(String listener, String json) {
        List<String> answers = WebViewStandIn.post(web, listener, ORIGIN, true, json);
        return answers.isEmpty() ? null : answers.get(0);
    }
}
