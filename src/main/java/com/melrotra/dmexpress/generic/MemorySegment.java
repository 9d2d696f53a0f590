/*
 * Holds a view of a byte range as an array, a start offset and a length in public fields, set
 * directly or through the set overloads, which keep the given array rather than copying it.
 * getString decodes the range with a named charset, and getBytes copies it into a new array.
 */
package com.melrotra.dmexpress.generic;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MemorySegment implements Serializable {
	private static final long serialVersionUID = -2954315627813454745L; //DO NOT CHANGE THIS VALUE!!
	
	public byte[] buffer;
	public int offset;
	public int length;
	/**
	 * Rebuilt on every getBytes call over the current fields; transient, so it is not serialized.
	 */
	private transient ByteBuffer m_byteBuffer;

	public MemorySegment() {		
		set(null, 0, 0);
	}
	
	public void set(MemorySegment source) {
		set(source.buffer, source.offset, source.length);
	}
	
	/**
	 * A null array throws NullPointerException here through buf.length.
	 */
	public void set(byte[] buf) {
		set(buf, 0 , buf.length);
	}
	
	public void set(byte[] buf, int off, int len) {
		this.buffer = buf;
		this.offset = off;
		this.length = len;
	}
	
	private void setByteBuffer() {
		m_byteBuffer = ByteBuffer.wrap(buffer, offset, length);
		m_byteBuffer.order(ByteOrder.nativeOrder());
	}
	
	public String getString(String charset) throws UnsupportedEncodingException {
		if (buffer == null)
			return null;
		
		return new String(buffer, offset, length, charset);
	}
	
	public byte[] getBytes()
	{
		setByteBuffer();
		byte[] output = new byte[length];
		m_byteBuffer.get(output);
		
		return output;
	}
}
