/*
 * Reads jsse.useNamedProvider on every call through Boolean.getBoolean, so only the text "true",
 * in any case, turns it on, and a change made at run time takes effect at the next call.
 */
package com.ibm.jsse2;

/**
 * Chooses between the JDK's default providers and the named provider.
 */
final class ProviderSelector {

    /**
     * True when the system property jsse.useNamedProvider is true.
     */
    static boolean useNamedProvider() {
        return Boolean.getBoolean("jsse.useNamedProvider");
    }
}
