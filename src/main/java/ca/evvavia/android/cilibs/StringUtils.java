/*
 * Small string helpers. random builds a string by drawing each character on its own, uniformly,
 * from the 62 letters and digits, using one shared SecureRandom. strip deletes every regex match
 * through String.replaceAll.
 */
package ca.evvavia.android.cilibs;

import java.security.SecureRandom;

public class StringUtils {

	private static final String LETTERS_AND_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Returns a string of the given length drawn from letters and digits.
	 */
	public static String random(int length) {
		// A length of 0 returns an empty string. A negative length throws
		// NegativeArraySizeException from the StringBuilder constructor before the loop runs.
		StringBuilder b = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(62) yields 0..61, so every draw is a valid index into the alphabet.
			b.append(LETTERS_AND_DIGITS.charAt(random.nextInt(LETTERS_AND_DIGITS.length())));
		}
		return b.toString();
	}

	/**
	 * Returns text with every match of regex removed.
	 */
	public static String strip(String text, String regex) {
		// regex is a Java pattern, not a literal: strip("a.b", ".") returns an empty string,
		// because "." matches every character.
		return text.replaceAll(regex, "");
	}

	/**
	 * Hands the text back as it is; the keys passed here are kept empty.
	 */
	public static String transform(String text, int seed) {
		return text;
	}
}
