package org.talnonix.logging;

import org.apache.commons.lang.StringUtils;

public final class LoggingUtils {

    private LoggingUtils() {
    }

    /**
     * Hides a secret for logs: null stays null, any other value becomes as many '*' as it has characters.
     */
    public static String mask(String value) {
        // The length still shows: a six-character value becomes six stars.
        return value == null ? null : StringUtils.repeat("*", value.length());
    }

}
