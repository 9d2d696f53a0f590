/*
 * Points at a range of a byte array without copying it, plus a null flag that the three-argument
 * constructor leaves false.
 */
package com.melrotra.dmx.connector;

import java.io.UnsupportedEncodingException;

/**
 * A slice of a byte array with a null indicator.
 */
public class MemorySegment {

	private byte[] buffer;
	private int offset;
	private int length;
	private boolean isNull;

	public MemorySegment(byte[] buffer, int offset, int length) {
		intializeMemorySegement(buffer, offset, length);
	}

	public MemorySegment(byte[] buffer, int offset, int length, boolean isNull) {
		intializeMemorySegement(buffer, offset, length, isNull);
	}

	protected void intializeMemorySegement(byte[] buffer, int offset, int length) {
		intializeMemorySegement(buffer, offset, length, false);
	}

	/**
	 * Nothing is checked here; getString throws IndexOutOfBoundsException if offset or length is
	 * negative or runs past the buffer.
	 */
	protected void intializeMemorySegement(byte[] buffer, int offset, int length, boolean isNull) {
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		this.isNull = isNull;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public boolean isNull() {
		return isNull;
	}

	/**
	 * Decodes only the slice; an unknown charset name throws UnsupportedEncodingException.
	 */
	public String getString(String charset) throws UnsupportedEncodingException {
		return new String(buffer, offset, length, charset);
	}
}
