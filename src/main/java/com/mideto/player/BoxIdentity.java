/*
 * Creates random device secrets and challenges, and derives a ten-digit recovery code from them
 * with HmacSHA256 over the address and the challenge. verify recomputes that code and compares the
 * two byte-wise with MessageDigest.isEqual.
 */
package com.mideto.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class BoxIdentity {
    static String secret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    static String challenge(long generation) {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return generation + "-" + hex(bytes);
    }

    static String recovery(String secret, String address, String challenge) throws Exception {
        // Accepts only a positive generation of up to ten digits followed by sixteen lowercase hex
        // digits, so a challenge made with generation 0 is rejected.
        if (!challenge.matches("[1-9][0-9]{0,9}-[a-f0-9]{16}")) {
            throw new IllegalArgumentException("Invalid challenge");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String digest = hex(mac.doFinal((address + "|" + challenge).getBytes(StandardCharsets.UTF_8)));
        // The first 12 hex digits form a 48-bit number, which is reduced modulo ten billion and
        // zero-padded, so a remainder of 42 becomes 0000000042.
        return String.format(Locale.ROOT, "%010d",
            Long.parseLong(digest.substring(0, 12), 16) % 10_000_000_000L);
    }

    static boolean verify(String supplied, String secret, String address, String challenge) {
        try {
            return supplied.matches("[0-9]{10}")
                && MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8),
                    recovery(secret, address, challenge).getBytes(StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // Any exception, such as one from a malformed challenge or a null argument, is treated
            // as a mismatch.
            return false;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item));
        return value.toString();
    }
}
