package de.lanrito.huelle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import de.lanrito.huelle.stubs.WebViewStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric (the README's start command): launches MainActivity, with
 * -Dlink=… as the launch intent's data when given, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent launch = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("WebView loaded: " + app.getBridge().getWebView().getUrl());
        for (String name : new String[] {"NativeAuth", "NativeChrome", "NativeFiles"}) {
            System.out.println("Plugin loaded: " + app.getBridge().getPlugin(name).getInstance().getClass().getName());
        }
        System.out.println("Page listeners: " + WebViewStandIn.LISTENERS.keySet() + ", page scripts: " + WebViewStandIn.SCRIPTS.size());
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Activity started: " + (started == null ? "none" : started.getAction() + " " + started.getData()));
    }
}
