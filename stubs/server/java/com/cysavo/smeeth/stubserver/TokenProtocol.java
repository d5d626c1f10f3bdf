/*
 * Part of stubs/server: a stand-in for the app's API and chat servers (not the real backend).
 */
package com.cysavo.smeeth.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The session token protocol of the app (logic/TokenDecoder): the server hands out a login token,
 * the app transforms it once (SessionStore.decodePayload) and sends the result with every call;
 * the server applies the same transform to the token it issued and compares.
 */
final class TokenProtocol {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "abcdefghijkmnpqrstuvwxyz23456789";

    private TokenProtocol() {
    }

    /** A login token: Base64 of "id:random", 2nd and 4th characters swapped, a letter A-M appended. */
    static String issue(String memberId) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            r.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        String b64 = Base64.getEncoder().encodeToString((memberId + ":" + r).getBytes(StandardCharsets.UTF_8));
        char letter = (char) ('A' + RANDOM.nextInt(13));
        return swap(b64) + letter;
    }

    /** The request token the app derives from a login token. */
    static String requestToken(String token) {
        String suffix = mapLetter(token.substring(token.length() - 1));
        String body = swap(token.substring(0, token.length() - 1));
        String decoded = new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
        decoded = decoded + suffix + decoded.charAt(1) + decoded.charAt(decoded.length() - 2);
        String encoded = Base64.getEncoder().encodeToString(decoded.getBytes(StandardCharsets.UTF_8));
        return swap(encoded) + suffix;
    }

    private static String swap(String s) {
        return s.charAt(0) + s.substring(3, 4) + s.charAt(2) + s.charAt(1) + s.substring(4);
    }

    private static String mapLetter(String letter) {
        if (letter.length() == 1 && letter.charAt(0) >= 'A' && letter.charAt(0) <= 'M') {
            return String.valueOf((char) (letter.charAt(0) + 13));
        }
        return letter;
    }
}
