package com.evsario.utils;

import java.io.IOException;

/**
 * Base64 of the cabinet envelope and the log upload, handed on to the platform's codec: encoding
 * writes one line without breaks, decoding skips white space and rejects other foreign text.
 */
public final class Base64 {

	private Base64() {}

	public static String encodeBytes(byte[] source) {
		// NO_WRAP keeps the result on one line, with no trailing newline.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
