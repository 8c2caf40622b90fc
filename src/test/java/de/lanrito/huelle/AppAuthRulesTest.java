/*
 * Unit tests for the pure helpers in AppAuthRules, run without an activity: origin matching, the
 * plain start link check, parsing of the return link, and the PKCE challenge and random strings.
 * Each test pairs accepted inputs with a loop over inputs that must be refused. The failing URL is
 * passed as the assertion message, so a broken case names itself.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class AppAuthRulesTest {
    static final String ORIGIN = "https://board.example";

    @Test
    public void originsMatchOnlySchemeHostAndPort() {
        assertTrue(AppAuthRules.origin(ORIGIN + "/app/board/?x#y", ORIGIN));
        // Each of these must fail: null, another scheme, an explicit port, a host that only begins
        // with the expected one, and a foreign host with board.example after "#@". origin compares
        // the parsed host, so text after # never counts.
        for (String url : new String[] {null, "http://board.example/", "https://board.example:8443/", "https://board.example.evil/", "https://evil.example/#@board.example", "nonsense"}) {
            assertFalse(url, AppAuthRules.origin(url, ORIGIN));
        }
    }

    @Test
    public void plainStartLinksAreOneFixedPathWithAnOptionalWeiter() {
        assertTrue(AppAuthRules.plainStart(ORIGIN + "/app/board/anmelden", ORIGIN, "board"));
        assertTrue(AppAuthRules.plainStart(ORIGIN + "/app/board/anmelden?weiter=%2Fapp", ORIGIN, "board"));
        // An extra parameter next to weiter fails the weiter=[^&]* match; the other URLs fail on
        // path, scheme or host.
        for (String url : new String[] {ORIGIN + "/app/board/anmelden?weiter=x&code=y", ORIGIN + "/app/board/", "http://board.example/app/board/anmelden", "https://other.example/app/board/anmelden"}) {
            assertFalse(url, AppAuthRules.plainStart(url, ORIGIN, "board"));
        }
    }

    @Test
    public void returnLinksNeedTheSchemeAuthCodeAndState() {
        // URLDecoder turns %20 into a space, so code reads "a b". Map equality compares entries,
        // so the HashMap returned by parseReturn equals Map.of.
        assertEquals(Map.of("code", "a b", "state", "s"), AppAuthRules.parseReturn("x.y://auth?code=a%20b&state=s", "x.y"));
        for (String url : new String[] {"x.z://auth?code=a&state=s", "x.y://other?code=a&state=s", "x.y://auth?code=a", "x.y://auth"}) {
            assertNull(url, AppAuthRules.parseReturn(url, "x.y"));
        }
    }

    @Test
    public void theChallengeIsRfc7636sS256() throws Exception {
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", AppAuthRules.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        // 32 random bytes are 256 bits; unpadded Base64 needs ceil(256/6) = 43 characters, all
        // from the URL-safe alphabet.
        assertTrue(AppAuthRules.random(32).matches("[A-Za-z0-9_-]{43}"));
    }
}
