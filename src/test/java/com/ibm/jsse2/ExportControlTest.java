/*
 * Feeds ExportControl.checkCipherSuites socket factories, server socket factories and an
 * SSLEngine. Suite lists wholly inside the allowed set must pass, and one outside suite makes each
 * overload throw a RuntimeException with its own message. The stub factories only report a fixed
 * suite list, and their socket methods return null.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {

    /**
     * Package-private so DebugTest can build a refused factory with it.
     */
    static final String OUTSIDER = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

    /**
     * The mixed case shows that the check ignores the case of suite names.
     */
    private static final String[] ALLOWED = {"SSL_RSA_WITH_RC4_128_MD5",
        "tls_rsa_with_aes_128_cbc_sha", "Ssl_Dh_Anon_With_3des_Ede_Cbc_Sha"};

    /**
     * The first suite is allowed, so the refusal comes from OUTSIDER alone.
     */
    private static final String[] REFUSED = {"SSL_RSA_WITH_RC4_128_MD5", OUTSIDER};

    @Test
    void factoriesWhoseSuitesAreAllAllowedPass() {
        ExportControl.checkCipherSuites(new SocketFactory(ALLOWED));
        ExportControl.checkCipherSuites(new ServerSocketFactory(ALLOWED));
        // An empty list passes, having no suite to refuse.
        ExportControl.checkCipherSuites(new SocketFactory(new String[0]));
    }

    @Test
    void aSuiteOutsideTheSetIsRefusedWithEachMethodsOwnMessage() throws Exception {
        String socket = assertThrows(RuntimeException.class,
            () -> ExportControl.checkCipherSuites(new SocketFactory(REFUSED))).getMessage();
        String server = assertThrows(RuntimeException.class,
            () -> ExportControl.checkCipherSuites(new ServerSocketFactory(REFUSED))).getMessage();
        // The default context's engine is expected to offer at least one suite outside the allowed
        // set.
        String engine = assertThrows(RuntimeException.class,
            () -> ExportControl.checkCipherSuites(
                SSLContext.getDefault().createSSLEngine())).getMessage();
        // Three non-empty, distinct messages tell the three overloads apart.
        assertEquals(3, Stream.of(socket, server, engine)
            .filter(message -> !message.isEmpty()).distinct().count());
    }

    // a caller's socket factory: only its suites are used
    static final class SocketFactory extends SSLSocketFactory {
        private final String[] suites;

        SocketFactory(String[] suites) {
            this.suites = suites;
        }

        /**
         * Both lists return the same array, so the test does not depend on which one the check
         * reads.
         */
        public String[] getDefaultCipherSuites() { return suites; }
        public String[] getSupportedCipherSuites() { return suites; }
        public Socket createSocket(Socket s, String host, int port, boolean close) { return null; }
        public Socket createSocket(String host, int port) { return null; }
        public Socket createSocket(String host, int port, InetAddress local, int localPort) { return null; }
        public Socket createSocket(InetAddress host, int port) { return null; }
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) { return null; }
    }

    // a caller's server socket factory: only its suites are used
    static final class ServerSocketFactory extends SSLServerSocketFactory {
        private final String[] suites;

        ServerSocketFactory(String[] suites) {
            this.suites = suites;
        }

        public String[] getDefaultCipherSuites() { return suites; }
        public String[] getSupportedCipherSuites() { return suites; }
        public ServerSocket createServerSocket(int port) { return null; }
        public ServerSocket createServerSocket(int port, int backlog) { return null; }
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) { return null; }
    }
}
