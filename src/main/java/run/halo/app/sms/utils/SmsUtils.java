/*
 * Checks mainland mobile numbers and draws numeric codes from one shared SecureRandom.
 */
package run.halo.app.sms.utils;

import java.security.SecureRandom;
import java.util.regex.Pattern;

public final class SmsUtils {

    /**
     * matches() needs the whole string to fit, so 12 digits or a leading + fail.
     */
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");

    private static final SecureRandom RANDOM = new SecureRandom();

    private SmsUtils() {
    }

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static String generateTokenCode(int length) {
        var code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each digit is uniform from 0 to 9 and leading zeros stay, so length 6 can give
            // 004271; length 0 gives an empty string.
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }
}
