/*
 * Fixed byte widths of numeric types; DataTypeSizeMap keys them by DataType, e.g. INT64 to 8.
 */
package com.melrotra.dmx.connector.util;

public interface DataSizeConstants {
	final int INT_FIXED_BYTE_SIZE 		= 4;
	final int INT64_FIXED_BYTE_SIZE 	= 8;
	final int UINT_FIXED_BYTE_SIZE 		= 4;
	final int UINT64_FIXED_BYTE_SIZE 	= 8;
	final int FLOAT_FIXED_BYTE_SIZE 	= 4;
	final int DOUBLE_FIXED_BYTE_SIZE 	= 8;
}
