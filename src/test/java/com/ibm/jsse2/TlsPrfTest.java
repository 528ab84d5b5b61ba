/*
 * Checks TlsPrf.tls10Prf against a TLS 1.0 PRF built here from JCE HMACs, then checks the ASCII
 * text of TlsPrf's label constants. The secret has an odd length, and neither hash size divides
 * the output length. Both the split of the secret and the truncation of the last blocks are
 * therefore exercised.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class TlsPrfTest {

    @Test
    void prfIsPMd5XorPSha1OverTheSecretHalves() throws Exception {
        byte[] secret = new byte[47];
        byte[] seed1 = new byte[32];
        byte[] seed2 = new byte[32];
        for (int i = 0; i < secret.length; i++) {
            secret[i] = (byte)(i * 11 + 3);
        }
        Arrays.fill(seed1, (byte)0x21);
        Arrays.fill(seed2, (byte)0x42);
        // 77 bytes take five 16-byte MD5 blocks and four 20-byte SHA-1 blocks, each stream cut to
        // 77.
        byte[] output = new byte[77];

        TlsPrf.tls10Prf(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"),
            secret, TlsPrf.keyExpansionLabel, seed1, seed2, output);

        // RFC 2246, section 5: the halves share the middle byte of an odd-length secret
        byte[] seed = concat(TlsPrf.keyExpansionLabel, seed1, seed2);
        // With 47 bytes each half is 24 long, so the first covers bytes 0 to 23 and the second
        // bytes 23 to 46.
        byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 24), seed, 77);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, 23, 47), seed, 77);
        // The PRF output is the byte-wise XOR of the two streams.
        for (int i = 0; i < 77; i++) {
            md5[i] ^= sha[i];
        }
        assertArrayEquals(md5, output);

        String[] labels = {"master secret", "key expansion", "client write key",
            "server write key", "IV block", "client finished", "server finished"};
        byte[][] bytes = {TlsPrf.masterSecretLabel, TlsPrf.keyExpansionLabel,
            TlsPrf.clientWriteKeyLabel, TlsPrf.serverWriteKeyLabel, TlsPrf.ivBlockLabel,
            TlsPrf.clientFinishedLabel, TlsPrf.serverFinishedLabel};
        // Each label must match its text byte for byte in ASCII.
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], new String(bytes[i], StandardCharsets.US_ASCII));
        }
    }

    // P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...
    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length)
            throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = seed;
        // A starts as the seed; each round replaces it with its HMAC and appends HMAC(A + seed),
        // relying on doFinal resetting the Mac after each result.
        while (out.size() < length) {
            a = mac.doFinal(a);
            mac.update(a);
            out.write(mac.doFinal(seed));
        }
        // The last block is cut, so exactly length bytes are returned.
        return Arrays.copyOf(out.toByteArray(), length);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // The parts are joined in argument order: label, then seed1, then seed2.
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
