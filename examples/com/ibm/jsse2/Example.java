/*
 * Runs one client-to-server exchange end to end. Two DhKeyExchange parties agree on a pre-master
 * secret, and TlsPrf turns it and two random values into a master secret and then a key block. The
 * client's slice of that block drives an SslMac and an encrypting CipherAdapter, which protect one
 * record in place. A second MAC and a decrypting adapter built from the same slice undo the record
 * and check its MAC. ExportControl then judges the JDK's default socket factory, and each step
 * needs the output of the one before it.
 */
package com.ibm.jsse2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLSocketFactory;

/**
 * Joins the package's pieces as its callers do: key agreement, key
 * material, one protected record, and the cipher suite check.
 */
final class Example {

    public static void main(String[] args) throws Exception {
        SecureRandom random = new SecureRandom();

        DhKeyExchange client = new DhKeyExchange(false);
        DhKeyExchange server = new DhKeyExchange(false);
        // Both parties must hold a key pair before either computes the shared secret, which each
        // side derives from its own key pair and the other's public value.
        client.generateKeyPair(random, 0);
        server.generateKeyPair(random, 0);
        byte[] preMaster = client.computeSharedSecret(server.getPublicValue());
        boolean agreed = Arrays.equals(preMaster, server.computeSharedSecret(client.getPublicValue()));
        System.out.println("1. Diffie-Hellman: both sides agree on a " + preMaster.length
            + "-byte secret: " + agreed);

        byte[] clientRandom = new byte[32];
        byte[] serverRandom = new byte[32];
        random.nextBytes(clientRandom);
        random.nextBytes(serverRandom);
        MessageDigest md5 = JsseCrypto.getMD5();
        MessageDigest sha = JsseCrypto.getSHA();
        byte[] master = new byte[48];
        // The master secret takes the client random first, and the key expansion below swaps the
        // order; both sides must use the same order to derive equal keys.
        TlsPrf.tls10Prf(md5, sha, preMaster, TlsPrf.masterSecretLabel, clientRandom, serverRandom, master);
        // The block holds two 20-byte SHA-1 MAC keys, two 16-byte AES keys and two 16-byte IVs,
        // 104 bytes in all, laid out client then server for each kind, which fixes the offsets 0,
        // 40 and 72 below.
        byte[] keys = new byte[2 * 20 + 2 * 16 + 2 * 16];
        TlsPrf.tls10Prf(md5, sha, master, TlsPrf.keyExpansionLabel, serverRandom, clientRandom, keys);
        System.out.println("2. TLS 1.0 PRF: a 48-byte master secret and a "
            + keys.length + "-byte key block");

        // the client's write MAC key, key and IV
        byte[] macKey = Arrays.copyOfRange(keys, 0, 20);
        byte[] key = Arrays.copyOfRange(keys, 40, 56);
        byte[] iv = Arrays.copyOfRange(keys, 72, 88);
        byte type = 23;
        byte[] text = "Hello from the client".getBytes(StandardCharsets.UTF_8);

        // Built with TLS 1.0, the MAC takes the HMAC form over the record header and data.
        SslMac clientMac = new SslMac(BulkKinds.MAC_SHA, ProtocolVersion.TLS10, macKey);
        CipherAdapter encrypter = CipherAdapter.getInstance(
            ProtocolVersion.TLS10, BulkKinds.BULK_AES_128_CBC, key.clone(), iv, true);
        // The record holds text, MAC and padding: 21 + 20 = 41 bytes round up to 48 for AES, as
        // getOutputSize reports, and the copy leaves the tail for update to fill.
        byte[] record = Arrays.copyOf(text, encrypter.getOutputSize(text.length + 20));
        // The MAC goes right after the text and covers the record type and the text only.
        System.arraycopy(clientMac.digest(type, text, 0, text.length), 0, record, text.length, 20);
        // update pads the 41 bytes inside the array, encrypts them in place and returns the padded
        // length.
        int length = encrypter.update(record, 0, text.length + 20);
        System.out.println("3. Client: MAC (SHA-1) and AES 128 encryption, a "
            + length + "-byte record");

        // A fresh SslMac with the same key starts at the same record count as the client's, so its
        // MAC for this first record matches.
        SslMac serverMac = new SslMac(BulkKinds.MAC_SHA, ProtocolVersion.TLS10, macKey);
        CipherAdapter decrypter = CipherAdapter.getInstance(
            ProtocolVersion.TLS10, BulkKinds.BULK_AES_128_CBC, key.clone(), iv, false);
        // doFinal decrypts in place, checks and strips the padding and returns the 41 bytes that
        // remain, so 21 of them are text.
        int dataLength = decrypter.doFinal(record, 0, length) - 20;
        boolean macOk = Arrays.equals(serverMac.digest(type, record, 0, dataLength),
            Arrays.copyOfRange(record, dataLength, dataLength + 20));
        System.out.println("4. Server: decrypted, MAC checked: " + macOk + ", text: "
            + new String(record, 0, dataLength, StandardCharsets.UTF_8));

        // checkCipherSuites throws a RuntimeException when a suite of the factory is outside its
        // allowed set, and both outcomes are printed.
        try {
            ExportControl.checkCipherSuites((SSLSocketFactory)SSLSocketFactory.getDefault());
            System.out.println("5. ExportControl: the JDK's default SSLSocketFactory is allowed");
        } catch (RuntimeException e) {
            System.out.println("5. ExportControl: the JDK's default SSLSocketFactory is refused: "
                + e.getMessage());
        }
    }
}
