/*
 * Lists text encodings, ENCODING_ASCII at ordinal 0 through ENCODING_UTF32_LE at 9, matching the
 * native codes.
 */
package com.melrotra.dmx.connector;

/**
 * Text encodings. The ordinals are the values of the native dmx_connector_Encoding enum: keep the
 * order.
 */
public enum Encoding {
	ENCODING_ASCII,
	ENCODING_LOCALE,
	ENCODING_EBCDIC,
	ENCODING_UTF8,
	ENCODING_UTF16,
	ENCODING_UTF16_BE,
	ENCODING_UTF16_LE,
	ENCODING_UTF32,
	ENCODING_UTF32_BE,
	ENCODING_UTF32_LE
}
