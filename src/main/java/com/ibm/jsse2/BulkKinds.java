/*
 * Holds one shared instance of every bulk cipher and MAC algorithm the record layer knows.
 * CipherAdapter.getInstance and the SslMac constructor take these instances to pick their
 * algorithm. Every cipher entry is marked supported, and each MAC entry carries its output length
 * in bytes.
 */
package com.ibm.jsse2;

/**
 * The bulk ciphers and MAC algorithms of the record layer.
 */
interface BulkKinds {

    /**
     * Like every interface field, each entry is implicitly public, static and final, so all
     * callers share the same instances.
     */
    CipherSuiteParts.CipherSuite NULL_CIPHER =
        new CipherSuiteParts.CipherSuite("NULL", true);

    /* RC4, 40-bit export */
    CipherSuiteParts.CipherSuite BULK_RC4_40 =
        new CipherSuiteParts.CipherSuite("RC4_40", true);

    /* RC2 CBC, 40-bit export */
    CipherSuiteParts.CipherSuite BULK_RC2_CBC_40 =
        new CipherSuiteParts.CipherSuite("RC2_CBC_40", true);

    /* DES CBC */
    CipherSuiteParts.CipherSuite BULK_DES_CBC =
        new CipherSuiteParts.CipherSuite("DES_CBC", true);

    /* RC4, 128-bit */
    CipherSuiteParts.CipherSuite BULK_RC4_128 =
        new CipherSuiteParts.CipherSuite("RC4_128", true);

    /* DES40 CBC, export */
    CipherSuiteParts.CipherSuite BULK_DES40_CBC =
        new CipherSuiteParts.CipherSuite("DES40_CBC", true);

    /* 3DES EDE CBC */
    CipherSuiteParts.CipherSuite BULK_3DES_EDE_CBC =
        new CipherSuiteParts.CipherSuite("3DES_EDE_CBC", true);

    /* AES 128 CBC */
    CipherSuiteParts.CipherSuite BULK_AES_128_CBC =
        new CipherSuiteParts.CipherSuite("AES_128_CBC", true);

    /* AES 256 CBC */
    CipherSuiteParts.CipherSuite BULK_AES_256_CBC =
        new CipherSuiteParts.CipherSuite("AES_256_CBC", true);

    /**
     * A size of 0 means a MAC of this kind adds no bytes to a record.
     */
    CipherSuiteParts.HashAlgorithm MAC_NULL =
        new CipherSuiteParts.HashAlgorithm("NULL", 0);

    /* MD5, with SSL 3.0 pads of 48 bytes */
    CipherSuiteParts.HashAlgorithm MAC_MD5 =
        new CipherSuiteParts.HashAlgorithm("MD5", 16);

    /* SHA-1, with SSL 3.0 pads of 40 bytes */
    CipherSuiteParts.HashAlgorithm MAC_SHA =
        new CipherSuiteParts.HashAlgorithm("SHA-1", 20);
}
