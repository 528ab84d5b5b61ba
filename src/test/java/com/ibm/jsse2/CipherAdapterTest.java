/*
 * Checks CipherAdapter against the JCE. For each bulk cipher it encrypts and decrypts records on
 * arrays and ByteBuffers and compares bytes. It then checks the TLS and SSL 3.0 padding rules on
 * decryption and the DES parity helper. Expected output always comes from a plain JCE Cipher run
 * over data padded by the padded helper, so the adapter must add and strip exactly that padding.
 * Key, IV and text are fixed sequences, so every run sees the same records.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class CipherAdapterTest {

    private static final byte[] TEXT =
        "a record of some text".getBytes(StandardCharsets.US_ASCII);

    /**
     * Each row gives the suite, its JCE transformation, its key length and its IV length; an IV
     * length of 0 marks the stream cipher, which gets no IV.
     */
    static Stream<Arguments> kinds() {
        return Stream.of(
            arguments(BulkKinds.BULK_RC4_40, "RC4", 5, 0),
            arguments(BulkKinds.BULK_RC2_CBC_40, "RC2/CBC/NoPadding", 5, 8),
            arguments(BulkKinds.BULK_DES_CBC, "DES/CBC/NoPadding", 8, 8),
            arguments(BulkKinds.BULK_3DES_EDE_CBC, "DESede/CBC/NoPadding", 24, 8),
            arguments(BulkKinds.BULK_AES_128_CBC, "AES/CBC/NoPadding", 16, 16));
    }

    @ParameterizedTest
    @MethodSource("kinds")
    void roundTripMatchesJceOnArraysAndBuffers(CipherSuiteParts.CipherSuite kind,
            String transformation, int keyLength, int ivLength) throws Exception {
        byte[] key = bytes(keyLength, 1);
        byte[] iv = ivLength == 0 ? null : bytes(ivLength, 100);
        Cipher jce = jceCipher(transformation, key, iv);
        // TEXT is 21 bytes: blocks of 8 give 24 bytes and blocks of 16 give 32, while RC4 reports
        // block size 0 and keeps 21.
        byte[] expected = jce.doFinal(padded(TEXT, jce.getBlockSize()));

        CipherAdapter enc = CipherAdapter.getInstance(
            ProtocolVersion.TLS10, kind, key.clone(), iv, true);
        CipherAdapter dec = CipherAdapter.getInstance(
            ProtocolVersion.TLS10, kind, key.clone(), iv, false);
        // Only the ciphers given an IV are expected to report CBC mode.
        assertEquals(iv != null, enc.isCbcMode());
        // getOutputSize must count the padding the adapter will add.
        assertEquals(expected.length, enc.getOutputSize(TEXT.length));

        // The array is sized for the padded output, but only the text length is handed over;
        // update writes padding and ciphertext into the same array.
        byte[] record = Arrays.copyOf(TEXT, expected.length);
        assertEquals(expected.length, enc.update(record, 0, TEXT.length));
        assertArrayEquals(expected, record);
        // Decryption works in place and returns the length left after the padding is removed.
        assertEquals(TEXT.length, dec.doFinal(record, 0, record.length));
        assertArrayEquals(TEXT, Arrays.copyOf(record, TEXT.length));

        // the cipher state goes on, so the second record is compared
        // with the next output of the same JCE cipher
        jce = jceCipher(transformation, key, iv);
        jce.update(padded(TEXT, jce.getBlockSize()));
        expected = jce.doFinal(padded(TEXT, jce.getBlockSize()));
        ByteBuffer buffer = ByteBuffer.allocate(expected.length);
        // The buffer's capacity is the padded length, so after put and flip only the 21 text bytes
        // are its input.
        buffer.put(TEXT).flip();
        assertEquals(expected.length, enc.update(buffer));
        assertArrayEquals(expected, buffer.array());
        // flip turns the bytes the encryption left behind into the input for decryption.
        buffer.flip();
        assertEquals(TEXT.length, dec.doFinal(buffer));
        // The buffer form reports the data length through the limit as well as through the return
        // value.
        assertEquals(TEXT.length, buffer.limit());
        assertArrayEquals(TEXT, Arrays.copyOf(buffer.array(), TEXT.length));
    }

    @Test
    void tlsChecksEveryPaddingByteAndSsl3OnlyTheLength() throws Exception {
        // 20 bytes of data, 11 padding bytes and the length byte
        byte[] wrongByte = padded(new byte[20], 16);
        // Index 25 lies inside the padding, where every byte should hold 11.
        wrongByte[25] = 7;
        assertThrows(BadPaddingException.class,
            () -> decrypt(ProtocolVersion.TLS10, wrongByte, false));
        assertThrows(BadPaddingException.class,
            () -> decrypt(ProtocolVersion.TLS10, wrongByte, true));
        // SSL 3.0 reads only the last byte, 11, so 32 - 12 leaves 20 bytes of data.
        assertEquals(20, decrypt(ProtocolVersion.DEFAULT, wrongByte, false));
        assertEquals(20, decrypt(ProtocolVersion.DEFAULT, wrongByte, true));

        // SSL 3.0 refuses more padding than a block
        byte[] longPadding = new byte[32];
        // A length byte of 17 means 18 padding bytes, all equal, so TLS accepts them and leaves 14
        // bytes; 18 exceeds the 16-byte block, which SSL 3.0 refuses.
        Arrays.fill(longPadding, (byte)17);
        assertEquals(14, decrypt(ProtocolVersion.TLS10, longPadding, false));
        assertThrows(BadPaddingException.class,
            () -> decrypt(ProtocolVersion.DEFAULT, longPadding, false));
        assertThrows(BadPaddingException.class,
            () -> decrypt(ProtocolVersion.DEFAULT, longPadding, true));

        // padding longer than the record
        byte[] tooLong = new byte[32];
        // A length byte of 40 claims 41 bytes of padding in a 32-byte record.
        tooLong[31] = 40;
        assertThrows(BadPaddingException.class,
            () -> decrypt(ProtocolVersion.TLS10, tooLong, false));
        assertThrows(BadPaddingException.class,
            () -> decrypt(ProtocolVersion.DEFAULT, tooLong, true));
    }

    @Test
    void setOddParityGivesEachKeyByteAnOddBitCount() {
        // Parity is fixed through the lowest bit only: 0 becomes 1, 3 becomes 2 and 0xff becomes
        // 0xfe, while 1, 2, 0xfe and 0x10 already have an odd bit count.
        byte[] key = {0, 1, 2, 3, (byte)0xfe, (byte)0xff, 0x10, 0x11,
                      0, 0, 0, 0, 0, 0, 0, 0};
        CipherAdapter.setOddParity(key, 0);
        for (int i = 0; i < 8; i++) {
            assertEquals(1, Integer.bitCount(key[i] & 0xff) % 2, "byte " + i);
        }
        assertArrayEquals(new byte[] {1, 1, 2, 2, (byte)0xfe, (byte)0xfe, 0x10, 0x10},
            Arrays.copyOf(key, 8));

        // The offset picks the 8 bytes to fix, here the zero bytes from index 8, which all become
        // 1.
        CipherAdapter.setOddParity(key, 8);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1},
            Arrays.copyOfRange(key, 8, 16));
    }

    // decrypts a record that the JCE encrypted with AES 128, returns the data length
    private static int decrypt(ProtocolVersion version, byte[] plain,
            boolean useBuffer) throws Exception {
        byte[] key = bytes(16, 1);
        byte[] iv = bytes(16, 100);
        // plain already fills whole AES blocks, so the JCE adds nothing and the adapter sees
        // exactly the padding bytes the test chose.
        byte[] record = jceCipher("AES/CBC/NoPadding", key, iv).doFinal(plain);
        CipherAdapter dec = CipherAdapter.getInstance(
            version, BulkKinds.BULK_AES_128_CBC, key, iv, false);
        return useBuffer
            ? dec.doFinal(ByteBuffer.wrap(record))
            : dec.doFinal(record, 0, record.length);
    }

    private static Cipher jceCipher(String transformation, byte[] key, byte[] iv)
            throws Exception {
        String algorithm = transformation.split("/")[0];
        // RC2 takes its effective key size in bits, 40 for a 5-byte key, and the stream cipher
        // gets no parameters.
        AlgorithmParameterSpec params = iv == null ? null
            : algorithm.equals("RC2") ? new RC2ParameterSpec(key.length * 8, iv)
            : new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), params);
        return cipher;
    }

    // every padding byte holds the padding count minus one
    private static byte[] padded(byte[] data, int blockSize) {
        // Block size 0 marks a stream cipher, which is not padded.
        if (blockSize == 0) {
            return data.clone();
        }
        // At least one byte is always added: 21 bytes in 16-byte blocks take 11 bytes, each
        // holding 10, and a length that fills whole blocks takes a whole extra block.
        int count = blockSize - data.length % blockSize;
        byte[] out = Arrays.copyOf(data, data.length + count);
        Arrays.fill(out, data.length, out.length, (byte)(count - 1));
        return out;
    }

    private static byte[] bytes(int length, int first) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast wraps the sequence first, first + 7 and so on into byte range, so bytes(16,
            // 1) starts 1, 8, 15.
            out[i] = (byte)(first + i * 7);
        }
        return out;
    }
}
