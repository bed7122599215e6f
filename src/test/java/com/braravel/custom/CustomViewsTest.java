/*
 * Checks two input widgets. AutoCompleteEditView tests its whole text against a regular expression
 * and shows the given message as its error. DataCheckEditTextPreference accepts only port numbers
 * from 1024 to 65535.
 */
package com.braravel.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braravel.AppDriver;

import org.junit.Test;

public class CustomViewsTest extends AppDriver {

	@Test
	public void formatCheckMatchesTheWholeTextAndShowsTheError() {
		AutoCompleteEditView view = new AutoCompleteEditView(app);
		view.setAdapterString("^[a-zA-Z0-9_]{1,36}$", "bad id", null, "hint");
		view.setText("AB_12");
		assertTrue(view.isCheckOK());
		assertNull(view.getError());
		// The pattern is anchored at both ends, so the single '-', which is outside the character
		// class, fails the whole text.
		view.setText("AB-12");
		assertFalse(view.isCheckOK());
		assertEquals("bad id", view.getError().toString());

		// With the three-argument overload and no pattern, empty text passes and any text such as
		// "x" fails.
		view.setAdapterString(null, null, null);
		view.setText("");
		assertTrue(view.isCheckOK());
		view.setText("x");
		assertFalse(view.isCheckOK());
	}

	@Test
	public void portMustBeANumberFrom1024To65535() {
		DataCheckEditTextPreference preference = new DataCheckEditTextPreference(app);
		// 1023 and 65536 sit just outside the range. "99999999999" is too big for an int, so it
		// must be refused rather than wrap around. Empty and non-numeric text must fail too.
		String[] bad = {"", "80", "1023", "65536", "abc", "99999999999"};
		for (String text : bad) {
			preference.getEditText().setText(text);
			assertFalse(text, preference.isDataValid());
		}
		for (String text : new String[] {"1024", "8080", "65535"}) {
			preference.getEditText().setText(text);
			assertTrue(text, preference.isDataValid());
		}
	}
}
