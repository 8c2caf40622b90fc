/*
 * Robolectric tests of window chrome driven by the page. A colour message from the origin's main
 * frame sets both system bar colours and light icons. The back button first asks the page through
 * evaluateJavascript, then uses WebView history, then moves the task to the background. The
 * keyboard state reaches the page as an eu-native-keyboard event. Tests answer the page's side by
 * invoking the last evaluateJavascript callback by hand.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Window;

import androidx.core.view.WindowCompat;

import de.lanrito.huelle.stubs.WebViewStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ChromeTest extends AppRun {
    @Test
    public void aColourMessageSetsBothBarsAndOthersChangeNothing() {
        launch(new Intent());
        Window window = app.getWindow();
        // A colour message gets no answer; #1A2B3C becomes the opaque ARGB int 0xFF1A2B3C.
        assertNull(post("euNativeChrome", "{\"color\":\"#1A2B3C\",\"light\":true}"));
        assertEquals(0xFF1A2B3C, window.getStatusBarColor());
        assertEquals(0xFF1A2B3C, window.getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(window, web).isAppearanceLightStatusBars());
        assertTrue(WindowCompat.getInsetsController(window, web).isAppearanceLightNavigationBars());
        // A colour that is not hex, a message from a subframe, and a message from another origin
        // are all expected to leave the bars as they were.
        post("euNativeChrome", "{\"color\":\"red\",\"light\":false}");
        WebViewStandIn.post(web, "euNativeChrome", ORIGIN, false, "{\"color\":\"#000000\",\"light\":false}");
        WebViewStandIn.post(web, "euNativeChrome", "https://other.example", true, "{\"color\":\"#000000\",\"light\":false}");
        assertEquals(0xFF1A2B3C, window.getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(window, web).isAppearanceLightStatusBars());
    }

    @Test
    public void theBackButtonAsksThePageThenHistoryThenSendsTheAppToTheBackground() {
        launch(new Intent());
        ShadowWebView page = shadowOf(web);
        page.setCanGoBack(true);
        // "true" means the page handled back, and "null" means it has no handler; only the null
        // answer should lead to the single goBack counted below.
        for (String answer : new String[] {"true", "null"}) {
            app.getOnBackPressedDispatcher().onBackPressed();
            assertEquals("window.lanriToChrome?.back()===true", page.getLastEvaluatedJavascript());
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shadowOf(app).isTaskMovedToBack());
        // With no history left and the page answering false, the task is expected to move to the
        // background.
        page.setCanGoBack(false);
        app.getOnBackPressedDispatcher().onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(app).isTaskMovedToBack());
        launch(new Intent());
        // On a page of another origin the page is not asked at all, and back goes straight to the
        // background.
        web.loadUrl("https://other.example/");
        app.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(app).isTaskMovedToBack());
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("back()"));
    }

    /** Robolectric's WebView keeps a size of 0 and no keyboard, so a new page stands for a change here. */
    @Test
    public void theKeyboardStateReachesThePageOnceAndAgainOnANewPage() {
        launch(new Intent());
        ShadowWebView page = shadowOf(web);
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        // The first layout sends the closed state, because nothing has been sent yet.
        assertEquals("window.dispatchEvent(new CustomEvent('eu-native-keyboard',{detail:{open:false}}))", page.getLastEvaluatedJavascript());
        // A marker script shows whether the next layout sends anything; an unchanged state must
        // send nothing.
        web.evaluateJavascript("sent", null);
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("sent", page.getLastEvaluatedJavascript());
        // A new page resets what was sent, so the same closed state is sent again.
        navigate(ORIGIN);
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(page.getLastEvaluatedJavascript().contains("eu-native-keyboard"));
    }
}
