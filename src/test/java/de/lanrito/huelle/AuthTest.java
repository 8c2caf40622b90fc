/*
 * Robolectric tests of the login flow through the euNativeAuth listener. begin stores a pending
 * login in the native-auth preferences and answers its state and challenge, and the browser is
 * opened at the suite login. A return link only becomes page script for the stored state, once the
 * page has loaded, and only once. Helpers read back the stored pending login and the intent that
 * opened the browser, so each test can check that URL, state and challenge agree.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AuthTest extends AppRun {
    /**
     * The toast text expected whenever a return link cannot be used, such as a second redemption
     * or a wrong state.
     */
    static final String PROBLEM = "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.";

    String begin() throws Exception {
        // The answer is an object with id and value; only value is returned, re-serialised, so it
        // can be compared with JSON built in the test.
        return new JSONObject(post("euNativeAuth", "{\"id\":\"7\",\"action\":\"begin\"}")).getJSONObject("value").toString();
    }

    JSONObject stored() throws Exception {
        // Reads the same preference file and key that AppAuthStore.save writes; mode 0 is
        // MODE_PRIVATE.
        return new JSONObject(app.getSharedPreferences("native-auth", 0).getString("pending", null));
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The browser was opened at the login for the stored state and verifier. */
    Uri login() throws Exception {
        Uri opened = shadowOf(app).getNextStartedActivity().getData();
        assertTrue(opened.toString().startsWith("https://board.example/app/anmelden?client_id=app%3Aboard&redirect_uri=de.lanrito.huelle%3A%2F%2Fauth&"));
        assertEquals(stored().getString("state"), opened.getQueryParameter("state"));
        // The URL carries the S256 hash of the stored verifier, and AppAuthRules.start puts no
        // verifier into it.
        assertEquals(AppAuthRules.challenge(stored().getString("verifier")), opened.getQueryParameter("code_challenge"));
        return opened;
    }

    @Test
    public void beginAnswersStateAndChallengeAndKeepsTheVerifier() throws Exception {
        launch(new Intent());
        String answer = begin();
        assertEquals(new JSONObject().put("state", stored().getString("state")).put("challenge", AppAuthRules.challenge(stored().getString("verifier"))).toString(), answer);
    }

    @Test
    public void suiteOpensTheLoginInTheBrowser() throws Exception {
        launch(new Intent());
        assertEquals("{\"id\":\"8\",\"value\":true}", post("euNativeAuth", "{\"id\":\"8\",\"action\":\"suite\",\"weiter\":\"/app/board/x\"}"));
        assertEquals("/app/board/x", login().getQueryParameter("weiter"));
    }

    @Test
    public void flushAnswersTrueAndBadRequestsAreRefused() {
        launch(new Intent());
        assertEquals("{\"id\":\"1\",\"value\":true}", post("euNativeAuth", "{\"id\":\"1\",\"action\":\"flush\"}"));
        // The test expects no answer at all for an id that is not plain digits, and the error
        // answer for an unknown action with a valid id.
        assertNull(post("euNativeAuth", "{\"id\":\"x1\",\"action\":\"begin\"}"));
        assertEquals("{\"id\":\"2\",\"error\":\"Anmeldung nicht verfügbar\"}", post("euNativeAuth", "{\"id\":\"2\",\"action\":\"login\"}"));
    }

    @Test
    public void aReturnLinkIsRedeemedOnceIntoALoadedPage() throws Exception {
        launch(new Intent());
        String state = new JSONObject(begin()).getString("state"), verifier = stored().getString("verifier");
        // Only onPageStarted runs here, so the page is still loading; the return link must wait
        // and must not yet put the verifier into script.
        app.getBridge().getWebViewClient().onPageStarted(web, ORIGIN, null);
        app.onNewIntent(link("de.lanrito.huelle://auth?code=c0de&state=" + state));
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains(verifier));
        navigate(ORIGIN + "/app/board/");
        String redeemed = shadowOf(web).getLastEvaluatedJavascript();
        // Once navigation finishes, the redemption script is expected to carry both the code and
        // the stored verifier.
        assertTrue(redeemed.startsWith("// Called by NativeAuthPlugin") && redeemed.contains("\"code\":\"c0de\"") && redeemed.contains(verifier));
        // The same link again: AppAuthStore.take already cleared the pending login, so only the
        // toast appears and the last script stays the same.
        app.onNewIntent(link("de.lanrito.huelle://auth?code=c0de&state=" + state));
        assertEquals(PROBLEM, ShadowToast.getTextOfLatestToast());
        assertEquals(redeemed, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aColdStartReturnWaitsForThePageAndAWrongStateShowsTheToast() throws Exception {
        launch(new Intent());
        String state = new JSONObject(begin()).getString("state");
        // A second launch is a cold start whose launch intent is the return link; the pending
        // login from the first launch survives in preferences.
        launch(link("de.lanrito.huelle://auth?code=c0de&state=" + state));
        navigate(ORIGIN);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"state\":\"" + state + "\""));
        // A fresh begin replaces the pending login, so the state "other" matches nothing.
        begin();
        app.onNewIntent(link("de.lanrito.huelle://auth?code=c0de&state=other"));
        assertEquals(PROBLEM, ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().contains("other"));
    }

    @Test
    public void aPlainStartLinkOpensTheLogin() throws Exception {
        // A plain start link as the launch intent opens the login; its weiter, given as
        // %2F-encoded, arrives in the login URL as /app/board/x.
        launch(link("https://board.example/app/board/anmelden?weiter=%2Fapp%2Fboard%2Fx"));
        assertEquals("/app/board/x", login().getQueryParameter("weiter"));
    }
}
