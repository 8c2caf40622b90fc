package de.lanrito.huelle;

import android.util.Base64;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules of the app login: origins, PKCE, the login URL, the start and the return link.
 */
final class AppAuthRules {
    /** The apps that log in through the suite's login, with that login's base URL. */
    private static final Map<String, String> SUITE = Collections.singletonMap("board", "https://board.example");
    private static final SecureRandom RANDOM = new SecureRandom();

    private AppAuthRules() {}

    /** True only when url (null too) has exactly origin's scheme, host and port. */
    static boolean origin(String url, String origin) {
        try {
            URI given = new URI(url), expected = new URI(origin);
            return expected.getScheme().equals(given.getScheme()) && expected.getHost().equals(given.getHost()) && expected.getPort() == given.getPort();
        } catch (Exception failure) { return false; }
    }

    static boolean suite(String app) {
        return SUITE.containsKey(app);
    }

    static String base(String app) {
        return SUITE.get(app);
    }

    /** That many random bytes, URL-safe Base64 without padding. */
    static String random(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return base64(data);
    }

    /** The PKCE S256 challenge (RFC 7636) of the verifier. */
    static String challenge(String verifier) throws Exception {
        return base64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** The login URL that the browser opens; path is the optional weiter path. */
    static String start(String origin, String app, String scheme, String challenge, String state, String path) throws Exception {
        String target = base(app) + "/app/anmelden?client_id=" + encode("app:" + app) + "&redirect_uri=" + encode(scheme + "://auth") + "&response_type=code"
            + "&code_challenge=" + encode(challenge) + "&code_challenge_method=S256&state=" + encode(state);
        return path == null ? target : target + "&weiter=" + encode(path);
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * True only for the app's plain start link on the origin, /app/{app}/anmelden with at most a
     * weiter query parameter; the manifest's https intent filter names the same link.
     */
    static boolean plainStart(String url, String origin, String app) {
        try {
            URI link = new URI(url);
            return origin(url, origin) && link.getRawUserInfo() == null && ("/app/" + app + "/anmelden").equals(link.getRawPath())
                && (link.getRawQuery() == null || link.getRawQuery().matches("weiter=[^&]*")) && link.getRawFragment() == null;
        } catch (Exception failure) { return false; }
    }

    /**
     * For scheme://auth?code=…&state=… with both present, "code" and "state"; null otherwise.
     */
    static Map<String, String> parseReturn(String url, String scheme) {
        try {
            URI link = new URI(url);
            if (!scheme.equals(link.getScheme()) || !"auth".equals(link.getHost()) || link.getRawQuery() == null) return null;
            Map<String, String> parameters = new HashMap<>();
            for (String pair : link.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) parameters.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
            return parameters.containsKey("code") && parameters.containsKey("state") ? parameters : null;
        } catch (Exception failure) { return null; }
    }
}
