/*
 * Checks that TwyxtPrefs reads the login flag from the same preferences file other code writes to
 * directly, and that it stores and returns the user and partner uuids.
 */
package com.lo2.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwyxtPrefsTest {

	@Test
	public void keepsTheLoginStateTheLoginCodeWrites() {
		Context context = RuntimeEnvironment.getApplication();
		// A fresh application reports logged out, and the user uuid reads as the placeholder
		// "uuid-not-found".
		assertFalse(TwyxtPrefs.isLoggedIn(context));
		assertEquals("uuid-not-found", TwyxtPrefs.getUserUuid(context));

		// The login callbacks write the flag straight into the "Twyxt" file.
		context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putBoolean("loggedin", true).commit();
		// commit writes synchronously, so the flag is already in place when TwyxtPrefs reads it.
		TwyxtPrefs.setUserUuid(context, "user-1");
		TwyxtPrefs.setPartnerUuid(context, "user-2");

		assertTrue(TwyxtPrefs.isLoggedIn(context));
		assertEquals("user-1", TwyxtPrefs.getUserUuid(context));
		assertEquals("user-2", TwyxtPrefs.getPartnerUuid(context));

		// Sign-out (LogoutClickListener) clears the same flag.
		context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putBoolean("loggedin", false).commit();
		assertFalse(TwyxtPrefs.isLoggedIn(context));
	}
}
