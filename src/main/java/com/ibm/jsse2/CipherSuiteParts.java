/*
 * Two small immutable value types: a named bulk cipher with a supported flag, and a named MAC
 * algorithm with its output length. Both print as their name.
 */
package com.ibm.jsse2;

/**
 * The parts of a cipher suite: its bulk cipher and its MAC.
 */
final class CipherSuiteParts {

    /**
     * A bulk cipher.
     */
    static final class CipherSuite {

        final String name;

        /**
         * The flag is set once at construction, and every entry in BulkKinds passes true.
         */
        final boolean supported;

        CipherSuite(String name, boolean supported) {
            this.name = name;
            this.supported = supported;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * A MAC algorithm; size is the MAC length in bytes.
     */
    static final class HashAlgorithm {

        final String name;

        /**
         * The number of MAC bytes appended to each record: 0, 16 or 20 in BulkKinds.
         */
        final int size;

        HashAlgorithm(String name, int size) {
            this.name = name;
            this.size = size;
        }

        public String toString() {
            return name;
        }
    }
}
