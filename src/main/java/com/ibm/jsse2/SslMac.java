/*
 * Computes record MACs in two modes, chosen by protocol version: an SSL 3.0 style that hashes the
 * secret next to fixed pads, and a TLS style that XORs the key into 64-byte pads and also hashes
 * the version. The constructor picks the digest and pads from the hash algorithm. computeMac
 * requires exactly one data source, either an array range or a ByteBuffer's remaining bytes, and
 * sends it to the matching routine. Every MAC includes a 64-bit sequence number that is then
 * incremented, so each instance must compute one MAC per record, in record order.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Record MAC implementation.
 */

final class SslMac
{
    // masked messages, unmasked at class load
    private static String[] messages = { decode("\016\010tA\012+\011u@\037?FJu9{\007kS\025)\017s\\\027aF"), decode("\036\036fW\0167\037'[\024>FhRZ\031\037sQ8.\000aQ\010{\007iPZ9\037sQZ:\024uU\003{\013rG\016{\004b\024\0352\020bZ") };

    /**
     * Shared instance with no digest, version or key.
     */
    static final SslMac    nullInstance
        = new SslMac(BulkKinds.MAC_NULL, null, null);

    private CipherSuiteParts.HashAlgorithm  hashType;

    private MessageDigest  digest;

    /**
     * Comes from the algorithm's size. When it is zero, every digest call returns EMPTY without
     * hashing.
     */
    private int            macLength;

    /**
     * The caller's key array is kept by reference and hashed directly in SSL mode.
     */
    private byte[]         secret;
    private byte[]         innerPad;
    private byte[]         outerPad;
    /**
     * Starts at 0 and grows by one for each MAC computed.
     */
    private long           sequence;
    private ProtocolVersion version;

    // Whether the key is mixed into the pads and the version is hashed
    private boolean tlsMode;

    private static final byte IPAD_BYTE = (byte)0x36;
    private static final byte OPAD_BYTE = (byte)0x5C;

    /**
     * The 48-byte pads go with MD5 and the 40-byte pads with SHA in SSL mode; the 64-byte pads are
     * used for TLS.
     */
    static final byte[] PAD1_48 = createPad(IPAD_BYTE, 48);
    static final byte[] PAD2_48 = createPad(OPAD_BYTE, 48);
    static final byte[] PAD1_40 = createPad(IPAD_BYTE, 40);
    static final byte[] PAD2_40 = createPad(OPAD_BYTE, 40);
    static final byte[] PAD1_64 = createPad(IPAD_BYTE, 64);
    static final byte[] PAD2_64 = createPad(OPAD_BYTE, 64);

    private static final byte[] EMPTY = new byte[0];  // empty byte array

    /**
     * Constructor for MAC computation.
     */
    SslMac(CipherSuiteParts.HashAlgorithm algorithm, ProtocolVersion version, byte[] key)
    {
        this.hashType = algorithm;
        this.version = version;

        this.macLength = algorithm.size;

        if (algorithm == BulkKinds.MAC_NULL) {
            digest = null;
        } else if (algorithm == BulkKinds.MAC_MD5) {
            digest = JsseCrypto.getMD5();

            if (version.number >= ProtocolVersion.TLS10.number) {
                tlsMode = true;
                // The pads are cloned because the key is XORed into them below. Changing the
                // static arrays would alter them for every other instance.
                innerPad = PAD1_64.clone();
                outerPad = PAD2_64.clone();
            } else {
                // SSL mode never changes the pads, so the shared static arrays are used directly.
                innerPad = PAD1_48;
                outerPad = PAD2_48;
                tlsMode = false;
            }

        } else if (algorithm == BulkKinds.MAC_SHA) {
            digest = JsseCrypto.getSHA();

            if (version.number >= ProtocolVersion.TLS10.number) {
                tlsMode = true;
                innerPad = PAD1_64.clone();
                outerPad = PAD2_64.clone();
            } else {
                innerPad = PAD1_40;
                outerPad = PAD2_40;
                tlsMode = false;
            }

        } else {
            // Any other algorithm is rejected.
            throw new RuntimeException(messages[0] + algorithm);
        }

        if (tlsMode) {
            // The key is XORed over the first key.length bytes of each 64-byte pad, so the key
            // must be no longer than 64 bytes.
            for (int i = 0; i < key.length; i++) {
                innerPad[i] ^= key[i];
                outerPad[i] ^= key[i];
            }
        }
        secret = key;
        sequence = 0L;
    }

    /**
     * Returns the computed MAC length.
     */
    int getMacLength()
    {
        return macLength;
    }

    /**
     * Computes the MAC over a range of a byte array.
     */
    final byte[] digest(byte contentType,
        byte data [], int off, int len)
    {
            return computeMac(contentType, null, data, off, len);
    }

    //  bytes are from bb.position() to bb.limit()
    final byte[] digest(byte contentType, ByteBuffer bb)
    {
            // MessageDigest.update(ByteBuffer) consumes the buffer, so bb's position ends at its
            // limit.
            return computeMac(contentType, bb, null, 0, bb.remaining());
    }

    private byte[] computeMac(byte contentType, ByteBuffer bb,
                byte[] data, int off, int len)
    {
        if (macLength == 0)
            return EMPTY;

        // Exactly one of bb and data must be non-null.
        if ((bb != null && data != null) || (bb == null && data == null))
            throw new RuntimeException(messages[1]);

        if (tlsMode)
            return computeTlsMac(contentType, bb, data, off, len);
        else
            return computeSsl3Mac(contentType, bb, data, off, len);
    }

    // secret and pads are hashed separately; the version is not hashed
    private final byte[] computeSsl3Mac(byte contentType, ByteBuffer bb,
                byte[] data, int offset, int len)
    {
        // Inner hash order: secret, pad, sequence, type, length, data. Outer hash order: secret,
        // pad, inner result.
        digest.update(secret);
        digest.update(innerPad);

        // add sequence number.
        long seqNum = sequence;
        // The sequence number is fed in as eight bytes, most significant first.
        digest.update((byte)(seqNum >> 56));
        digest.update((byte)(seqNum >> 48));
        digest.update((byte)(seqNum >> 40));
        digest.update((byte)(seqNum >> 32));
        digest.update((byte)(seqNum >> 24));
        digest.update((byte)(seqNum >> 16));
        digest.update((byte)(seqNum >> 8));
        digest.update((byte)(seqNum >> 0));
        sequence++;

        digest.update(contentType);
        // Only the low 16 bits of len are hashed, high byte first.
        digest.update((byte)(len >> 8));
        digest.update((byte)(len >> 0));
        if (bb != null)
            digest.update(bb);
        else
            digest.update(data, offset, len);

        // digest() resets the MessageDigest, so the outer hash starts fresh.
        byte mac [] = digest.digest();
        digest.update(secret);
        digest.update(outerPad);
        digest.update(mac);

        return digest.digest();
    }

    // key-mixed pads; the version bytes are hashed
    private final byte[] computeTlsMac(byte contentType, ByteBuffer bb,
                byte[] data, int offset, int len)
    {
        // The key is already mixed into innerPad, so the secret is not hashed on its own here.
        digest.update(innerPad);

        // add sequence number.
        long seqNum = sequence;
        digest.update((byte)(seqNum >> 56));
        digest.update((byte)(seqNum >> 48));
        digest.update((byte)(seqNum >> 40));
        digest.update((byte)(seqNum >> 32));
        digest.update((byte)(seqNum >> 24));
        digest.update((byte)(seqNum >> 16));
        digest.update((byte)(seqNum >> 8));
        digest.update((byte)(seqNum >> 0));
        sequence++;

        digest.update(contentType);

        // The version is hashed between the content type and the length, and only in this mode.
        digest.update(version.major);
        digest.update(version.minor);
        digest.update((byte)(len >> 8));
        digest.update((byte)(len >> 0));
        if (bb != null)
            digest.update(bb);
        else
            digest.update(data, offset, len);

        byte mac [] = digest.digest();
        digest.update(outerPad);
        digest.update(mac);

        return digest.digest();
    }

    private static byte[] createPad(byte fillByte, int length) {
        byte[] pad = new byte[length];

        for (int i = length; i-- > 0; )
            pad[i] = fillByte;

        return pad;
    }

    // unmasks a message by XOR with a repeating five-character key
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
