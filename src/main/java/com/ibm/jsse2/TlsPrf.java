/*
 * Computes the TLS 1.0 pseudo-random function. tls10Prf splits the secret into two halves, expands
 * them with an HMAC-style P_hash over the caller's MD5 and SHA digests, and XORs the two streams
 * into the output buffer. The static block unmasks the error text with a repeating five-value XOR
 * key and fills the label byte arrays.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;

class TlsPrf {
	private static String errorMessage;
	
	static final byte[] masterSecretLabel, keyExpansionLabel, clientWriteKeyLabel, serverWriteKeyLabel, ivBlockLabel, clientFinishedLabel, serverFinishedLabel;

	static {
		final char[] masked = "o]2qH_\024:aO[A!4Y^R3qI\013@:{\033XY4xW".toCharArray();
		for (int i = 0, mask = 0; i < masked.length; i++) {
			switch (i % 5) { case 0: mask = 43; break; case 1: mask = 52; break; case 2: mask = 85; break; case 3: mask = 20; break; default: mask = 59; break; }
			masked[i] = (char)(masked[i] ^ mask);
		}
		errorMessage = new String(masked).intern();
		
		masterSecretLabel = new byte[] { 109, 97, 115, 116, 101, 114, 32, 115, 101, 99, 114, 101, 116 };
		keyExpansionLabel = new byte[] { 107, 101, 121, 32, 101, 120, 112, 97, 110, 115, 105, 111, 110 };
		clientWriteKeyLabel = new byte[] { 127, 40, 82, 52, 27, 57, 74, 112, 60, 112, 31, 80, 45, 91, 23, 115 };
		serverWriteKeyLabel = new byte[] { 97, 16, 99, 72, 110, 111, 19, 80, 0, 20, 122, 77, 67, 6, 20, 39 };
		ivBlockLabel = new byte[] { 73, 86, 32, 98, 108, 111, 99, 107 };
		clientFinishedLabel = new byte[] { 99, 108, 105, 101, 110, 116, 32, 102, 105, 110, 105, 115, 104, 101, 100 };
		serverFinishedLabel = new byte[] { 115, 101, 114, 118, 101, 114, 32, 102, 105, 110, 105, 115, 104, 101, 100 };
	}
	
	static final void tls10Prf(MessageDigest md5, MessageDigest sha, byte[] secret, byte[] label, byte[] bytes1, byte[] bytes2, byte[] output) {
		// For an odd length the halves share the middle byte: for a length of 5, MD5 uses bytes 0
		// to 2 and SHA uses bytes 2 to 4. A null secret gives lengths of 0, so neither half is
		// read.
		int halfSecret1Len = (secret == null) ? 0 : (secret.length/2);
		int halfSecret2Len = halfSecret1Len;
		if ((secret != null) && (secret.length % 2 != 0))
			halfSecret2Len++;
		
		byte[] p_md5 = pHash(md5, 16, output.length, secret, 0, halfSecret2Len, label, bytes1, bytes2);
		byte[] p_sha = pHash(sha, 20, output.length, secret, halfSecret1Len, halfSecret2Len, label, bytes1, bytes2);
		
		// The pHash results may be longer than output, since their length is rounded up to whole
		// blocks, so only the first output.length bytes are combined and copied.
		for (int i = 0; i < output.length; i++) {
			p_md5[i] = (byte)(p_md5[i] ^ p_sha[i]);
		}
		System.arraycopy(p_md5, 0, output, 0, output.length);
	}
	
	/**
	 * Copies of the two pads are XORed with the key slice; this requires secretLen to be no larger
	 * than the pad arrays. Each digest call resets md, and the method relies on md having no
	 * pending data when it is entered.
	 */
	private static final byte[] pHash(MessageDigest md, int hashSize, int requiredSize, byte[] secret, int secretOffset, int secretLen, byte[] sub1, byte[] sub2, byte[] sub3) {
		byte[] ipad = SslMac.PAD1_64.clone();
		byte[] opad = SslMac.PAD2_64.clone();
		
		for (int i = 0; i < secretLen; i++) {			// X_Dk(data) = HASH(K XOR opad, HASH(K XOR ipad, data))
			ipad[i] = (byte)(ipad[i] ^ secret[i+secretOffset]);
			opad[i] = (byte)(opad[i] ^ secret[i+secretOffset]);
		}
		
		// Rounds the block count up: for 48 bytes, 16-byte blocks give 3 iterations and 48 bytes,
		// and 20-byte blocks give 3 iterations and 60 bytes.
		int iterations = requiredSize / hashSize;
		if ((requiredSize % hashSize) != 0)
			iterations++;
		
		byte[] ai = null;
		byte[] output = new byte[iterations * hashSize];
		int outOffset = 0;
		for (int i = 0; i < iterations; i++) {			// P_Hash(secret, seed) := HMAC_Hash(secret, A(1) + seed) +  HMAC_Hash(secret, A(2) + seed) + ...
			md.update(ipad);
			if (ai == null) {
				md.update(sub1);						// A(1) := HMAC_Hash(secret, seed); seed := sub1 + sub2 + sub3
				md.update(sub2);
				ai = md.digest(sub3);
			} else {
				ai = md.digest(ai);						// A(i) := HMAC_Hash(secret, A(i-1))
			}
			md.update(opad);
			ai = md.digest(ai);
			
			md.update(ipad);
			md.update(ai);
			md.update(sub1);
			md.update(sub2);
			byte[] temp = md.digest(sub3);
			md.update(opad);
			md.update(temp);
			
			try {
				// Writes one block at outOffset; if the digest needs more room than remains, the
				// DigestException is rethrown as IllegalArgumentException.
				md.digest(output, outOffset, (output.length - outOffset));
			} catch (DigestException xDigest) {
				throw new IllegalArgumentException(errorMessage);
			}
			
			outOffset+=hashSize;
		}
		return output;
	}
}
