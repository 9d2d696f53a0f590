/*
 * Wraps a byte array as a connector field. The object is both the Field and its own MemorySegment,
 * so getField returns itself and the setBuffer overloads point the same object at new bytes.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.MemorySegment;

/**
 * Implementation for Field, each field has a byte array representation
 * and a null indicator.
 *
 */
public class JdbcFieldImpl extends MemorySegment implements Field {

	public JdbcFieldImpl(byte[] buffer, boolean isNull) {
		super(buffer, 0, buffer.length, isNull);
	}

	@Override
	public MemorySegment getField() {
		return this;
	}

	public void setBuffer(byte[] buffer) {
		intializeMemorySegement(buffer, 0, buffer.length);
	}

	public void setBuffer(byte[] buffer, boolean isNull) {
		intializeMemorySegement(buffer, 0, buffer.length, isNull);
	}

	public void setBuffer(byte[] buffer, int offset, int length) {
		intializeMemorySegement(buffer, offset, length);
	}
}
