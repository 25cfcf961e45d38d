/*
 * Turns SecureRandom bytes into URL-safe base-64 strings of a requested length.
 */
package com.evnedor.stack.utils;

import com.google.common.base.CharMatcher;

import java.security.SecureRandom;
import java.util.Base64;

public class StringGenerator {
	private StringGenerator() {}
	
	public static String generateOwaspPassword() {
		String res;
		do {
			res = generateUrlBase64(20);
		} while (CharMatcher.JAVA_DIGIT.matchesNoneOf(res) || CharMatcher.JAVA_LOWER_CASE.matchesNoneOf(res) || CharMatcher.JAVA_UPPER_CASE.matchesNoneOf(res));
		return res;
	}
	
	public static String generateUrlBase64(int length) {
		// Allocates bytes for the length rounded up to whole 4-character groups: length 20 gives 5
		// * 3 = 15 bytes, and 22 gives 6 * 3 = 18 bytes (24 characters, cut to 22).
		int byteLength = (length / 4 + (length % 4 == 0 ? 0 : 1)) * 3;
		byte[] bytes = new byte[byteLength];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().encodeToString(bytes).substring(0, length);
	}
}
