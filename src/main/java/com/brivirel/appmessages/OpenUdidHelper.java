/*
 * Hashes a device id with SHA-1 and writes the 20 digest bytes as 40 lowercase hex digits.
 */
package com.brivirel.appmessages;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a device id (a MAC address or "android_id") into an OpenUDID: its SHA-1 as 40 hex digits.
 */
final class OpenUdidHelper {

    private OpenUdidHelper() {
    }

    static String toOpenUdid(String deviceId) {

        try {
            StringBuilder udid = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(deviceId.getBytes(StandardCharsets.UTF_8))) {
                // %02x keeps the leading zero of small bytes, so every byte gives exactly two
                // digits.
                udid.append(String.format("%02x", b));
            }
            return udid.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-1 becomes an unchecked exception, so callers need no catch.
            throw new UnsupportedOperationException(e);
        }
    }
}
