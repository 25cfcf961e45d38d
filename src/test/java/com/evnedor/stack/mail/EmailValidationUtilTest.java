/*
 * Checks emailIsValid on one well-formed address and on cases it must reject. These are null, an
 * overlong domain, a space, an empty or 65-character local part, a missing or dotless domain, a
 * trailing dot, and two addresses joined by a comma.
 */
package com.evnedor.stack.mail;

import static com.evnedor.stack.mail.EmailValidationUtil.emailIsValid;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EmailValidationUtilTest {

	@Test
	void appliesItsRules() {
		assertTrue(emailIsValid("zoe.martin@qs.example"));
		assertFalse(emailIsValid(null));
		assertFalse(emailIsValid("zoe@" + "a".repeat(250) + ".example"));
		assertFalse(emailIsValid("zoe martin@qs.example"));
		assertFalse(emailIsValid("@qs.example"));
		assertFalse(emailIsValid("a".repeat(65) + "@qs.example"));
		assertFalse(emailIsValid("zoe@"));
		assertFalse(emailIsValid("zoe@example"));
		assertFalse(emailIsValid("zoe@qs.example."));
		assertFalse(emailIsValid("zoe@qs.example,max@qs.example"));
	}
}
