package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DhKeyExchange {
	private BigInteger prime, generator, publicValue;
	private DHParameterSpec paramSpec;
	private PrivateKey privateKey;
	private SecureRandom random;
	
	static final BigInteger defaultPrime, defaultGenerator, altPrime, altGenerator, prime3, prime4, prime5, prime6, prime7;

	private static final Debug debug = Debug.getInstance(decodeString(decodeChars("")));
	private static String[] messages = {
		decodeString(decodeChars("")),																					//0
		decodeString(decodeChars("")),																					//1
		decodeString(decodeChars("")),																					//2
		decodeString(decodeChars("")),																					//3
		decodeString(decodeChars("")),																					//4
		decodeString(decodeChars("")),																					//5
		decodeString(decodeChars("")),																					//6
		decodeString(decodeChars("")),																					//7
		decodeString(decodeChars("")),																					//8
		decodeString(decodeChars("")),																					//9
		decodeString(decodeChars("")),																					//10
		decodeString(decodeChars("")),																					//11
		decodeString(decodeChars("")),																					//12
		decodeString(decodeChars("")),																					//13
		decodeString(decodeChars("")),																					//14
		decodeString(decodeChars("")),																					//15
		decodeString(decodeChars("")),																					//16
		decodeString(decodeChars("")),																					//17
		decodeString(decodeChars("")),																					//18
		decodeString(decodeChars("")),																					//19
		decodeString(decodeChars("")),																					//20
	};
	
	static {
		defaultPrime = new BigInteger(messages[20], 16);
		defaultGenerator = new BigInteger(messages[19], 16);
		
		prime3 = new BigInteger(messages[18], 16);
		prime4 = new BigInteger(messages[17], 16);
		prime5 = new BigInteger(messages[16], 16);
		prime6 = new BigInteger(messages[15], 16);
		altPrime = new BigInteger(messages[14], 16);
		altGenerator = new BigInteger(messages[13], 16);
		prime7 = new BigInteger(messages[12], 16);		
	}
	
	DhKeyExchange(boolean useAltParams) {
		if (useAltParams) {
			prime = altPrime;
			generator = altGenerator;
		} else {
			prime = defaultPrime;
			generator = defaultGenerator;
		}
	}
	
	DhKeyExchange(BigInteger prime, BigInteger generator) {
		this.prime = prime;
		this.generator = generator;
	}
	
	BigInteger getPrime() { return prime; }
	
	BigInteger getGenerator() { return generator; }
	
	void generateKeyPair(SecureRandom random, int keyLength) {
		try {
			if (keyLength != 512)
				keyLength = prime.bitLength();
			
			DHParameterSpec specification = new DHParameterSpec(prime, generator, keyLength);
			java.security.KeyPairGenerator keyGen = null;
			if (ProviderSelector.useNamedProvider()) {
				keyGen = KeyPairGenerator.getInstance(messages[3], messages[0]);
			} else {
				keyGen = KeyPairGenerator.getInstance(messages[3]);
			}
			
			if ((debug != null) && Debug.isOn(messages[4]))
				System.out.println(messages[1] + keyGen.getProvider());
			
			keyGen.initialize(specification);
			
			if ((debug != null) && Debug.isOn(messages[4]))
				System.out.println(messages[5] + keyGen.getProvider());
			
			KeyPair keyPair = keyGen.generateKeyPair();
			privateKey = keyPair.getPrivate();
			PublicKey publicKey = keyPair.getPublic();
			if (publicKey instanceof DHPublicKey) {
				DHPublicKey dhPublicKey = (DHPublicKey)publicKey;
				publicValue = dhPublicKey.getY();
			} else {
				KeyFactory factory = null;
				if (ProviderSelector.useNamedProvider()) {
					factory = KeyFactory.getInstance(messages[3], messages[0]);
				} else {
					factory = KeyFactory.getInstance(messages[3], keyGen.getProvider());
				}
				
				if ((debug != null) && Debug.isOn(messages[4]))
					System.out.println(messages[2] + factory.getProvider());
				
				DHPublicKeySpec publicKeySpec = factory.getKeySpec(publicKey, DHPublicKeySpec.class);
				publicValue = publicKeySpec.getY();
			}
		} catch (GeneralSecurityException xGS) {
			throw new RuntimeException(messages[6], xGS);
		}
	}
	
	BigInteger getPublicValue() { return publicValue; }
	
	byte[] computeSharedSecret(BigInteger transmittedPublicValue) {
		try {
			if ((transmittedPublicValue.compareTo(BigInteger.ONE) <= 0) || (transmittedPublicValue.compareTo(prime) >= 0)) {
				if ((debug != null) && Debug.isOn(messages[4]))
					System.out.println(messages[9]);
				throw new RuntimeException(messages[7]);
			}
			
			KeyFactory factory = null;
			if (ProviderSelector.useNamedProvider()) {
				factory = KeyFactory.getInstance(messages[3], messages[0]);
			} else {
				factory = KeyFactory.getInstance(messages[3]);
			}
				
			if ((debug != null) && Debug.isOn(messages[4]))
				System.out.println(messages[2] + factory.getProvider());
				
			DHPublicKeySpec keySpec = new DHPublicKeySpec(transmittedPublicValue, prime, generator);
			PublicKey remotePublicKey = factory.generatePublic(keySpec);
			
			KeyAgreement keyAgreement = null;
			if (ProviderSelector.useNamedProvider()) {
				keyAgreement = KeyAgreement.getInstance(messages[3], messages[0]);
			} else {
				keyAgreement = KeyAgreement.getInstance(messages[3]);
			}
			
			if ((debug != null) && Debug.isOn(messages[4]))
				System.out.println(messages[10] + keyAgreement.getProvider());
				
			keyAgreement.init(privateKey);
			
			if ((debug != null) && Debug.isOn(messages[4]))
				System.out.println(messages[8] + keyAgreement.getProvider());
				
			keyAgreement.doPhase(remotePublicKey, true);
			return keyAgreement.generateSecret();
		} catch (GeneralSecurityException xGS) {
			throw new RuntimeException(messages[11], xGS);
		}
	}
	
	// A single-character string is first masked with one extra key
	private static char[] decodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x73;
		return chars;
	}
	
	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
				case 0: chars[i] ^= 40; break;
				case 1: chars[i] ^= 19; break;
				case 2: chars[i] ^= 63; break;
				case 3: chars[i] ^= 6; break;
				default: chars[i] ^= 115; break;
			}
		}
		return new String(chars).intern();
	}
}
