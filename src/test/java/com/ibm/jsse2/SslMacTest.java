/*
 * Rebuilds SslMac's output by hand for MD5 and SHA-1. The TLS 1.0 form is a JCE HMAC over the
 * record header and data, and the SSL 3.0 form is the nested digest with 0x36 and 0x5c pads. Each
 * SslMac is used for two records: the first through the array method and the second through the
 * ByteBuffer method. The expected headers therefore carry sequence numbers 0 and 1, so both
 * methods must advance one shared count.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class SslMacTest {

    private static final byte TYPE = 23;

    private static final byte[] DATA =
        "application data".getBytes(StandardCharsets.US_ASCII);

    /**
     * Each row gives the algorithm, its JCE HMAC name, its digest name and its SSL 3.0 pad length.
     */
    static Stream<Arguments> algorithms() {
        return Stream.of(
            arguments(BulkKinds.MAC_MD5, "HmacMD5", "MD5", 48),
            arguments(BulkKinds.MAC_SHA, "HmacSHA1", "SHA-1", 40));
    }

    @ParameterizedTest
    @MethodSource("algorithms")
    void tlsFormIsHmacOverSequenceTypeVersionLengthAndData(
            CipherSuiteParts.HashAlgorithm algorithm, String hmac,
            String digest, int padLength) throws Exception {
        // The MAC key is as long as the MAC itself, 16 or 20 bytes.
        byte[] key = key(algorithm.size);
        SslMac mac = new SslMac(algorithm, ProtocolVersion.TLS10, key);
        Mac jce = Mac.getInstance(hmac);
        jce.init(new SecretKeySpec(key, hmac));

        for (int sequence = 0; sequence < 2; sequence++) {
            // update followed by doFinal(DATA) computes one HMAC over header and data, and doFinal
            // resets the Mac for the next sequence.
            jce.update(header(sequence, true));
            assertArrayEquals(jce.doFinal(DATA), digest(mac, sequence));
        }
    }

    @ParameterizedTest
    @MethodSource("algorithms")
    void ssl3FormHashesSecretAndPadsWithoutVersion(
            CipherSuiteParts.HashAlgorithm algorithm, String hmac,
            String digest, int padLength) throws Exception {
        byte[] key = key(algorithm.size);
        SslMac mac = new SslMac(algorithm, ProtocolVersion.DEFAULT, key);
        MessageDigest md = MessageDigest.getInstance(digest);
        byte[] pad1 = new byte[padLength];
        byte[] pad2 = new byte[padLength];
        Arrays.fill(pad1, (byte)0x36);
        Arrays.fill(pad2, (byte)0x5c);

        for (int sequence = 0; sequence < 2; sequence++) {
            // hash(secret + pad2 + hash(secret + pad1 + seq + type + length + data))
            md.update(key);
            md.update(pad1);
            md.update(header(sequence, false));
            // digest resets md, so the outer hash starts clean.
            byte[] inner = md.digest(DATA);
            md.update(key);
            md.update(pad2);
            assertArrayEquals(md.digest(inner), digest(mac, sequence));
        }
    }

    @Test
    void nullInstanceGivesAnEmptyMac() {
        // The null instance returns an empty array whatever the input.
        assertEquals(0, SslMac.nullInstance.digest(TYPE, DATA, 0, DATA.length).length);
    }

    // the first record on the array form, the second on the ByteBuffer form
    private static byte[] digest(SslMac mac, int sequence) {
        return sequence == 0
            ? mac.digest(TYPE, DATA, 0, DATA.length)
            : mac.digest(TYPE, ByteBuffer.wrap(DATA));
    }

    private static byte[] header(long sequence, boolean withVersion) {
        // 13 bytes fit the TLS header: 8 for the sequence, 1 for the type, 2 for the version and 2
        // for the length; the SSL 3.0 header drops the version and takes 11.
        ByteBuffer header = ByteBuffer.allocate(13);
        header.putLong(sequence).put(TYPE);
        if (withVersion) {
            header.put((byte)3).put((byte)1);
        }
        header.putShort((short)DATA.length);
        // position is 13 or 11, so the copy trims the unused tail.
        return Arrays.copyOf(header.array(), header.position());
    }

    private static byte[] key(int length) {
        byte[] key = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast wraps i * 13 + 5 into a byte.
            key[i] = (byte)(i * 13 + 5);
        }
        return key;
    }
}
