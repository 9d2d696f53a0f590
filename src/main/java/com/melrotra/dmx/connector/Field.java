/*
 * Builds a raw copy, a null test and UTF-8 text on top of getField alone.
 */
package com.melrotra.dmx.connector;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A field of a record. Its bytes are the memory segment that getField returns.
 */
public interface Field {

	MemorySegment getField();

	default byte[] getRaw() {
		MemorySegment segment = getField();
		// Copies only the segment's slice, so changing the result leaves the shared buffer
		// untouched.
		return Arrays.copyOfRange(segment.getBuffer(), segment.getOffset(), segment.getOffset() + segment.getLength());
	}

	default boolean isNull() {
		return getField().isNull();
	}

	/**
	 * The bytes read as UTF-8 text; null for a null field.
	 */
	default String getFieldAsText() throws UnsupportedEncodingException {
		return isNull() ? null : getField().getString("UTF-8");
	}
}
