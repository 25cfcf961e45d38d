package com.evnedor.stack.mail;

import com.google.common.base.CharMatcher;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class EmailValidationUtil {

	private EmailValidationUtil() {}

	/**
	 * Poor and simple check whether email is valid. It can be from invalid input with surrounding spaces or badly
	 * formated file names.
	 *
	 * @param email the email input to be checked.
	 * @return true if the email passes the checks and parses as a single address.
	 */
	public static boolean emailIsValid(String email)
	{
		// 250 is a fixed upper bound on the whole address.
		if (email == null || email.length() > 250) return false;
		if (CharMatcher.whitespace().matchesAnyOf(email)) return false;

		int pos = email.lastIndexOf('@');
		// pos < 1 rejects an empty local part; e.g. "@x.io" gives pos 0.
		if (pos < 1 || pos > 64) return false; // local part is limited to 64 chars
		// e.g. "a@b" has length 3 and pos 1, so 1+2 > 3 and it is rejected.
		if (pos+2 > email.length()) return false; // leave room for 2 domain chars
		// we don't need to verify anything before @

		// verify the domain part

		int rdot = email.indexOf('.', pos+2);
		// The dot search starts at pos+2, so "a@.io" fails: the domain needs at least one
		// character before the dot.
		if (rdot == -1) return false; // require one dot
		if (email.endsWith(".")) return false;

		// Last check: JavaMail must parse the string into exactly one address, which rejects
		// comma-separated lists.
		try {
			InternetAddress[] emailAddr = InternetAddress.parse(email);
			return emailAddr.length == 1;
		} catch(AddressException ex){
			return false;
		}
	}

}
