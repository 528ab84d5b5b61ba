/*
 * Represents a protocol version as its two wire bytes plus a combined number for ordering. The
 * constructor is private, so only the two constants exist.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version.
 */
final class ProtocolVersion {

    /* SSL 3.0 */
    static final ProtocolVersion DEFAULT = new ProtocolVersion(3, 0);

    /* TLS 1.0, the lowest version with TLS padding checks and the HMAC form */
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1);

    /* major << 8 | minor */
    final int number;

    final byte major;

    final byte minor;

    private ProtocolVersion(int major, int minor) {
        // SSL 3.0 gives 0x0300 = 768 and TLS 1.0 gives 0x0301 = 769, so a larger number is a later
        // version.
        this.number = (major << 8) | minor;
        this.major = (byte)major;
        this.minor = (byte)minor;
    }
}
