/*
 * Runs both sides of a Diffie-Hellman agreement through DhKeyExchange for the default group, the
 * alternative group, the named provider and an explicit prime with generator 2. The prime's bit
 * length tells which group was used. It also checks the bit lengths of the other built-in primes,
 * and that peer values outside 2 to p - 2 are refused.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DhKeyExchangeTest {

    private static final SecureRandom RANDOM = new SecureRandom();

    @AfterEach
    void useDefaultProviders() {
        // The property is read on each call, so clearing it keeps the named provider out of later
        // tests.
        System.clearProperty("jsse.useNamedProvider");
    }

    @Test
    void partiesAgreeOnTheDefaultGroup() {
        // false selects the group with a 1024-bit prime.
        assertEquals(1024, agree(new DhKeyExchange(false), new DhKeyExchange(false), 0));
    }

    @Test
    void partiesAgreeOnTheAlternativeGroupWithA512BitExponent() {
        // true selects a 512-bit prime, and 512 is also passed as the key length.
        assertEquals(512, agree(new DhKeyExchange(true), new DhKeyExchange(true), 512));
    }

    @Test
    void partiesAgreeThroughTheNamedProvider() {
        System.setProperty("jsse.useNamedProvider", "true");
        assertEquals(1024, agree(new DhKeyExchange(false), new DhKeyExchange(false), 0));
    }

    @Test
    void partiesAgreeOnAGivenGroupAndTheFurtherPrimesHaveTheirSizes() {
        BigInteger[] primes = {DhKeyExchange.prime768, DhKeyExchange.prime1536,
            DhKeyExchange.prime2048, DhKeyExchange.prime3072, DhKeyExchange.prime4096};
        int[] sizes = {768, 1536, 2048, 3072, 4096};
        for (int i = 0; i < primes.length; i++) {
            assertEquals(sizes[i], primes[i].bitLength());
        }
        BigInteger two = BigInteger.TWO;
        assertEquals(768, agree(new DhKeyExchange(DhKeyExchange.prime768, two),
            new DhKeyExchange(DhKeyExchange.prime768, two), 0));
    }

    @Test
    void peerValuesOutsideTwoToPMinusTwoAreRefused() {
        DhKeyExchange party = new DhKeyExchange(false);
        party.generateKeyPair(RANDOM, 0);
        // 1 and p both lie outside the accepted range.
        assertThrows(RuntimeException.class, () -> party.computeSharedSecret(BigInteger.ONE));
        assertThrows(RuntimeException.class,
            () -> party.computeSharedSecret(DhKeyExchange.defaultPrime));
        // p - 1 is refused by the range check itself, before any provider sees it
        BigInteger pMinusOne = DhKeyExchange.defaultPrime.subtract(BigInteger.ONE);
        assertNull(assertThrows(RuntimeException.class,
            () -> party.computeSharedSecret(pMinusOne)).getCause());
    }

    // returns the prime's size in bits once both sides computed the same secret
    private static int agree(DhKeyExchange a, DhKeyExchange b, int keyLength) {
        // Both parties need key pairs before either can compute; each then combines the other's
        // public value with its own pair, and the two results must match byte for byte.
        a.generateKeyPair(RANDOM, keyLength);
        b.generateKeyPair(RANDOM, keyLength);
        byte[] secret = a.computeSharedSecret(b.getPublicValue());
        assertArrayEquals(secret, b.computeSharedSecret(a.getPublicValue()));
        return a.getPrime().bitLength();
    }
}
