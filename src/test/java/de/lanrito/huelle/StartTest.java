/*
 * Launches the app, by default with a MAIN intent, and checks that the WebView loaded the origin.
 * It also checks that each of the three plugins is registered with its eu-prefixed listener and
 * has its bridge.js asset added as a document-start script. The printed lines report the loaded
 * URL, the plugin classes and any started activity, so the same run can serve as a manual start.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import de.lanrito.huelle.stubs.WebViewStandIn;

import java.io.InputStream;

import org.junit.Test;

/**
 * The start, and the README's start command: launches MainActivity, with -Dlink=… as the launch
 * intent's data when given, and prints what the app did.
 */
public class StartTest extends AppRun {
    @Test
    public void opensTheBoardWithThePluginsTheirScriptsAndListeners() throws Exception {
        // An empty link property means a plain MAIN launch with no data.
        String link = System.getProperty("link", "");
        launch(link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("WebView loaded: " + web.getUrl());
        assertEquals(ORIGIN, web.getUrl());
        for (String name : new String[] {"NativeAuth", "NativeChrome", "NativeFiles"}) {
            Class<?> plugin = app.getBridge().getPlugin(name).getInstance().getClass();
            System.out.println("Plugin loaded: " + plugin.getName());
            assertEquals(name + "Plugin", plugin.getSimpleName());
            assertTrue(WebViewStandIn.LISTENERS.containsKey("eu" + name));
            // The asset path comes from the plugin name: NativeFiles becomes
            // native-files/bridge.js.
            try (InputStream input = app.getAssets().open(name.replace("Native", "native-").toLowerCase() + "/bridge.js")) {
                String script = new String(input.readAllBytes(), "UTF-8");
                // The script is expected to be added as the asset's text followed by a call with
                // an options object that names board.example.
                assertTrue(WebViewStandIn.SCRIPTS.stream().anyMatch(added -> added.startsWith(script + "({") && added.contains("board.example")));
            }
        }
        // When -Dlink is a plain start link, the browser intent opened for the login shows up
        // here.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Activity started: " + (started == null ? "none" : started.getAction() + " " + started.getData()));
    }
}
