/*
 * Keeps one code per username with an expiry instant. A new code replaces the old one and resets
 * its expiry, and a check needs both a matching value and unexpired time.
 */
package run.halo.app.core.extension.service.impl;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers one verification code per username for a number of minutes.
 */
public class ResetPasswordVerificationManager {

    private final int expirationMinutes;

    private final Map<String, Map.Entry<String, Instant>> codes = new ConcurrentHashMap<>();

    public ResetPasswordVerificationManager(int expirationMinutes) {
        this.expirationMinutes = expirationMinutes;
    }

    public void setCode(String username, String code) {
        // With 5 minutes, a code set at time t expires at t plus 300 seconds; the long literal
        // makes the multiplication use long.
        codes.put(username, Map.entry(code, Instant.now().plusSeconds(expirationMinutes * 60L)));
    }

    public boolean verifyCode(String username, String code) {
        var held = codes.get(username);
        // Expired entries stay in the map until removed or replaced, and a check at exactly the
        // expiry instant fails.
        return held != null && held.getKey().equals(code) && Instant.now().isBefore(held.getValue());
    }

    public void removeCode(String username) {
        codes.remove(username);
    }
}
