/*
 * Checks CheckValidity's length rules: upper limits are counted in bytes of the text, the minimum
 * in characters, and each refusal raises a toast giving its reason.
 */
package com.braravel.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braravel.AppDriver;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CheckValidityTest extends AppDriver {

	@Test
	public void lengthsAreCountedInBytesAndTheMinimumInCharacters() {
		// 36 digits pass and 37 fail, so the upper limit is 36 bytes.
		assertTrue(CheckValidity.isPasswordLengthValid(app, "123456789012345678901234567890123456", 8));
		assertFalse(CheckValidity.isPasswordLengthValid(app, "1234567890123456789012345678901234567", 8));
		assertEquals("Password must not be longer than 36 bytes", ShadowToast.getTextOfLatestToast());
		// 12 of these characters pass and 13 fail. That fits 3 bytes each against the 36-byte
		// limit: 36 bytes passes, 39 fails.
		assertTrue(CheckValidity.isPasswordLengthValid(app, "密码密码密码密码密码密码", 8));
		assertFalse(CheckValidity.isPasswordLengthValid(app, "密码密码密码密码密码密码密", 8));
		// Seven characters are under the minimum of 8 passed in.
		assertFalse(CheckValidity.isPasswordLengthValid(app, "1234567", 8));
		assertEquals("Password must have at least 8 characters", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyIsRefusedWithoutAMinimum() {
		// No minimum is passed in, yet an empty device name is still refused with its own message.
		assertFalse(CheckValidity.isDeviceNameLengthValid(app, ""));
		assertEquals("Device name must not be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(CheckValidity.isDeviceNameLengthValid(app, "x"));
		// Even with a null Context, an empty user name gives false rather than an exception.
		assertFalse(CheckValidity.isUsernameLengthValid(null, ""));
	}
}
