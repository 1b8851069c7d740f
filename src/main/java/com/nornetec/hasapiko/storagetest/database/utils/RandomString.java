package com.nornetec.hasapiko.storagetest.database.utils;

import java.util.Random;

/**
 * Random strings of letters and digits of a fixed length.
 */
public class RandomString {
	private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final Random random = new Random();
	private final char[] buf;

	public RandomString(int length) {
		buf = new char[length];
	}

	public String nextString() {
		for (int i = 0; i < buf.length; i++)
			buf[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
		return new String(buf);
	}
}
