/*
 * Wraps a JCE Cipher so record data can be encrypted and decrypted in place, in either byte arrays
 * or ByteBuffers. Block ciphers get padding added before encryption, and it is checked and removed
 * after decryption. getInstance maps a bulk cipher suite to a transformation and builds the
 * adapter, then calls init. init adjusts key parity where needed, builds the key and IV specs,
 * initializes the cipher and records the block size that every later padding step depends on. The
 * shared INSTANCE has no cipher and passes data through unchanged. Messages and algorithm names
 * sit masked in a static table that toChars and decode unmask at class load.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class defines an adapter for bulk data encryption/decryption
 * on top of a JCE Cipher object.
 */
final class CipherAdapter implements BulkKinds {

    // masked messages and algorithm names, unmasked at class load
    private static String[] strings = {decode(toChars("\011US\032D7S\027\022H7SC\026\015-[X^A6ZPD\015")),
            decode(toChars("\012g{^\036w\004\027\016L=P^\020JyXX\020J<F\027\012E8Z\027\037\015;XX\035Fc\024")),
            decode(toChars("\020ZA\037A0P\027*a\012\024G\037I=]Y\031\015;MC\033\027y")), decode(toChars(")XV\027C-QO\012")),
            decode(toChars("\014`qS\025")),
            decode(toChars("\011US\032H=\024G\022L0ZC\033U-\024U\033K6FR^h\027we'}\015}x0\027yXR\020\015d\024")),
            decode(toChars("\032]G\026H+\024E\033Y,FY\033IyUY\021Y1QE^A<ZP\012Eu\024G\014B/]S\033_c\024")),
            decode(toChars("\033AQ\030H+\024C\021ByGZ\037A5\024C\021\0158PS^]8PS\027C>")), decode(toChars("\032vt")),
            decode(toChars("\011US\032H=\024G\022L0ZC\033U-\024V\030Y<F\027:h\032fn.y\020{yD\0155QY^\020y")),
            decode(toChars("\035qdQn\033w\0300B\011US\032D7S")), decode(toChars("\030qdQn\033w\0300B\011US\032D7S")),
            decode(toChars("\014ZD\013])[E\012H=\024T\027]1QED\015")), decode(toChars("\013w\005Qn\033w\0300B\011US\032D7S")),
            decode(toChars("\035qd\033I<\033t<nvzX.L=P^\020J")),
            decode(toChars("\032[B\022IyZX\012\015:FR\037Y<\024T\027]1QE^")), decode(toChars("\013w\003")), decode(toChars("\035qd")),
            decode(toChars("\032]G\026H+\024C\014L7GQ\021_4UC\027B7\016\027")), decode(toChars("\013w\005")),
            decode(toChars("\035qd\033I<")), decode(toChars("u\024G\014B/]S\033_c\024")),
            decode(toChars("*G[\035Y!")), decode(toChars("\033MC\033o,RQ\033_yDX\015D-]X\020^yP^\030K<F\027\037K-QE^Y1Q\027\035D)\\R\014\015+UY"))};

    /* The adapter for the null cipher */
    static final CipherAdapter INSTANCE = new CipherAdapter();

    /**
     * Every debug dump below first checks that this is non-null and that the matching option is
     * on.
     */
    private final static Debug debug =
        Debug.getInstance(decode(toChars("*G[")));

    /**
     * The protocol version associated with this adapter.
     */
    private final ProtocolVersion protocol;

    /**
     * The JCE cipher transformation name associated
     * with this adapter.
     */
    private final String transformation;

    /**
     * The JCE Cipher object.
     */
    private final Cipher cipher;

    /**
     * Set by init from the cipher's block size, with 1 turned into 0. Zero means no padding is
     * added or removed, which is the case for stream ciphers and for INSTANCE.
     */
    private int blockSize;

    /**
     * True only when the transformation has a mode part that matches strings[8], ignoring case. It
     * is fixed at construction and read by isCbcMode.
     */
    private final boolean cbcMode;

    /**
     * Constructs an adapter for the null cipher.
     */
    private CipherAdapter() {
        // Null-cipher state: the update and doFinal methods test cipher == null and return their
        // input length without touching the data.
        protocol = ProtocolVersion.DEFAULT;
        transformation = null;
        cipher = null;
        cbcMode = false;
    }

    /**
     * Constructs an adapter for the given protocol version and
     * cipher transformation name.
     */
    private CipherAdapter(ProtocolVersion protocol,
        String transformation) throws NoSuchAlgorithmException {

        this.protocol  = protocol;
        this.transformation  = transformation;

        /*
         * Split requested transformation into algorithm name parts.
         */
        String algParts[];
        // For a transformation "A/B/C" this gives three parts, and the mode compared below is "B".
        // A name with no slash gives one part, so cbcMode is false.
        algParts = transformation.split("/");
        cbcMode = algParts.length > 1
            ? strings[8].equalsIgnoreCase(algParts[1])
            : false;

        // A lookup failure throws NoSuchAlgorithmException, which getInstance passes on unchanged.
        cipher = JsseCrypto.getCipher(
            transformation);
    }

    /**
     * Returns an initialized adapter for the given bulk cipher.
     */
    static CipherAdapter getInstance(ProtocolVersion protocol,
            CipherSuiteParts.CipherSuite suite, byte[] key, byte[] iv, boolean isEncrypt)
            throws NoSuchAlgorithmException {
        // Unsupported suites are rejected before any cipher is looked up or key material is used.
        if (!suite.supported) {
            throw new NoSuchAlgorithmException(
                strings[12] + suite);
        }

        /*
         * Create and initialize the cipher!
         */
        String xform = null;

        /*
         * NULL cipher ...
         */
        if (suite == NULL_CIPHER) {
            // The shared pass-through adapter is returned, so key, iv and isEncrypt are ignored.
            return INSTANCE; // null
        }

        // Several suites share one transformation here (both RC4 suites, both DES suites, both AES
        // suites). Only the length of the key array passed to init tells them apart.
        if (suite == BULK_RC4_40) {
            xform =
                strings[16];
        } else if (suite == BULK_RC2_CBC_40) {
            xform =
                strings[13];
        } else if (suite == BULK_DES_CBC) {
            xform = strings[10];
        } else if (suite == BULK_DES40_CBC) {
            xform = strings[10];
        } else if (suite == BULK_3DES_EDE_CBC) {
            xform = strings[14];
        } else if (suite == BULK_RC4_128) {
            xform =
                strings[16];
        } else if (suite == BULK_AES_128_CBC) {
            xform = strings[11];
        } else if (suite == BULK_AES_256_CBC) {
            xform = strings[11];
        }
        // Reached for any suite not named in the chain above.
        if (xform == null) {
            throw new NoSuchAlgorithmException(
                strings[12] + suite);
        }

        try {
            CipherAdapter adapter = new CipherAdapter(protocol, xform);

            adapter.init(key, iv, isEncrypt);

            return adapter;

        } catch (NoSuchAlgorithmException e) {
            // Rethrown as is so that a lookup failure keeps its own message.
            throw e;
        } catch (Exception e) {
            // Key and parameter failures from init are wrapped, with the original as the cause.
            throw (NoSuchAlgorithmException)new NoSuchAlgorithmException(
                strings[15] + suite.name).initCause(e);
        } catch (ExceptionInInitializerError e) {
            // ExceptionInInitializerError is an Error, not an Exception, so it needs its own catch
            // to be reported the same way.
            throw (NoSuchAlgorithmException)new NoSuchAlgorithmException(
                strings[15] + suite.name).initCause(e);
        }
    }

    private void init(byte[] key, byte[] iv, boolean isEncrypt)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        // take the algorithm part of the transformation
        int slashIndex = transformation.indexOf('/');
        // With no slash, the whole transformation is the algorithm name. For "X/Y/Z", slashIndex
        // is 1 and cipherType is "X".
        if (slashIndex == -1) slashIndex = transformation.length();

        String cipherType     = transformation.substring(0, slashIndex);

        if (cipherType.equalsIgnoreCase(strings[17])) {
            // Parity is fixed in the caller's key array itself, before SecretKeySpec is built from
            // it. This case needs at least 8 key bytes.
            setOddParity(key, 0);
        } else if (cipherType.equalsIgnoreCase(strings[20])) {
            setOddParity(key, 0);
            // Three 8-byte groups at offsets 0, 8 and 16 are adjusted, so this case needs a key of
            // at least 24 bytes.
            setOddParity(key, 8);
            setOddParity(key, 16);
        }
        SecretKeySpec skey = new SecretKeySpec(key, cipherType);

        AlgorithmParameterSpec params = null;

        // A null iv leaves params null, and the cipher is then initialized without parameters.
        if (iv != null) {
            if (cipherType.equalsIgnoreCase(strings[19])) {
                // The effective key size in bits comes from the key length, so a 5-byte key gives
                // 40.
                params = new RC2ParameterSpec(key.length*8, iv);
            } else {
                params = new IvParameterSpec(iv);
            }
        }

        int opmode = isEncrypt
            ? Cipher.ENCRYPT_MODE
            : Cipher.DECRYPT_MODE;
        cipher.init(opmode, skey, params);

        if (debug != null && Debug.isOn(strings[22])) {
            System.out.println(
                strings[18] +
                transformation + strings[21] + cipher.getProvider());
        }

        // A block size of 1 is mapped to 0 so that update and doFinal skip padding for ciphers
        // that do not work in blocks.
        blockSize = cipher.getBlockSize();
        if (blockSize == 1) {
            blockSize = 0;
        }

    }

    /*
     * Pads and encrypts input data.  In-place encryption is allowed.
     */
    int update(byte[] in, int offset, int length) {

        // The null cipher leaves the bytes untouched and reports the input length.
        if (cipher == null) {
            return length;
        }

        try {

            if (blockSize != 0) {
                // Padding is written after in[offset + length], so the array must have room for
                // it. From here on, length is the padded length.
                length = addPadding(in, offset, length, blockSize);
            }

            if (debug != null && Debug.isOn(strings[3])) {
                try {
                    HexDumpEncoder hexDump = new HexDumpEncoder();
                    System.out.println(strings[5] + length);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hexDump.encodeBuffer(
                            new ByteArrayInputStream(in, offset, length), bOut);
                    System.out.println(bOut.toString(strings[4]));
                } catch (IOException ioe) {
                    // ignore
                }
            }

            // Output goes to the same array and offset, so the plaintext is overwritten with
            // ciphertext.
            int numBytes = cipher.update(in, offset, length, in, offset);
            // Each call must return exactly as many bytes as it was given. A provider that buffers
            // or holds back output causes a RuntimeException naming that provider.
            if (numBytes != length) {
                throw new RuntimeException(
                    strings[6] +
                    cipher.getProvider().getName());
            }
            return numBytes;
        } catch (ShortBufferException e) {
            // A ShortBufferException is turned into an unchecked ArrayIndexOutOfBoundsException,
            // so callers see no checked exception.
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    int update(ByteBuffer bb) {
        // init positions
        int len = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }

        try {
            int bpos = bb.position();

            if (blockSize != 0) {
                // addPadding leaves position and limit at the end of the padding. Resetting
                // position makes the remaining region the data plus its padding.
                len = addPadding(bb, blockSize);
                bb.position(bpos);
            }

            if (debug != null && Debug.isOn(strings[3])) {
                try {
                    HexDumpEncoder hexDump = new HexDumpEncoder();
                    System.out.println(strings[5] + len);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    // The hex dump reads bb and advances its position, so position is restored
                    // afterwards.
                    hexDump.encodeBuffer(bb, bOut);
                    System.out.println(bOut.toString(strings[4]));
                } catch (IOException ioe) {
                    // ignore
                }
                bb.position(bpos);
            }

            // The duplicate shares bb's content but has its own position. The cipher reads through
            // dup and writes through bb at the same place, which gives in-place encryption.
            ByteBuffer dup = bb.duplicate();
            int numBytes = cipher.update(dup, bb);
            // Both views must have advanced by the same amount, or the input and output would be
            // out of step.
            if (bb.position() != dup.position()) {
                throw new RuntimeException(strings[23]);
            }
            if (numBytes != len) {
                throw new RuntimeException(
                    strings[6] +
                    cipher.getProvider().getName());
            }
            return numBytes;
        } catch (ShortBufferException e) {
            RuntimeException newe = new RuntimeException(e.toString());
            newe.initCause(e);
            throw newe;
        }
    }

    /*
     * Decrypts input data and removes padding.  In-place decryption is allowed.
     */
    int doFinal(byte[] in, int offset, int length)
            throws BadPaddingException {

        // Decryption happens first, and the padding is then read from the plaintext.
        if (cipher == null)
            return length;

        try {

            int numBytes = cipher.update(in, offset, length, in, offset);

            // The output must be the same size as the input; see the same check in update.
            if (numBytes != length) {
                throw new RuntimeException(
                    strings[6] +
                    cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[3])) {
                try {
                    HexDumpEncoder hexDump = new HexDumpEncoder();
                    System.out.println(
                        strings[9] + numBytes);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hexDump.encodeBuffer(
                            new ByteArrayInputStream(in, offset, numBytes), bOut);
                    System.out.println(bOut.toString(strings[4]));
                } catch (IOException ioe) {
                    // ignore
                }
            }

            // The returned length leaves out the padding. The padding bytes themselves stay in the
            // array after the data.
            if (blockSize != 0) {
                numBytes = removePadding(in, offset, numBytes,
                                blockSize, protocol);
            }

            return numBytes;
        } catch (ShortBufferException e) {
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    int doFinal(ByteBuffer bb)
            throws BadPaddingException {
        int len = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }

        try {
            int bpos = bb.position();

            ByteBuffer dup = bb.duplicate();
            // After this call, bb's position has advanced past the decrypted bytes.
            int numBytes = cipher.update(dup, bb);

            if (numBytes != len) {
                throw new RuntimeException(
                        strings[6] +
                        cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[3])) {
                // Position is rewound so the dump shows the decrypted bytes.
                bb.position(bpos);
                try {
                    HexDumpEncoder hexDump = new HexDumpEncoder();
                    System.out.println(
                        strings[9] + numBytes);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hexDump.encodeBuffer(bb, bOut);
                    System.out.println(bOut.toString(strings[4]));
                } catch (IOException ioe) {
                    // ignore
                }
            }

            if (blockSize != 0) {
                // Position is rewound so removePadding sees the whole decrypted region. It then
                // leaves both position and limit at the end of the unpadded data. Without a block
                // size, position stays at the end of the decrypted bytes.
                bb.position(bpos);
                numBytes = removePadding(bb, blockSize, protocol);
            }

            return numBytes;
        } catch (ShortBufferException e) {
            RuntimeException newe = new RuntimeException(e.toString());
            newe.initCause(e);
            throw newe;
        }
    }

    /*
     * Pads the data at src[pos .. pos + lim) up to a multiple of the
     * block size.  Every padding byte holds the padding count minus one.
     *
     * Returns the padded length.
     */
    static int addPadding(byte[] src, int pos, int lim, int blockSize) {
        // At least one padding byte is always added. With lim 20 and blockSize 8, newlen goes 21,
        // then 28, then 24, so padValue is 4 and four bytes of 3 are written. With lim 15, newlen
        // is 16 and a single byte of 0 is written. With lim 16, eight bytes of 7 are written.
        int newlen = lim + 1;
        if ((newlen % blockSize) != 0) {
            newlen += (blockSize - 1);
            newlen -= (newlen % blockSize);
        }

        byte padValue = (byte)(newlen - lim);
        // The array must hold pos + newlen bytes; otherwise nothing is written and an exception is
        // thrown.
        if (src.length < (newlen + pos)) {
            throw new IllegalArgumentException(strings[7]);
        }

        int index = pos + lim;
        for (int i = 0; i < padValue; i++) {
            src[index++] = (byte)(padValue - 1);
        }
        return newlen;
    }

    // Same function as above, but ByteBuffer version
    private static int addPadding(ByteBuffer bb, int blockSize) {
        int len = bb.remaining();
        int pos = bb.position();

        int newlen = len + 1;
        if ((newlen % blockSize) != 0) {
            newlen += (blockSize - 1);
            newlen -= (newlen % blockSize);
        }

        byte padValue = (byte)(newlen - len);
        // The limit is raised first so the absolute puts after the data are allowed. Raising it
        // beyond capacity makes ByteBuffer throw IllegalArgumentException.
        bb.limit(newlen + pos);
        int index = pos + len;

        for (int i = 0; i < padValue; i++)
            bb.put(index++, (byte)(padValue - 1));

        // Position and limit both end up after the padding, and update then rewinds position to
        // the start.
        bb.position(index);
        bb.limit(index);
        return newlen;
    }

    /**
     * Uses the same rounding as addPadding but writes nothing. With blockSize 8, 20 gives 24 and
     * 16 gives 24. With no block size, the input length is returned unchanged.
     */
    int getOutputSize(int inputLen) {
        if (blockSize != 0) {
            int n = inputLen;
            n += 1;
            if ((n % blockSize) != 0) {
                n += (blockSize - 1);
                n -= (n % blockSize);
            }
            return n;
        } else {
            return inputLen;
        }
    }

    /*
     * Removes any padding from the decrypted blocks.
     *
     * The last byte of the data contains the size of the padding.
     *
     * Returns the length of the data without padding.
     */
    private static int removePadding(byte[] buf, int offset, int len,
            int blockSize, ProtocolVersion protocol)
            throws BadPaddingException {
        int newlen; // new length of the data w/o padding
        int i;

        int lastPos = offset + len - 1;

        // The last byte equals the padding count p, and p + 1 bytes are removed, including that
        // byte. For 24 bytes ending in 3, newlen is 20.
        int padding = buf[lastPos] & 0x0ff;

        newlen = len - (padding + 1);
        // A count larger than the data itself is rejected.
        if (newlen < 0) {
            throw new BadPaddingException(strings[0] + padding);
        }

        // For TLS 1.0 and later, each of the p bytes before the last must also equal p.
        if (protocol.number >= ProtocolVersion.TLS10.number) {
            // check all padding bytes
            for (i = 1; i <= padding; i++) {
                int pad2 = buf[lastPos - i] & 0x0ff;
                if (pad2 != padding) {
                    throw new BadPaddingException(
                        strings[2] + pad2);
                }
            }
        } else if (!(padding <= blockSize)) {
            throw new BadPaddingException(
                strings[1] + padding);
        }

        return newlen;
    }

    // same function as above, but for ByteBuffers
    private static int removePadding(ByteBuffer bb, int blockSize,
            ProtocolVersion protocol) throws BadPaddingException {
        int len = bb.remaining();
        int offset = bb.position();

        int lastPos = offset + len - 1;

        int padding = bb.get(lastPos) & 0x0ff;

        int newlen = len - (padding + 1);
        if (newlen < 0) {
            throw new BadPaddingException(strings[0] + padding);
        }

        if (protocol.number >= ProtocolVersion.TLS10.number) {
            // The last byte is zeroed before the check. The loop starts at i = 1, so that byte is
            // not read again.
            bb.put(lastPos, (byte)0); // set end pos to 0

            // check all padding bytes
            for (int i = 1; i <= padding; i++) {
                int pad2 = bb.get(lastPos - i) & 0x0ff;
                if (pad2 != padding) {
                    throw new BadPaddingException(
                        strings[2] + pad2);
                }
            }
        } else if (padding > blockSize) {
            throw new BadPaddingException(strings[1] + padding);
        }
        // Position and limit both move to the end of the unpadded data, and the caller uses the
        // returned length.
        bb.position(offset + newlen);
        bb.limit(offset + newlen);
        return newlen;
    }


    /**
     * One-shot operation: the null cipher returns the same array, and any exception is rethrown
     * unchecked with the original as its cause.
     */
    byte[] doFinal(byte[] in) {
        if (cipher == null)
            return in;
        try {
            return cipher.doFinal(in);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Completes the cipher and discards its output; any exception, whatever its cause, is
     * swallowed.
     */
    void finish() {
        try {
            cipher.doFinal();
        } catch (Exception e) {
        }
    }

    /**
     * Needs off + 8 bytes. The masks cover bits 7 to 1, and bit 0 is set so the byte has an odd
     * number of one bits. For 0x03, one upper bit is set, which is odd, so bit 0 is cleared and
     * the byte becomes 0x02.
     */
    static void setOddParity(byte[] bytes, int off) {
        int bitCounter;
        final byte [] keyMinusSign = {(byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02};

        // A null key is left alone.
        if (bytes == null) return;

        /* set the parity bit of each of the 8 key bytes */
        for (int i = 0; i < 8; i++) {
            bitCounter = 0;
            /* count the matching bit masks */
            for (int j = 0; j < keyMinusSign.length; j++) {
                if ((bytes[i+off] & keyMinusSign[j]) == keyMinusSign[j]) {
                    bitCounter++;
                }
            }

            /* set parity bit*/
            if ((bitCounter & 1) == 1) {
                bytes[i+off] = (byte)(bytes[i+off] & 0xfe); /* set last bit to 0 */
            } else {
                bytes[i+off] = (byte)(bytes[i+off] | 0x01); /* set last bit to 1 */
            }
        }
    }

    boolean isCbcMode() {
        return cbcMode;
    }

    // first unmasking step: single-character strings get their character flipped
    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x2d;
        return chars;
    }

    // second unmasking step: XOR with a repeating five-character key
    private static String decode(char[] chars) {
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
