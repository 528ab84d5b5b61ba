/*
 * Wraps the JCA factory calls, so callers get a new Cipher or MessageDigest from the first
 * installed provider that offers it. The checked exceptions are narrowed: a padding failure
 * becomes a NoSuchAlgorithmException, and a missing digest becomes unchecked.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Cipher and digest objects from the JDK's providers.
 */
final class JsseCrypto {

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            // Keeps the padding exception as the cause, while callers need to catch only
            // NoSuchAlgorithmException.
            throw (NoSuchAlgorithmException)new NoSuchAlgorithmException(
                e.getMessage()).initCause(e);
        }
    }

    /* The digest of the 48-byte pads: MD5 */
    static MessageDigest getMD5() {
        return getDigest("MD5");
    }

    /* The digest of the 40-byte pads: SHA-1 */
    static MessageDigest getSHA() {
        return getDigest("SHA-1");
    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and SHA-1, so callers need not declare this
            // failure.
            throw new RuntimeException(e);
        }
    }
}
