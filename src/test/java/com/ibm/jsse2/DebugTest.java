/*
 * Captures what the package prints to System.out under different javax.net.debug settings. One
 * test encrypts an AES record with everything on, with only named options, and with the property
 * cleared. Another runs the cipher suite check before and after its result is cached. The property
 * is shared JVM state, so every test puts it back to all afterwards.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/*
 * Tracing is set up when a class loads, so this class turns it on before
 * any class of the package loads; Surefire gives each test class its own JVM.
 */
class DebugTest {

    static {
        System.setProperty("javax.net.debug", "all");
    }

    @AfterEach
    void turnAllBackOn() {
        // Tests here change the property, and the next test must start from the setting the static
        // block made.
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    void encryptedRecordPrintsProviderLineAndHexDump() throws Exception {
        String all = encryptTracing();
        assertTrue(all.contains("AES/CBC/NoPadding"), all);
        assertTrue(all.contains("SunJCE"), all);
        // The dump shows the 21 data bytes 0x00 to 0x14 followed by 11 padding bytes of 0x0a, so
        // it is taken before encryption.
        assertTrue(all.contains("0000: 00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f"), all);
        assertTrue(all.contains("0010: 10 11 12 13 14 0a 0a 0a 0a 0a 0a 0a 0a 0a 0a 0a"), all);

        // options named one by one: the provider line without the dump
        System.setProperty("javax.net.debug", "ssl,sslctx");
        String named = encryptTracing();
        assertTrue(named.contains("AES/CBC/NoPadding"), named);
        // With only these two options the hex dump is not printed.
        assertFalse(named.contains("0000:"), named);

        System.clearProperty("javax.net.debug");
        // Nothing at all is printed once the property is gone.
        assertTrue(encryptTracing().isEmpty());
    }

    @Test
    void suiteCheckLogsItsStepsThenTheCachedResult() throws Exception {
        // The factory holds one allowed suite and one outside the set, so the check always throws.
        SSLSocketFactory factory = new ExportControlTest.SocketFactory(
            new String[] {"SSL_RSA_WITH_NULL_SHA", ExportControlTest.OUTSIDER});
        Action check = () -> assertThrows(RuntimeException.class,
            () -> ExportControl.checkCipherSuites(factory));

        // start, no cached result, the refused suite, the result
        String computed = tracing(check);
        assertEquals(4, computed.lines().count(), computed);
        assertTrue(computed.contains(ExportControlTest.OUTSIDER), computed);
        // start, the cached result
        assertEquals(2, tracing(check).lines().count());
    }

    private static String encryptTracing() throws Exception {
        // Only the first 21 bytes are handed over; the 32-byte array leaves room for 11 bytes of
        // AES padding.
        byte[] record = new byte[32];
        for (int i = 0; i < 21; i++) {
            record[i] = (byte)i;
        }
        return tracing(() -> CipherAdapter.getInstance(ProtocolVersion.TLS10,
            BulkKinds.BULK_AES_128_CBC, new byte[16], new byte[16], true).update(record, 0, 21));
    }

    /**
     * Swaps System.out for an auto-flushing buffer during the action only, and restores it in
     * finally even when the action throws. The captured text is decoded as UTF-8, the charset it
     * was written in.
     */
    static String tracing(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Unlike Runnable, lets the action throw checked exceptions.
     */
    interface Action {
        void run() throws Exception;
    }
}
