package org.pridato.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.Provider;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringObfuscatorTest {

    private Provider mBouncyCastle;

    /**
     * On a device the cipher comes from Android's Bouncy Castle provider, which takes the 4-byte
     * salt; here the JDK's own provider, which wants 8 bytes, stands before it.
     */
    @Before
    public void useAndroidsProvider() {
        // insertProviderAt does nothing for a provider that is already installed, so BC is removed
        // first; position 1 makes it the first choice.
        mBouncyCastle = Security.getProvider("BC");
        Security.removeProvider("BC");
        Security.insertProviderAt(mBouncyCastle, 1);
    }

    @After
    public void restoreProviders() {
        Security.removeProvider("BC");
        // Puts BC back, appended last, so later tests keep the JDK provider first.
        Security.addProvider(mBouncyCastle);
    }

    @Test
    public void roundTripsAndAnotherKeyCannotReadIt() {
        StringObfuscator obfuscator = new StringObfuscator(RuntimeEnvironment.getApplication(), "key one");
        String hidden = obfuscator.obfuscate("high score: 1200");

        assertNotEquals("high score: 1200", hidden);
        assertEquals("high score: 1200", obfuscator.deobfuscate(hidden));
        String other;
        // A wrong key may fail during decryption or give other text; both pass, since a thrown
        // exception becomes null.
        try {
            other = new StringObfuscator(RuntimeEnvironment.getApplication(), "key two").deobfuscate(hidden);
        } catch (RuntimeException e) {
            other = null;
        }
        assertNotEquals("high score: 1200", other);
    }
}
