/*
 * Decodes EBCDIC bytes as code page 037 and re-encodes them as US-ASCII over the same buffer.
 */
package com.melrotra.dmexpress.generic;

import java.nio.charset.Charset;

/**
 * Conversions between EBCDIC (code page 037) and ASCII.
 */
public final class EncodingConversionHelper {

	private static final Charset EBCDIC = Charset.forName("IBM037");
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private EncodingConversionHelper() {
	}

	/**
	 * Converts length bytes from offset in place. Characters without an ASCII form become '?'.
	 */
	public static void convEBCDICToASCII(byte[] buffer, int offset, int length) {
		byte[] ascii = new String(buffer, offset, length, EBCDIC).getBytes(ASCII);
		// Code page 037 maps each byte to one character and ASCII writes one byte per character,
		// so ascii holds exactly length bytes.
		System.arraycopy(ascii, 0, buffer, offset, length);
	}
}
