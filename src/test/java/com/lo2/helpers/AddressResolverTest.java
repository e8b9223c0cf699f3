/*
 * Checks that AddressResolver encrypts with the key stored under "encKey". With a key, a text
 * round-trips and the cipher differs from the plain text. Without one, encryption returns null and
 * decryption returns its input unchanged.
 */
package com.lo2.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application runs instead of the manifest's application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddressResolverTest {

    @Test
    public void encryptsAndDecryptsWithTheStoredKey() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit()
                .putString("encKey", "0123456789abcdef0123").commit();

        String cipher = AddressResolver.encryptValue(context, "meet me at noon");
        assertNotEquals("meet me at noon", cipher);
        assertEquals("meet me at noon", AddressResolver.decryptValue(context, cipher));
    }

    @Test
    public void withoutAKeyEncryptGivesNullAndDecryptKeepsTheText() {
        // Robolectric gives each test a fresh application, so the key stored by the other test is
        // not present here.
        Context context = RuntimeEnvironment.getApplication();
        assertNull(AddressResolver.encryptValue(context, "plain"));
        assertEquals("plain", AddressResolver.decryptValue(context, "plain"));
    }
}
