/*
 * Decides whether a TLS socket factory, server socket factory or engine may be used by requiring
 * each cipher suite it reports as supported to appear in a fixed set of allowed names, and throws
 * a RuntimeException otherwise. Every text the class uses, including log lines, exception texts,
 * the debug option name and the allowed names, is stored as XOR-transformed literals. The class
 * initializer restores them through toXorChars and then fromXorChars before any public method can
 * run. The three public checkCipherSuites overloads share one private test, areSuitesAllowed,
 * which upper-cases each name, looks it up, and records the verdict for each distinct suite list
 * in a static table so repeated checks of the same list skip the lookup loop.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/*
 * Checks that every cipher suite supported by a socket factory, server
 * socket factory or engine is in the set of allowed suites.
 */
public class ExportControl {

    /**
     * Log and exception texts, held in transformed form and addressed only by position: 1 is the
     * name passed to Debug.isOn, 0, 10 and 11 are exception texts, and the rest are log lines. The
     * static block below overwrites each entry with its restored string, so the array is only
     * meaningful once class initialization has finished.
     */
    private final static String[] messages = new String[] {
            "\037&YfQ+\034{F\037?\000eSP>\001f\003^l\026|SW)\0075PJ%\001p\003K$\024a\003V?U{LKl\024yOP;\020q",
            ")\015eLM8\026zMK>\032y",
            "l\024yOP;\020q",
            "l\024yOP;\020q\003\027/\024vKZ(\\",
            "\002\0325@^/\035pG\037>\020fVS8Y5@W)\026~JQ+UpB\\$UfVV8\020",
            "\017\034eKZ>UfVV8\020f\003^>\020",
            "l\033zW",
            "\017\024vKZ(O5@V<\035pQ\037?\000|WZ?UtQZ",
            "\017\035p@T%\033r\003\\%\005}FMl\006`JK)\006",
            "\017\034eKZ>UfVV8\0205MP8UtOS#\002pG\005l",
            "\037&YpP/\036pWy-\026aLM5UfVO<\032gWLl\0245@V<\035pQ\037?\000|WZl\001}BKl\034f\003Q#\0015BS \032bF[",
            "\037&YpZ>\003pQl#\026~FK\012\024vWP>\0145PJ<\005zQK?Ut\003\\%\005}FMl\006`JK)UaK^8U|P\037\"\032a\003^ \031zTZ(",
    };

    static {
        // Runs after the array initializer above because static initializers execute in source
        // order. Each element is passed through toXorChars and fromXorChars and written back, so
        // an entry left out here would keep its transformed form. Applying XOR with the same key a
        // second time cancels the first, which is how the stored chars become the intended text
        // again.
        messages[0] = fromXorChars(toXorChars(messages[0]));
        messages[1] = fromXorChars(toXorChars(messages[1]));
        messages[2] = fromXorChars(toXorChars(messages[2]));
        messages[3] = fromXorChars(toXorChars(messages[3]));
        messages[4] = fromXorChars(toXorChars(messages[4]));
        messages[5] = fromXorChars(toXorChars(messages[5]));
        messages[6] = fromXorChars(toXorChars(messages[6]));
        messages[7] = fromXorChars(toXorChars(messages[7]));
        messages[8] = fromXorChars(toXorChars(messages[8]));
        messages[9] = fromXorChars(toXorChars(messages[9]));
        messages[10] = fromXorChars(toXorChars(messages[10]));
        messages[11] = fromXorChars(toXorChars(messages[11]));
    }

    // debug instance
    private final static Debug debug = Debug.getInstance(fromXorChars(toXorChars("?\006y")));

    // set of allowed cipher suites
    private final static HashSet allowedSuites = new HashSet(Arrays.asList(
            new String[] { fromXorChars(toXorChars("\037&Y|m\0374Jtv\030=Jmj\0009Jn{y")),
            fromXorChars(toXorChars("\037&Y|m\0374Jtv\030=Jmj\0009Jpw\015")),
            fromXorChars(toXorChars("\037&Y|m\0374Jfg\034:Gw`\033<Ak`\0366!|\013|*Xg\012")),
            fromXorChars(toXorChars("\037&Y|m\0374Jtv\030=Jq|x*$\021\007\0238Q\026")),
            fromXorChars(toXorChars("\037&Y|m\0374Jtv\030=Jq|x*$\021\007\023&]b")),
            fromXorChars(toXorChars("\037&Y|m\0374Jfg\034:Gw`\033<Ak`\0366'||\0166J\027\017\0238Q\026")),
            fromXorChars(toXorChars("\037&Y|m\0374Jfg\034:Gw`\033<Ak`\0100F\027\017\0236W``\037=T")),

            fromXorChars(toXorChars("\037&Y|m\0374Jtv\030=Jgz\037*Va|\023&]b")),
            fromXorChars(toXorChars("\037&Y|m\0374Jtv\030=J\020{\011&Jf{\011*Va|\023&]b")),
            fromXorChars(toXorChars("\0309F|m\0374Jtv\030=Jbz\037*$\021\007\0236W``\037=T")),
            fromXorChars(toXorChars("\0309F|m\0374Jtv\030=Jbz\037*'\026\011\0236W``\037=T")),
            fromXorChars(toXorChars("\037&Y|{\0040Jgl\037*P{o\003'A|h\005!]|{\011&!\023`\0177V|l\0044")),
            fromXorChars(toXorChars("\037&Y|{\0040Jgl\037*Bjk\004*Qfl\0236W``\037=T")),
            fromXorChars(toXorChars("\037&Y|{\0040Jgl\037*Bjk\004*&gz\037*Pgz\0236W``\037=T")),
            fromXorChars(toXorChars("\0309F|{\0040Jgl\037*Bjk\004*Tfl\023D'\033`\0177V|l\0044")),

            fromXorChars(toXorChars("\0309F|{\0040Jgl\037*Bjk\004*Tfl\023G \025`\0177V|l\0044")),
            fromXorChars(toXorChars("\037&Y|{\0040Jql\015*P{o\003'A|h\005!]|{\011&!\023`\0177V|l\0044")),
            fromXorChars(toXorChars("\037&Y|{\0040Jql\015*Bjk\004*Qfl\0236W``\037=T")),
            fromXorChars(toXorChars("\037&Y|{\0040Jql\015*Bjk\004*&gz\037*Pgz\0236W``\037=T")),
            fromXorChars(toXorChars("\0309F|{\0040Jql\015*Bjk\004*Tfl\023D'\033`\0177V|l\0044")),

            fromXorChars(toXorChars("\0309F|{\0040Jql\015*Bjk\004*Tfl\023G \025`\0177V|l\0044")),
            fromXorChars(toXorChars("\037&Y|{\004*Tmp\002*P{o\003'A|h\005!]|m\017AJ\027\017\0238Q\026")),
            fromXorChars(toXorChars("\037&Y|{\004*Tmp\002*Bjk\004*G`\013\023D'\033`\0011 ")),
            fromXorChars(toXorChars("\037&Y|{\004*Tmp\002*P{o\003'A|h\005!]|{\011&!\023`\0177V|l\0044")),
            fromXorChars(toXorChars("\037&Y|{\004*Tmp\002*Bjk\004*Qfl\0236W``\037=T")),
            fromXorChars(toXorChars("\037&Y|{\004*Tmp\002*Bjk\004*&gz\037*Pgz\0236W``\037=T")),
            fromXorChars(toXorChars("\0309F|{\004*Tmp\002*Bjk\004*Tfl\023D'\033`\0177V|l\0044")),
            fromXorChars(toXorChars("\0309F|{\004*Tmp\002*Bjk\004*Tfl\023G \025`\0177V|l\0044")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),

            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")) }));

    // Cache mapping seen cipher sets with result 
    private static Hashtable resultCache = new Hashtable(5);

    // log a message if debugging is on
    private static void log(String msg) {
        // Output goes only to standard output, and only when the Debug instance exists and
        // Debug.isOn accepts the option name in messages[1]. Otherwise the message is dropped,
        // though callers have already built the string.
        if ((debug != null) && Debug.isOn(messages[1])) {
            System.out.println(msg);
        }
    }

    /*
     * Accepts java names for suites. Return true if all the suites in this set
     * are allowed, else return false. This implements a cache for 
     * performance purposes.
     */
    private final static boolean areSuitesAllowed(String[] ciphers) {

        // The verdict starts as true and only the loop below can turn it false. The cached Boolean
        // is consulted first, so in the usual case the HashSet scan runs just once per distinct
        // list.
        boolean result;
        log(messages[8]);

        // A null or empty list counts as allowed and returns before the cache is touched, so such
        // lists never get a cache entry.
        if (ciphers == null || ciphers.length == 0) {
            return true;
        }

        // List equality compares elements one by one and in order. Two arrays with the same names
        // in the same order therefore share one cache entry, while the same names in another order
        // form a separate key.
        List ciphersList = Arrays.asList(ciphers);

        // if set is contained in cache return cached result
        Boolean lookupResult = (Boolean) resultCache.get(ciphersList);
        // A miss means this exact list has not been checked yet, and the loop below decides the
        // result.
        if (lookupResult == null) {
            log(messages[4]);
            // start by assuming result is true
            result = true;

            // check suite against every member of allowedSuites, reject if we
            // find
            // one that has no match
            for (int i = 0; i < ciphers.length; i++) {

                // Names are upper-cased before lookup, so the case of the caller's names does not
                // matter. An allowed name can only ever match if it is stored in upper case.
                if (!allowedSuites.contains(ciphers[i].toUpperCase())) {
                    // no match found
                    log(messages[9] + ciphers[i]);
                    // The loop does not stop at the first rejected name, so every disallowed suite
                    // in the list gets its own log line before the result is returned.
                    result = false;
                }
            }

            // update cache ... need to synchronize as multiple threads could
            // be accessing this
            synchronized (ExportControl.class) {
                // Hashtable methods are themselves synchronized, and the extra lock on the class
                // object groups the put with any other code locking ExportControl.class. If two
                // threads miss at once, both compute the same verdict and the later put overwrites
                // an equal value. Entries are never removed, so each distinct list stays cached
                // for the life of the class.
                resultCache.put(ciphersList, result ? Boolean.TRUE : Boolean.FALSE);
            }

            // log result of test

            log(messages[5] + (result ? "" : messages[6])
                    + messages[2]);

        } else { // get value from cache

            // A hit returns the stored verdict without scanning, so a list that was rejected once
            // is rejected again without any per-suite log lines.
            result = (lookupResult).booleanValue();

            // now log value from cache
            log(messages[7] + (result ? "" : messages[6])
                    + messages[3]);
        }
        return result;
    }

    /**
     * Checks the suites the factory reports as supported, not the ones a socket later enables. A
     * rejected factory causes an unchecked RuntimeException carrying messages[10], and a null
     * factory fails with NullPointerException at the call.
     */
    public final static void checkCipherSuites(SSLSocketFactory ssf) {
        if (!areSuitesAllowed(ssf.getSupportedCipherSuites())) {
            throw new RuntimeException(messages[10]);
        }
    }

    /**
     * Same test for a server socket factory; only the exception text differs, taken from
     * messages[11].
     */
    public final static void checkCipherSuites(SSLServerSocketFactory ssf) {
        if (!areSuitesAllowed(ssf.getSupportedCipherSuites())) {
            throw new RuntimeException(messages[11]);
        }
    }

    /**
     * Same test for an engine, again over its supported list rather than its enabled list,
     * reporting failure with messages[0].
     */
    public final static void checkCipherSuites(SSLEngine engine) {
        if (!areSuitesAllowed(engine.getSupportedCipherSuites())) {
            throw new RuntimeException(messages[0]);
        }
    }

    /**
     * First of the two steps applied to every stored literal; it changes the characters only when
     * the string is exactly one character long.
     */
    private static char[] toXorChars(String s) {
        // toCharArray returns a new array, so the in-place XOR in fromXorChars never alters the
        // source string.
        char[] toRet = s.toCharArray();
        // only a single-character string has its character XORed with 0x3F
        switch (toRet.length) {
            // Strings of two or more characters pass through unchanged, so for them fromXorChars
            // alone determines the result.
            default:
                return toRet;

            // A one-character string gets two XORs: 0x3F here, then the index-0 key 'L' (0x4C) in
            // fromXorChars. Because XOR is associative this equals a single XOR with 0x3F ^ 0x4C,
            // which is 0x73.
            case 1:
                toRet[0] ^= 0x3F;
                return toRet;
            case 0:
                return toRet;
        }
    }

    // XOR every char with a five-value repeating key
    private static String fromXorChars(char[] c) {
        // Position i selects key i % 5, so the key repeats every five chars. Indexes 0, 5 and 10
        // use 'L', 1 and 6 use 'u', 7 uses 21 (since 7 % 5 = 2), 8 uses '#', and 4 and 9 fall to
        // the default '?'.
        int i = 0;
        int j = c.length;
        for (; i < j; i++)
            switch (i % 5) {
                case 0:
                    c[i] ^= 'L';
                    break;
                case 1:
                    c[i] ^= 'u';
                    break;
                case 2:
                    c[i] ^= 21;
                    break;
                case 3:
                    c[i] ^= '#';
                    break;
                default:
                    c[i] ^= '?';
                    break;
            }

        // The XOR has already changed the caller's array in place before the String copies it.
        // intern returns one shared instance per distinct text, so identical restored strings
        // resolve to the same String object.
        return new String(c).intern();
    }
}
