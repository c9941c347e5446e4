package com.mideto.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An administrator PIN is stored as a random salt and the HMAC-SHA256 of the PIN keyed by that
 * salt, both in lowercase hex: 32 hex, a colon, then 64 hex.
 */
final class PinCredential {
    static String create(String pin) {
        if (pin == null || !pin.matches("[0-9]{4,8}")) {
            throw new IllegalArgumentException("PIN must be 4 to 8 digits / الرمز من 4 إلى 8 أرقام");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return BoxIdentity.hex(salt) + ":" + digest(pin, salt);
    }

    static boolean matches(String pin, String credential) {
        // Anything malformed, the empty credential included, never matches.
        if (pin == null || credential == null || !credential.matches("[a-f0-9]{32}:[a-f0-9]{64}")) return false;
        byte[] salt = new byte[16];
        for (int i = 0; i < salt.length; i++) salt[i] = (byte) Integer.parseInt(credential.substring(i * 2, i * 2 + 2), 16);
        return MessageDigest.isEqual(digest(pin, salt).getBytes(StandardCharsets.UTF_8),
            credential.substring(33).getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String pin, byte[] salt) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            return BoxIdentity.hex(mac.doFinal(pin.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
