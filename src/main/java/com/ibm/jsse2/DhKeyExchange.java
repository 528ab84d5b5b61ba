/*
 * Performs one side of a Diffie-Hellman exchange over a fixed prime and generator. A constructor
 * fixes the group, generateKeyPair creates a key pair through the JCA and stores the private key
 * and public value, and computeSharedSecret combines that stored private key with the peer's
 * public value. Calls must come in that order, because computeSharedSecret reads the privateKey
 * set by generateKeyPair. Algorithm and provider names, debug texts and the built-in group
 * constants all come from a static table of masked strings that decodeString unmasks at class
 * load. Each GeneralSecurityException is rethrown wrapped in a RuntimeException.
 */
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
	/**
	 * The group used by every later call; publicValue stays null until generateKeyPair succeeds
	 * and then holds this side's Y, which getPublicValue returns.
	 */
	private BigInteger prime, generator, publicValue;
	private DHParameterSpec paramSpec;
	/**
	 * Written by generateKeyPair and read by computeSharedSecret, so a second generateKeyPair call
	 * replaces the key used for any later agreement.
	 */
	private PrivateKey privateKey;
	private SecureRandom random;
	
	/**
	 * Parsed from hex entries of messages in the static block; the boolean constructor chooses
	 * only between the default pair and the alt pair, while the other primes are left for package
	 * code to pass to the two-argument constructor.
	 */
	static final BigInteger defaultPrime, defaultGenerator, altPrime, altGenerator, prime768, prime1536, prime2048, prime3072, prime4096;

	/**
	 * The call checks debug for null before reading Debug.isOn, so tracing is skipped entirely
	 * when no instance is returned.
	 */
	private static final Debug debug = Debug.getInstance(decodeString(decodeChars("[`S")));
	/**
	 * Entries are read by index, as the trailing markers show. Static initializers run in textual
	 * order, so this array must stay above the static block that parses entries 12 to 20.
	 */
	private static String[] messages = {
		decodeString(decodeChars("{fQL0m")),																					//0
		decodeString(decodeChars("cvFV\022Aaxc\035Ma^r\034Z3Ot\034^z[c\001\0223")),																					//1
		decodeString(decodeChars("cvF@\022KgPt\012\010cMi\005AwZtI\010")),																					//2
		decodeString(decodeChars("l[")),																					//3
		decodeString(decodeChars("@rQb\000@rTc")),																					//4
		decodeString(decodeChars("cvFV\022Aaxc\035Ma^r\034Z3Vh\032\\z^j\032Rv[*SXaPp\032LvM<S")),																					//5
		decodeString(decodeChars("k|Jj\027\010}PrSOvQc\001IgZ&\007@v\037B;\010xZ\177SXrVt")),																					//6
		decodeString(decodeChars("l[\037v\006J\177VeS^rSs\026\010|JrSGu\037t\022FtZ")),																					//7
		decodeString(decodeChars("cvFG\024ZvZk\026Fg\037o\035AgVg\037AiZb_\010cMi\005AwZtI\010")),																					//8
		decodeString(decodeChars("xvZtT[3{NSXf]j\032K3Ig\037]v\037i\006\\3P`SZrQa\026")),																					//9
		decodeString(decodeChars("cvFG\024ZvZk\026Fg\037v\001GeVb\026Z)\037")),																					//10
		decodeString(decodeChars("k|Jj\027\010}PrSK|Rv\006\\v\037r\033M3{NS[{^t\026L3Lc\020ZvK")),																					//11
		decodeString(decodeChars("NuY`\025NuY`\025NuY`\025Np\0066\025Lr^4A\031%\007eA\033'\\2\020\036%\015>\021\020#[eBKw\0164J\030!\013cC\020+^0DKp\0102C\032#]d\026I%\014dB\033*]4A\035\"\013gC\020$\006>\026\033'\0172\027LvY?F\031*]5\020L ^2@\031q\0146AJ#^0\027N!\012`B\034 \0102\025M\"\0143EL%[3BK!\0133\026\034+\012dF\037%\0114FM$ZeEN'\013eG\032v\006gE\033$ZbEJ#]`\025\035p]0\025\034#\011dDMwZc@\020%]`\021\035r\007?JNr\012g\026\021u\0152B\031$\\2\021\031uZ0G\021!\0070E\035\"Ze\026\034&]5\027K!\0176DKq\007gB\036 ]`C\035*\007b\022\034+\0140BK&\012b@\021r\011?B\036 YgKNw\0152\020N&Y>@\036&\012bA\033w\\g@Iw\0060BK%\015`@\035%\0156K\035&\015d\021\021v[3A\021#\0101C\021%\0060EL%\0106\020\033&\013cGIq\\?K\030'Y7D\034%\\6KKr\016>A\031$\\5A\021#\012cG\036!Z5EKv\014d\026\033*Z1D\032p\016>CM+\0116@\021q\0151K\033r\015c\020\030$^4KNq\012eF\035wY6EN'\\3AK*[cAJp]`E\021&\012>B\037\"\0075J\021&\013?DKv^?F\036rZ3B\035w\0154E\031+\006>\025I#\0127C\031&\0104KM&^>\022Ir\\2ALr[5@\031$\017bC\034&\0171\022\033 ^>F\035!\016g\021Lu\016e\021I%\013c\020Nq\0073C\034&\007b\021Mu\017gKIv^1B\035$\012bC\036#\\1\027J \0061CN+\012gEM\"Z2\020\037r]`FIv\007e\027J#\0065@L$\016cKK*\013cC\034r\0153E\031*[e\026M [4A\036\"^bAMv\011d\025\031!Y`\022\030%[?KI#\0070GL+\0100C\032$\0145\026K+\011gE\034&\0157\025\032q\016>B\037$]4C\030p]d\026\031\"\0103D\037r\0117FL%\\1D\030*\007>\020\030q^bJ\034%Z4C\020v\0152\025I#\0102\026\035r]5B\034 [dFJu\\cCNw\0166KM']>AL\"\0156\022\021!\0166K\030\"\016gD\032 \\7AI$\0071\026\036w\010>K\037\"\006gB\030q[d\022\035q\0150J\021p\0144D\031+\011g\025\034v\0155\020\031r\0062E\020 \013dE\031&\017d\027I!\012>@M*\\gAIw\0132\020M+[d\021Jp\015b\021\030'[cKMu\0064\026\020vYeB\034\"Yd\026Kr^0A\020$\\3J\034$\013cEJp\0173\027\021*]4J\036'YgC\021#\\5\022\032!\0145\021I\"\0070F\031&]cDMw\016`E\031!\0061CKvZ4\027\037rYdK\031q[bD\036!\0161C\034+\016e\027\030#\011?B\032$[3\021\030&^gJ\021 ]2\026I*\007>\027\020u[b\020\031+\011`\025J$[eJ\030r\011eC\020u\013b\025\034 \012eJ\033'\0170@\031*\006`\025NuY`\025NuY`\025NuY`")),																					//12
		decodeString(decodeChars("i")),																					//13
		decodeString(decodeChars("NuY`\025NuY`\025NuY`\025N+]2D\021q\014gEM+[cK\036p\015?G\031+\007`CJu\015e\027\020%\\b\021\021&\017g\027J \011bCN%\016`\027\035\"Z2EN%\006eJ\021v[?FIqZ3\022\037q]dA\033#^0\026L\"[6\021\034&\0170\021\035 \0161A\020'Y`\025NuY`\025NuY`\025NuY")),																					//14
		decodeString(decodeChars("NuY`\025NuY`\025NuY`\025Np\0066\025Lr^4A\031%\007eA\033'\\2\020\036%\015>\021\020#[eBKw\0164J\030!\013cC\020+^0DKp\0102C\032#]d\026I%\014dB\033*]4A\035\"\013gC\020$\006>\026\033'\0172\027LvY?F\031*]5\020L ^2@\031q\0146AJ#^0\027N!\012`B\034 \0102\025M\"\0143EL%[3BK!\0133\026\034+\012dF\037%\0114FM$ZeEN'\013eG\032v\006gE\033$ZbEJ#]`\025\035p]0\025\034#\011dDMwZc@\020%]`\021\035r\007?JNr\012g\026\021u\0152B\031$\\2\021\031uZ0G\021!\0070E\035\"Ze\026\034&]5\027K!\0176DKq\007gB\036 ]`C\035*\007b\022\034+\0140BK&\012b@\021r\011?B\036 YgKNw\0152\020N&Y>@\036&\012bA\033w\\g@Iw\0060BK%\015`@\035%\0156K\035&\015d\021\021v[3A\021#\0101C\021%\0060EL%\0106\020\033&\013cGIq\\?K\030'Y7D\034%\\6KKr\016>A\031$\\5A\021#\012cG\036!Z5EKv\014d\026\033*Z1D\032p\016>CM+\0116@\021q\0151K\033r\015c\020\030$^4KNq\012eF\035wY6EN'\\3AK*[cAJp]`E\021&\012>B\037\"\0075J\021&\013?DKv^?F\036rZ3B\035w\0154E\031+\006>\025I#\0127C\031&\0104KM&^>\022Ir\\2ALr[5@\031$\017bC\034&\0171\022\033 ^>F\035!\016g\021Lu\016e\021I%\013c\020Nq\0073C\034&\007b\021Mu\017gKIv^1B\035$\012bC\036#\\1\027J \0061CN+\012gEM\"Z2\020\037r]`FIv\007e\027J#\0065@L$\016cKK*\013cC\034r\0153E\031*[e\026M [4A\036\"^bAMv\011d\025\031!Y`\022\030%[?KI#\0070GL+\0100C\032$\0145\026K+\011gE\034&\0157\025\032q\016>B\037$]4C\030p]d\026\031\"\0103D\037r\0117FL%\\1D\030*\007>\020\030q^bJ\034%Z4C\020v\0152\025I#\0102\026\035r]5B\034 [dFJu\\cCNw\0166KM']>AL\"\0156\022\021 ^bAKrY`\025NuY`\025NuY`\025NuY")),																					//15
		decodeString(decodeChars("NuY`\025NuY`\025NuY`\025Np\0066\025Lr^4A\031%\007eA\033'\\2\020\036%\015>\021\020#[eBKw\0164J\030!\013cC\020+^0DKp\0102C\032#]d\026I%\014dB\033*]4A\035\"\013gC\020$\006>\026\033'\0172\027LvY?F\031*]5\020L ^2@\031q\0146AJ#^0\027N!\012`B\034 \0102\025M\"\0143EL%[3BK!\0133\026\034+\012dF\037%\0114FM$ZeEN'\013eG\032v\006gE\033$ZbEJ#]`\025\035p]0\025\034#\011dDMwZc@\020%]`\021\035r\007?JNr\012g\026\021u\0152B\031$\\2\021\031uZ0G\021!\0070E\035\"Ze\026\034&]5\027K!\0176DKq\007gB\036 ]`C\035*\007b\022\034+\0140BK&\012b@\021r\011?B\036 YgKNw\0152\020N&Y>@\036&\012bA\033w\\g@Iw\0060BK%\015`@\035%\0156K\035&\015d\021\021v[3A\021#\0101C\021%\0060EL%\0106\020\033&\013cGIq\\?K\030'Y7D\034%\\6KKr\016>A\031$\\5A\021#\012cG\036!Z5EKv\014d\026\033*Z1D\032p\016>CM+\0116@\021q\0151K\033r\015c\020\030$^4KNq\012eF\035wY6EN'\\3AK*[cAJp]`E\021&\012>B\037\"\0075J\021&\013?DKv^?F\036rZ3B\035w\0154E\031+\006>\025I#\0127C\031&\0104KM&^>\022Ip^gE\020uY`\025NuY`\025NuY`\025Nu")),																					//16
		decodeString(decodeChars("NuY`\025NuY`\025NuY`\025Np\0066\025Lr^4A\031%\007eA\033'\\2\020\036%\015>\021\020#[eBKw\0164J\030!\013cC\020+^0DKp\0102C\032#]d\026I%\014dB\033*]4A\035\"\013gC\020$\006>\026\033'\0172\027LvY?F\031*]5\020L ^2@\031q\0146AJ#^0\027N!\012`B\034 \0102\025M\"\0143EL%[3BK!\0133\026\034+\012dF\037%\0114FM$ZeEN'\013eG\032v\006gE\033$ZbEJ#]`\025\035p]0\025\034#\011dDMwZc@\020%]`\021\035r\007?JNr\012g\026\021u\0152B\031$\\2\021\031uZ0G\021!\0070E\035\"Ze\026\034&]5\027K!\0176DKq\007gB\036 ]`C\035*\007b\022\034+\0140BK&\012b@\021r\011?B\036 YgKNw\0152\020N&Y>@\036&\012bA\033w\\g@Iw\0060BK%\015`@\035%\0156K\035&\015d\021\021v[3A\021#\0101C\021%\0060EL%\0106\020\033&\013cGIq\\?K\030'Y7D\034%\\6KKr\0155D\033!\010`\025NuY`\025NuY`\025NuY`")),																					//17
		decodeString(decodeChars("NuY`\025NuY`\025NuY`\025Np\0066\025Lr^4A\031%\007eA\033'\\2\020\036%\015>\021\020#[eBKw\0164J\030!\013cC\020+^0DKp\0102C\032#]d\026I%\014dB\033*]4A\035\"\013gC\020$\006>\026\033'\0172\027LvY?F\031*]5\020L ^2@\031q\0146AJ#^0\027N!\012`B\034 \0102\025M\"\0143EL%[3BK!\0133\026\034+\012dF\037%\0114FM$ZeEN'\013eG\032v\006gE\033r\0140A\030uY`\025NuY`\025NuY`\025Nu")),																					//18
		decodeString(decodeChars("i")),																					//19
		decodeString(decodeChars("NuY`\025NuY`\025NuY`\025Np\0066\025Lr^4A\031%\007eA\033'\\2\020\036%\015>\021\020#[eBKw\0164J\030!\013cC\020+^0DKp\0102C\032#]d\026I%\014dB\033*]4A\035\"\013gC\020$\006>\026\033'\0172\027LvY?F\031*]5\020L ^2@\031q\0146AJ#^0\027N!\012`B\034 \0102\025M\"\0143EL%[3BK!\0133\026\034+\012dF\037%\0114FM$ZeEN'\013eG\032v\006gE\033$ZbEJ#]`\025\035p]0\025\034#\011dDMwZc@\020%]`\021\035r\007?JNr\012g\026\021u\0152B\031$\\2\021\031uZ0G\021!\0070E\035\"Ze\026\036&\014>BNuY`\025NuY`\025NuY`\025N")),																					//20
	};
	
	static {
		// Each constant is parsed in base 16, so the decoded entry must be valid hex or class
		// loading fails with NumberFormatException.
		defaultPrime = new BigInteger(messages[20], 16);
		defaultGenerator = new BigInteger(messages[19], 16);
		
		prime768 = new BigInteger(messages[18], 16);
		prime1536 = new BigInteger(messages[17], 16);
		prime2048 = new BigInteger(messages[16], 16);
		prime3072 = new BigInteger(messages[15], 16);
		altPrime = new BigInteger(messages[14], 16);
		altGenerator = new BigInteger(messages[13], 16);
		prime4096 = new BigInteger(messages[12], 16);		
	}
	
	/**
	 * Selects one of the two built-in prime and generator pairs; the other built-in primes are
	 * reachable only through the two-argument constructor.
	 */
	DhKeyExchange(boolean useAltParams) {
		if (useAltParams) {
			prime = altPrime;
			generator = altGenerator;
		} else {
			prime = defaultPrime;
			generator = defaultGenerator;
		}
	}
	
	/**
	 * Stores the values without checking them; a null prime is not noticed until generateKeyPair
	 * calls bitLength or computeSharedSecret compares against it.
	 */
	DhKeyExchange(BigInteger prime, BigInteger generator) {
		this.prime = prime;
		this.generator = generator;
	}
	
	BigInteger getPrime() { return prime; }
	
	BigInteger getGenerator() { return generator; }
	
	/**
	 * Generates this side's key pair for the stored group, keeps the private key and extracts the
	 * public value Y, converting it through a KeyFactory when the provider's key type does not
	 * expose Y directly.
	 */
	void generateKeyPair(SecureRandom random, int keyLength) {
		try {
			// Only 512 is kept as given; any other request is replaced by the prime's size. For
			// example, with a 2048-bit prime a request of 1024 becomes 2048, while a request of
			// 512 stays 512.
			if (keyLength != 512)
				keyLength = prime.bitLength();
			
			// In DHParameterSpec the third argument is the bit length of the private exponent.
			DHParameterSpec specification = new DHParameterSpec(prime, generator, keyLength);
			KeyPairGenerator keyGen = null;
			// The two-argument getInstance takes the algorithm name from messages[3] and the
			// provider name from messages[0]; otherwise the first provider supporting the
			// algorithm is used.
			if (ProviderSelector.useNamedProvider()) {
				keyGen = KeyPairGenerator.getInstance(messages[3], messages[0]);
			} else {
				keyGen = KeyPairGenerator.getInstance(messages[3]);
			}
			
			if ((debug != null) && Debug.isOn(messages[4]))
				System.out.println(messages[1] + keyGen.getProvider());
			
			// A provider that rejects the parameters throws InvalidAlgorithmParameterException,
			// which the catch below wraps.
			keyGen.initialize(specification);
			
			if ((debug != null) && Debug.isOn(messages[4]))
				System.out.println(messages[5] + keyGen.getProvider());
			
			KeyPair keyPair = keyGen.generateKeyPair();
			privateKey = keyPair.getPrivate();
			PublicKey publicKey = keyPair.getPublic();
			// Reads Y directly when the provider returns the standard interface; the else branch
			// is needed for providers whose key class does not implement DHPublicKey.
			if (publicKey instanceof DHPublicKey) {
				DHPublicKey dhPublicKey = (DHPublicKey)publicKey;
				publicValue = dhPublicKey.getY();
			} else {
				KeyFactory factory = null;
				if (ProviderSelector.useNamedProvider()) {
					factory = KeyFactory.getInstance(messages[3], messages[0]);
				} else {
					// The factory comes from the same provider as the generator so that it can
					// convert that provider's own key class.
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
	
	/**
	 * Checks the peer's public value, turns it into a PublicKey, runs a single-phase KeyAgreement
	 * with the stored private key and returns the raw secret bytes. A null argument fails at the
	 * first compareTo with NullPointerException.
	 */
	byte[] computeSharedSecret(BigInteger transmittedPublicValue) {
		try {
			// Accepts only 1 < Y < p-1. For example, with p = 23 the values 2 through 21 pass,
			// while 0, 1, 22 and anything larger are rejected.
			if ((transmittedPublicValue.compareTo(BigInteger.ONE) <= 0) || (transmittedPublicValue.compareTo(prime.subtract(BigInteger.ONE)) >= 0)) {
				if ((debug != null) && Debug.isOn(messages[4]))
					System.out.println(messages[9]);
				// This exception is not a GeneralSecurityException, so it is not caught below and
				// reaches the caller without being wrapped.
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
				
			// The peer key is built with this object's own prime and generator, so both sides must
			// use the same group.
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
				
			// Requires privateKey from an earlier generateKeyPair.
			keyAgreement.init(privateKey);
			
			if ((debug != null) && Debug.isOn(messages[4]))
				System.out.println(messages[8] + keyAgreement.getProvider());
				
			// Passing true marks this as the last phase, which fits a two-party exchange where the
			// single peer key completes the agreement.
			keyAgreement.doPhase(remotePublicKey, true);
			return keyAgreement.generateSecret();
		} catch (GeneralSecurityException xGS) {
			throw new RuntimeException(messages[11], xGS);
		}
	}
	
	// A single-character string is first masked with one extra key
	private static char[] decodeChars(String str) {
		// A one-character input gets an extra XOR with 0x73 here, on top of the per-position key
		// that decodeString applies afterwards.
		char[] chars = str.toCharArray();
		if (chars.length == 1)
			chars[0] ^= 0x73;
		return chars;
	}
	
	/**
	 * XORs each char in place with a key that repeats every five positions (40, 19, 63, 6, 115),
	 * so the same call that masks a string also unmasks it.
	 */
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
		// Interning means equal decoded texts share one String instance.
		return new String(chars).intern();
	}
}
