/*
 * Exposes one field of a change record, reading its bytes and type flags from a native field
 * wrapper and rendering the value as text for the connector API. getFieldAsText picks a decoding
 * by the wrapper's type flags. It decodes integers and floats from the raw bytes itself and falls
 * back to the native text rendering for sizes it does not handle.
 */
package com.melrotra.db2z.impl;

import java.util.HexFormat;
import com.melrotra.db2z.jni.DMXCDCFieldWrapper;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.MemorySegment;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class DB2ZField implements Field {

	/*
	 * Members
	 */
	DB2ZRecord parentRecord;
	private DMXCDCFieldWrapper fieldWrapper;
	
	/*
	 * Constructor
	 */
	protected DB2ZField (DB2ZRecord db2Record,  DMXCDCFieldWrapper fieldWrapper)
	{
		parentRecord = db2Record;
		this.fieldWrapper = fieldWrapper;
	}
	/*
	 * (non-Javadoc)
	 * Interface methods - See comments in Field interface
	 * 
	 */
	@Override
	public MemorySegment getField() 
	{
		byte[] data = getRaw();
		// The segment covers offset 0 to the full length of the bytes and carries the field's null
		// flag.
		return new MemorySegment (data, 0, data.length, isNull());
	}

	@Override
	public byte[] getRaw() 
	{
		return fieldWrapper.getData();
	}

	boolean isBinary() {
		return fieldWrapper.isBinary();
	}
	
	boolean isNumeric() {
		return fieldWrapper.isNumeric();
	}
	
	@Override
	public boolean isNull() {
		return fieldWrapper.isNull();
	}
	
	@Override
	public String getFieldAsText() throws UnsupportedEncodingException 
	{
		String fieldText = null;
		
		if (!isNull())
		{
				byte[] fieldData = getRaw();
				// ByteBuffer.wrap reads big-endian by default, so a 4-byte integer 00 00 01 2C
				// becomes "300".
				ByteBuffer buffer = ByteBuffer.wrap(fieldData);
				if (fieldWrapper.isText()) {
					
					int ccsid = fieldWrapper.getCCSID();
					// A CCSID of 0 falls back to 37. The number is padded to at least three
					// digits, giving "IBM037", while 500 gives "IBM500". An unknown charset name
					// makes new String throw UnsupportedEncodingException.
					if (ccsid == 0) {
						ccsid = 37;
					}
					String codePage = String.format("IBM%03d", ccsid);
					fieldText = new String(fieldData, codePage);
				}
				else if (fieldWrapper.isInteger()) {
					switch(fieldWrapper.getDataSize()) {
					case 2:
						fieldText = Short.toString(buffer.getShort());
						break;
					case 4:
						fieldText = Integer.toString(buffer.getInt());
						break;
					case 8:
						fieldText = Long.toString(buffer.getLong());
						break;
					default:
						fieldText = fieldWrapper.getFieldAsText();
						break;
					}
					
				}
				else if (fieldWrapper.isFloat()) {
					switch(fieldWrapper.getDataSize()) {
					case 4:
						fieldText = Float.toString(buffer.getFloat());
						break;
					case 8:
						fieldText = Double.toString(buffer.getDouble());
						break;
					default:
						fieldText = fieldWrapper.getFieldAsText();
						break;
					}
					
				}
				else if (fieldWrapper.isDateTime()) {
					// Date and time values are shown as uppercase hex, so the bytes 0x1A 0x2B
					// become "1A2B".
					fieldText = HexFormat.of().withUpperCase().formatHex(fieldData);
				}
				else if (fieldWrapper.isPackedDecimal()) {
					fieldText = fieldWrapper.getFieldAsText();
				}
				else {
					assert (fieldWrapper.isBinary());
					fieldText = HexFormat.of().withUpperCase().formatHex(fieldData);
				}
		}
		return fieldText;
	}
	
	
}
