/*
 * Exposes a byte array as a Field that is its own memory segment, so getField returns this object.
 */
package com.melrotra.dmx.connector.util;

import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.MemorySegment;

public class SimpleFieldImpl extends MemorySegment implements Field{

	/**
	 * Covers the whole array, from offset 0 for buffer.length bytes.
	 */
	public SimpleFieldImpl(byte[] buffer)
	{
		super(buffer,0,buffer.length);
	}
	
	public SimpleFieldImpl(byte[] buffer, boolean isNull)
	{
		super(buffer,0,buffer.length,isNull);
	}

	public MemorySegment getField() {
		return this;
	}
	
	public void setBuffer(byte[] buffer)
	{
		super.intializeMemorySegement(buffer,0,buffer.length);
	}
	
	public void setBuffer(byte[] buffer, boolean isNull) {
		super.intializeMemorySegement(buffer, 0, buffer.length, isNull);
	}
	
	/**
	 * Unlike the other setters, this views only a slice: offset 2 and length 3 cover bytes 2 to 4.
	 */
	public void setBuffer(byte[] buffer, int offset, int length) {
		super.intializeMemorySegement(buffer, offset, length);
	}
}
