/*
 * Decides from the javax.net.debug property, read afresh on each call, whether a tracing option is
 * on. A Debug object is handed out only then, so callers test for null before tracing.
 */
package com.ibm.jsse2;

/**
 * Debug tracing, turned on by the javax.net.debug system property.
 */
final class Debug {

    /**
     * Returns an instance when the given option is on, else null.
     */
    static Debug getInstance(String option) {
        // A new instance is made each time; null means tracing is off for the option.
        return isOn(option) ? new Debug() : null;
    }

    /**
     * Returns true when the property holds "all" or names the option.
     */
    static boolean isOn(String option) {
        String property = System.getProperty("javax.net.debug");
        if (property == null) {
            return false;
        }
        // Options may be separated by whitespace, commas or colons, so "ssl,sslctx" yields ssl and
        // sslctx, and matching ignores case.
        for (String name : property.split("[\\s,:]+")) {
            if (name.equalsIgnoreCase("all") || name.equalsIgnoreCase(option)) {
                return true;
            }
        }
        return false;
    }
}
