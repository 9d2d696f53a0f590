/*
 * Converts between bytes and text: hex rendering of a byte range, writing a non-negative int as
 * zero-padded ASCII digit bytes, and parsing a digit field that may be ASCII or EBCDIC.
 * bytesToPositiveInt tries ASCII first. Only if that fails does it convert a copy of the bytes
 * from EBCDIC and retry. If both fail, it throws with a hex dump of the field.
 */
package com.melrotra.dmexpress.generic;

import java.util.Arrays;

public class NumberUtils
{

	public static String toHex(byte[] byteArray, int offset, int length) 
	{
		String digits = "0123456789ABCDEF";
		
	    StringBuilder sb = new StringBuilder(length * 2);

	    for (int i = offset; i < offset+length; i++) 
	    {
	        // Masking maps a negative byte to 0..255 so the shift takes the high nibble; e.g. byte
	        // -1 becomes 255 and is written as "FF".
	        int bi = byteArray[i] & 0xff;

	        sb.append(digits.charAt(bi >> 4));
	        sb.append(digits.charAt(bi & 0x0f));
	    }

	    return sb.toString();
	}

	public static String toHex(byte byteValue) {
		byte[] b = new byte[1];
		b[0] = byteValue;
		return toHex(b, 0, 1);
	}
	
	

	/*
	 * this converts an int to a zero-padded decimal digit sequence in the byte array
	 * returns true for success, false if the value does not fit or is negative
	 */
	public static boolean positiveIntToBytes(int value, byte[] buffer, int startOffset, int length)
	{
		// Digits are written from the right end; e.g. value 42 with length 5 gives "00042". If the
		// value has more digits than length, the high digits are left out and value stays nonzero,
		// so false is returned. A negative value skips this loop, is written as all zeros and also
		// returns false. Zero gives all zeros and true.
		int index = startOffset + length - 1;
		
		while ((index >= startOffset) && (value > 0))
		{
			int tmp = value % 10;
			value = value / 10;
			
			int digit = tmp+'0';
			buffer[index] = (byte) digit;
			index--;
		}
		
		while (index >= startOffset)
		{
			buffer[index] = '0';
			index--;
		}
		
		return (value == 0);
	}
	
	private static final int DIGIT_0 = (byte) '0';
	private static final int DIGIT_9 = (byte) '9';
	private static final int DIGIT_SPACE = (byte) ' ';
	
	private static int getEBCDICParitionIDInInt(byte[] buffer, int startOffset,
			int length) {		
		// Converts a copy, so the caller's buffer keeps its original bytes.
		byte[] tempBuffer = Arrays.copyOfRange(buffer, startOffset, startOffset + length);
		EncodingConversionHelper.convEBCDICToASCII(tempBuffer, 0, tempBuffer.length);
		return getASCIIParitionIDInInt(tempBuffer, 0, tempBuffer.length);
	}

	// skips leading spaces, then parses decimal digits; returns -1 on any non-digit
	private static int getASCIIParitionIDInInt(byte[] buffer, int startOffset,
			int length) {
		int newOffset = startOffset;
		while (newOffset < startOffset + length) {
			if (buffer[newOffset] != DIGIT_SPACE) {
				break;
			}
			newOffset++;
		}

		int paritionIDInInt = 0;
		// An empty or all-space field yields 0; any non-digit after the leading spaces, including
		// a trailing space, yields -1.
		for (int i = newOffset; i < startOffset + length; i++) {
			if ((buffer[i] < DIGIT_0) || (buffer[i] > DIGIT_9)) {
				paritionIDInInt = -1;
				break;
			}
			paritionIDInInt *= 10;
			paritionIDInInt += (buffer[i] - DIGIT_0);
		}
		return paritionIDInInt;
	}
	

	public static int bytesToPositiveInt(byte[] buffer, int startOffset,
			int length) throws NumberFormatException {
		int paritionIDInInt = getASCIIParitionIDInInt(buffer, startOffset,
				length);
		// A negative result means some byte after the leading spaces was not an ASCII digit, which
		// triggers the EBCDIC attempt.
		if (paritionIDInInt < 0) {
			paritionIDInInt = getEBCDICParitionIDInInt(buffer, startOffset,
					length);
			if (paritionIDInInt < 0) {
				throw new NumberFormatException("For input: X\"" + NumberUtils.toHex(buffer, startOffset, length) + "\"");
			}
		}

		return paritionIDInInt;
	}
}
