package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.melrotra.dmexpress.generic.InternalRecordLayout.InternalRecordFieldDataType;

/*
 * This class builds an internal DMX-h ENGINE record. This class is
 * not thread safe.
 * 
 * This class takes a InternalRecordLayout object as an input to set up arrays
 * used to store the data for an internal DMX-h ENGINE record. The record
 * buffer holds the leading RDW, the offset area, the fixed length field area
 * and the variable length field area. Every field is preceded by a null
 * indicator byte.
 * 
 * The size of the internal record buffer is initialized to the larger of
 * #fixedLengthAreaSize + #offsetAreaSize and DEFAULT_MAX_RECORD_LENGTH, plus
 * the RDW. If a variable length field doesn't fit, the buffer is grown to twice
 * the needed size, up to MAX_RECORD_LENGTH.
 */
public final class InternalRecordConstructor
{
	/**
	 * RDW_LENGTH also serves as the width of each entry in the offset area, since every stored
	 * offset is a four-byte int.
	 */
	private static final int RDW_LENGTH = 4; // Length of the Record Descriptor
												// Word
	private static final int DEFAULT_MAX_RECORD_LENGTH = 65535;
	/**
	 * Hard cap of 16777216 bytes. A variable length field that would push the record past it makes
	 * the put throw IOException instead of growing the buffer.
	 */
	private static final int MAX_RECORD_LENGTH = (1 << 24);
	private InternalRecordLayout m_recordLayout; // Layout object that describes
													// the internal record to be
													// built by this class
	private byte[] m_recordBuffer; // Byte buffer where the internal record is
									// formed
	private int m_offsetAreaSize; // size of offset area in record buffer
	private int m_fixedLengthAreaOffset;// index into record buffer where fixed
										// length values of record start
	private int m_fixedLengthAreaSize; // size of fixed length area in record
										// buffer
	private int m_variableLengthAreaOffset; // index into record buffer where
											// variable length values of record
											// start
	private MemorySegment m_offsetArea; // Offset area
	private ByteBuffer m_fixedLengthFieldArea; // Fixed length field area
	private MemorySegment m_variableLengthFieldArea; // Variable length field
														// areas
	private int m_fieldIndex; // Field index
	private boolean m_littleEndian; // whether the host is little endian or not
	private MemorySegment m_record; // MemorySegment referring to the formed
									// record
	private static byte NULL_BYTE = 0x0; // value for padding, this is to ensure
											// that we can do a byte by byte
											// comparison of keys
	private static byte[] ZERO_BYTE = (new byte[0]);

	/**
	 * Constructor. Expects an InternalRecordLayout object that describes the
	 * internal record to be formed
	 * 
	 * While initializing the offset buffer, we dont need to save a offset for
	 * the first VL field. So if a record has n variable length fields, we need
	 * 4 * (n-1) bytes (if it has atleast one VL field).
	 * 
	 * @param recordLayout
	 */
	public InternalRecordConstructor(InternalRecordLayout recordLayout)
	{
		m_recordLayout = recordLayout;
		// Only the second and later variable length fields get an offset entry. Three VL fields
		// need (3 - 1) * 4 = 8 bytes; zero VL fields need none.
		m_offsetAreaSize = m_recordLayout.getNumberOfVariableLengthFields() > 0 ? (m_recordLayout
						.getNumberOfVariableLengthFields() - 1) * RDW_LENGTH
						: 0;
		m_offsetArea = new MemorySegment();
		m_fixedLengthAreaOffset = RDW_LENGTH + m_offsetAreaSize;
		m_fixedLengthAreaSize = m_recordLayout.getFixedLengthAreaSize();
		// Fixed area of 100 bytes with 8 offset bytes gives max(108, 65535) + 4 = 65539 bytes.
		// Most records then fit without growing.
		int bufSize = Math.max(m_fixedLengthAreaSize + m_offsetAreaSize,
						DEFAULT_MAX_RECORD_LENGTH) + RDW_LENGTH;
		m_recordBuffer = new byte[bufSize];
		// The first variable length field always starts here, right after the fixed area. This is
		// why it needs no entry in the offset area.
		m_variableLengthAreaOffset = RDW_LENGTH + m_offsetAreaSize
						+ m_fixedLengthAreaSize;
		m_variableLengthFieldArea = new MemorySegment();
		// Offsets in the offset area are written in this byte order by hand. The fixed area
		// ByteBuffer is set to the same native order, so the whole record uses one order.
		m_littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
		m_record = new MemorySegment();
		reset();
	}

	/**
	 * puts an object into the record_buffer by calling the putXXX method for
	 * the type of the current field. If the object to be put is null, a dummy
	 * value is passed together with a null indicator.
	 * 
	 * @param object
	 * @throws IOException
	 */
	public void putObjectField(Object object) throws IOException
	{
		// Fields must be put in layout order. The current field index alone selects the type and
		// the area each value goes to.
		assert m_fieldIndex < m_recordLayout.getNumberOfFields();
		InternalRecordFieldDataType internalRecType = m_recordLayout.getRecordTypes().get(m_fieldIndex);
		if (internalRecType == InternalRecordFieldDataType.Integer)
		{
			// A null still takes its slot: a placeholder is written with a 0 null indicator and
			// the field index advances. Later fields therefore land at their layout positions.
			if (null == object)
				putInteger(0, true);
			else
				putInteger((Integer) object);
		}
		else if (internalRecType == InternalRecordFieldDataType.Float)
		{
			if (null == object)
				putFloat(0, true);
			else
				putFloat((Float) object);
		}
		else if (internalRecType == InternalRecordFieldDataType.Double)
		{
			if (null == object)
				putDouble(0, true);
			else
				putDouble((Double) object);
		}
		else if (internalRecType == InternalRecordFieldDataType.Long)
		{
			if (null == object)
				putLong(0, true);
			else
				putLong((Long) object);
		}
		else if (internalRecType == InternalRecordFieldDataType.Short)
		{
			if (null == object)
				putShort((short) 0, true);
			else
				putShort((Short) object);
		}
		else if (internalRecType == InternalRecordFieldDataType.Byte)
		{
			if (null == object)
				putByte((byte) 0, true);
			else
				putByte((Byte) object);
		}
		else if (internalRecType == InternalRecordFieldDataType.VariableLengthByteArray
						|| internalRecType == InternalRecordFieldDataType.Binary)
		{
			// A null variable length field stores only its null indicator and no data bytes.
			if (null == object)
				putVariableLengthByteArray(ZERO_BYTE, true);
			else
				putVariableLengthByteArray((MemorySegment) object);
		}
		else if (internalRecType == InternalRecordFieldDataType.FixedLengthByteArray)
		{
			// The field keeps its full layout length, so the fixed area positions of later fields
			// do not shift.
			if (null == object)
				putFixedLengthNullValue(m_recordLayout.getFieldLength(m_fieldIndex));
			else
				putFixedLengthByteArray((MemorySegment) object);
		}
	}

	/**
	 * puts a field given as a MemorySegment into the record_buffer. Numeric
	 * values are read from the segment's bytes; a segment with a null buffer is
	 * stored as a null value.
	 * 
	 * @param fieldMem
	 * @throws IOException
	 */
	public void putMemSegField(MemorySegment fieldMem) throws IOException
	{
		assert m_fieldIndex < m_recordLayout.getNumberOfFields();
		InternalRecordFieldDataType internalRecType = m_recordLayout.getRecordTypes().get(m_fieldIndex);
		if (internalRecType == InternalRecordFieldDataType.Integer)
		{
			// A segment whose buffer is null stands for a null value of any type.
			if (null == fieldMem.buffer)
				putInteger(0, true);
			else
			{
				// ByteBuffer.wrap reads big-endian, so input segments are expected in big-endian
				// order. The record itself is written in native order.
				int intValue = ByteBuffer.wrap(fieldMem.buffer, fieldMem.offset, fieldMem.length).getInt();
				putInteger(intValue);
			}
		}
		else if (internalRecType == InternalRecordFieldDataType.Float)
		{
			if (null == fieldMem.buffer)
				putFloat(0, true);
			else
			{
				float floatValue = ByteBuffer.wrap(fieldMem.buffer, fieldMem.offset, fieldMem.length).getFloat();
				putFloat(floatValue);
			}
		}
		else if (internalRecType == InternalRecordFieldDataType.Double)
		{
			if (null == fieldMem.buffer)
				putDouble(0, true);
			else
			{
				double doubleValue = ByteBuffer.wrap(fieldMem.buffer, fieldMem.offset, fieldMem.length).getDouble();
				putDouble(doubleValue);
			}
		}
		else if (internalRecType == InternalRecordFieldDataType.Long)
		{
			if (null == fieldMem.buffer)
				putLong(0, true);
			else
			{
				long longValue = ByteBuffer.wrap(fieldMem.buffer, fieldMem.offset, fieldMem.length).getLong();
				putLong(longValue);
			}
		}
		else if (internalRecType == InternalRecordFieldDataType.Short)
		{
			if (null == fieldMem.buffer)
				putShort((short) 0, true);
			else
			{
				// Short and Byte fields are read as a four-byte int and then truncated. Bytes 00
				// 00 01 2C give 300, which stays 300 as a short and becomes 44 as a byte.
				int intValue = ByteBuffer.wrap(fieldMem.buffer, fieldMem.offset, fieldMem.length).getInt();
				putShort((short) intValue);
			}
		}
		else if (internalRecType == InternalRecordFieldDataType.Byte)
		{
			if (null == fieldMem.buffer)
				putByte((byte) 0, true);
			else
			{
				int intValue = ByteBuffer.wrap(fieldMem.buffer, fieldMem.offset, fieldMem.length).getInt();
				putByte((byte) intValue);
			}
		}
		else if (internalRecType == InternalRecordFieldDataType.VariableLengthByteArray
						|| internalRecType == InternalRecordFieldDataType.Binary)
		{
			if (null == fieldMem.buffer)
				putVariableLengthByteArray(ZERO_BYTE, true);
			else
				putVariableLengthByteArray(fieldMem);
		}
		else if (internalRecType == InternalRecordFieldDataType.FixedLengthByteArray)
		{
			if (null == fieldMem.buffer)
				putFixedLengthNullValue(m_recordLayout.getFieldLength(m_fieldIndex));
			else
				putFixedLengthByteArray(fieldMem);
		}
	}

	/**
	 * puts the primitive byte value into the buffer. Also increments the field
	 * count.
	 * 
	 * @param value
	 */
	private void putByte(byte value)
	{
		putByte(value, false);
	}

	/**
	 * puts the primitive byte value into the buffer. Also increments the field
	 * count.
	 * 
	 * @param value
	 * @param isNull
	 *          indicator to determine whether to put null or not
	 */
	private void putByte(byte value, boolean isNull)
	{
		// Each fixed length value is laid out as one indicator byte followed by the value bytes,
		// written in native order.
		moveNullIndicator(m_fixedLengthFieldArea, isNull);
		m_fixedLengthFieldArea.put(value);
		m_fieldIndex++;
	}

	/**
	 * puts the primitive short value into the buffer. Also increments the field
	 * count.
	 * 
	 * @param value
	 */
	private void putShort(short value)
	{
		putShort(value, false);
	}

	/**
	 * puts the short value into the buffer.
	 * 
	 * @param value
	 * @param isNull
	 *          indicator
	 */
	private void putShort(short value, boolean isNull)
	{
		moveNullIndicator(m_fixedLengthFieldArea, isNull);
		m_fixedLengthFieldArea.putShort(value);
		m_fieldIndex++;
	}

	/**
	 * puts the primitive int value into the buffer. Also increments the field
	 * count.
	 * 
	 * @param value
	 */
	private void putInteger(int value)
	{
		putInteger(value, false);
	}

	private void putInteger(int value, boolean isNull)
	{
		moveNullIndicator(m_fixedLengthFieldArea, isNull);
		m_fixedLengthFieldArea.putInt(value);
		m_fieldIndex++;
	}

	/**
	 * puts the primitive long value into the buffer. Also increments the field
	 * count.
	 * 
	 * @param value
	 */
	private void putLong(long value)
	{
		putLong(value, false);
	}

	/**
	 * puts the long value into the buffer.
	 * 
	 * @param value
	 * @param isNull
	 *          indicator
	 */
	private void putLong(long value, boolean isNull)
	{
		moveNullIndicator(m_fixedLengthFieldArea, isNull);
		m_fixedLengthFieldArea.putLong(value);
		m_fieldIndex++;
	}

	/**
	 * puts the primitive float value into the buffer. Also increments the field
	 * count.
	 * 
	 * @param value
	 */
	private void putFloat(float value)
	{
		putFloat(value, false);
	}

	/**
	 * puts the float value into the buffer.
	 * 
	 * @param value
	 * @param isNull
	 *          indicator
	 */
	private void putFloat(float value, boolean isNull)
	{
		moveNullIndicator(m_fixedLengthFieldArea, isNull);
		m_fixedLengthFieldArea.putFloat(value);
		m_fieldIndex++;
	}

	/**
	 * puts the primitive double value into the buffer. Also increments the field
	 * count.
	 * 
	 * @param value
	 */
	private void putDouble(double value)
	{
		putDouble(value, false);
	}

	/**
	 * puts the double value into the buffer.
	 * 
	 * @param value
	 * @param isNull
	 *          indicator
	 */
	private void putDouble(double value, boolean isNull)
	{
		moveNullIndicator(m_fixedLengthFieldArea, isNull);
		m_fixedLengthFieldArea.putDouble(value);
		m_fieldIndex++;
	}

	/**
	 * puts a fixed length byte array into the buffer. The byte array is passed
	 * in as a fixed length MemorySegment object.
	 * 
	 * @param ms
	 */
	private void putFixedLengthByteArray(MemorySegment ms)
	{
		putFixedLengthByteArray(ms.buffer, ms.offset, ms.length);
	}

	/**
	 * putFixedLengthByteArray but accepting a byte array.
	 * 
	 * @param value
	 */
	private void putFixedLengthByteArray(byte[] value)
	{
		putFixedLengthByteArray(value, 0, value.length);
	}

	/**
	 * puts fixed length byte array into the buffer
	 * 
	 * @param value
	 * @param offset
	 * @param length
	 */
	private void putFixedLengthByteArray(byte[] value, int offset, int length)
	{
		putFixedLengthByteArray(value, offset, length, false);
	}

	/**
	 * puts fixed length byte array into the buffer and pads it with NULL_BYTE up
	 * to the field length of the layout.
	 */
	private void putFixedLengthByteArray(byte[] value, int offset, int length, boolean isNull)
	{
		moveNullIndicator(m_fixedLengthFieldArea, isNull);
		// Values shorter than the layout length are padded with zero bytes. A 6-byte value in a
		// 10-byte field gets 4 pad bytes, which keeps the field width constant for byte-by-byte
		// key comparison.
		m_fixedLengthFieldArea.put(value, offset, length);
		for (int i = 0; i < m_recordLayout.getFieldLength(m_fieldIndex) - length; i++)
		{
			m_fixedLengthFieldArea.put(NULL_BYTE);
		}
		m_fieldIndex++;
	}

	/**
	 * Puts a fixed length null value. Writes the null indicator, skips the bytes
	 * of the value and moves the index forward.
	 * 
	 */
	private void putFixedLengthNullValue(int fieldLength)
	{
		moveNullIndicator(m_fixedLengthFieldArea, true);
		// Only the indicator is written. The value bytes are skipped so the next field starts at
		// its layout position.
		m_fixedLengthFieldArea.position(m_fixedLengthFieldArea.position() + fieldLength);
		m_fieldIndex++;
	}

	/**
	 * puts a variable length byte array into the buffer.
	 * 
	 * @param ms
	 */
	private void putVariableLengthByteArray(MemorySegment ms) throws IOException
	{
		putVariableLengthByteArray(ms.buffer, ms.offset, ms.length);
	}

	private void putVariableLengthByteArray(byte[] value) throws IOException
	{
		putVariableLengthByteArray(value, 0, value.length);
	}

	private void putVariableLengthByteArray(byte[] value, boolean isNull) throws IOException
	{
		putVariableLengthByteArray(value, 0, value.length, isNull);
	}

	private void putVariableLengthByteArray(byte[] value, int offset, int length) throws IOException
	{
		putVariableLengthByteArray(value, offset, length, false);
	}

	/**
	 * puts a variable length object into the buffer. Also increments the field
	 * count.
	 * 
	 * Adds the variable offset information in the offset area and the variable
	 * length object in the variable length area. If this is the first variable
	 * length object added, there is no need to add offset information for it as
	 * it begins right after the fixed length field area. For the rest of the
	 * variable length objects we record the offset where the object starts.
	 * 
	 * @param value
	 * @param offset
	 * @param length
	 * @param isNull
	 * @throws IOException
	 */
	private void putVariableLengthByteArray(byte[] value, int offset, int length, boolean isNull)
					throws IOException
	{
		assert m_recordLayout.getFieldLength(m_fieldIndex) == -1;
		int recordLength, newBufferLength;
		// This is an index into the whole record buffer, counted from the start of the RDW. It is
		// what gets stored in the offset area.
		int fieldOffset = m_variableLengthFieldArea.offset;
		recordLength = fieldOffset + length + 1; // buffer size if
																// putthis var
																// field
		if (recordLength > MAX_RECORD_LENGTH)
			throw new IOException(HadoopMessageResource.getValue("IRMAXLEN", MAX_RECORD_LENGTH));
		if (recordLength > m_recordBuffer.length)
		{
			int fieldIndex = m_fieldIndex;
			int offsetAreaPos = m_offsetArea.offset;
			int fixedAreaPos = m_fixedLengthFieldArea.position();
			// The buffer grows to twice the needed size, capped at the maximum. A needed length of
			// 70000 gives a new buffer of 140000 bytes.
			newBufferLength = Math.min(recordLength * 2, MAX_RECORD_LENGTH);
			byte[] tmpBuffer = new byte[fieldOffset];
			// Only the bytes written so far, up to fieldOffset, are carried over to the new array.
			System.arraycopy(m_recordBuffer, 0, tmpBuffer, 0, fieldOffset);
			m_recordBuffer = new byte[newBufferLength];
			System.arraycopy(tmpBuffer, 0, m_recordBuffer, 0, fieldOffset);
			// reset() points every area and m_record at the new array. It also rewinds every write
			// position and the field index, so they are restored right after.
			reset();
			m_variableLengthFieldArea.offset = fieldOffset;
			m_fieldIndex = fieldIndex;
			m_offsetArea.offset = offsetAreaPos;
			m_fixedLengthFieldArea.position(fixedAreaPos);
		}
		// Only the first variable length field starts exactly at m_variableLengthAreaOffset; every
		// later one records where it starts.
		if (fieldOffset != m_variableLengthAreaOffset)
		{
			if (m_littleEndian == true)
			{
				// Least significant byte first. Offset 0x00012345 is stored as 45 23 01 00.
				m_recordBuffer[m_offsetArea.offset++] = (byte) ((fieldOffset >>> 0) & 0xff);
				m_recordBuffer[m_offsetArea.offset++] = (byte) ((fieldOffset >>> 8) & 0xff);
				m_recordBuffer[m_offsetArea.offset++] = (byte) ((fieldOffset >>> 16) & 0xff);
				m_recordBuffer[m_offsetArea.offset++] = (byte) ((fieldOffset >>> 24) & 0xff);
			}
			else
			{
				// Most significant byte first. Offset 0x00012345 is stored as 00 01 23 45.
				m_recordBuffer[m_offsetArea.offset++] = (byte) ((fieldOffset >>> 24) & 0xff);
				m_recordBuffer[m_offsetArea.offset++] = (byte) ((fieldOffset >>> 16) & 0xff);
				m_recordBuffer[m_offsetArea.offset++] = (byte) ((fieldOffset >>> 8) & 0xff);
				m_recordBuffer[m_offsetArea.offset++] = (byte) ((fieldOffset >>> 0) & 0xff);
			}
		}
		// The indicator byte comes before the data, so each field's span between offsets includes
		// its indicator byte.
		moveNullIndicator(m_variableLengthFieldArea, isNull);
		System.arraycopy(value, offset, m_variableLengthFieldArea.buffer, m_variableLengthFieldArea.offset, length);
		m_variableLengthFieldArea.offset += length;
		m_fieldIndex++;
	}

	/**
	 * the returned value is a MemorySegment object that begins after the
	 * leading RDW and covers the record formed so far.
	 * 
	 * @return MemorySegment
	 */
	public MemorySegment getConstructedRecordData()
	{
		// The returned length covers the offset, fixed and variable areas but leaves out the
		// leading RDW, whose bytes this class never writes. The same segment object is returned on
		// every call and shares the record buffer, so later puts or a reset change what it shows.
		m_record.length = m_variableLengthFieldArea.offset - RDW_LENGTH;
		return m_record;
	}

	/**
	 * resets the index where next field is to be added.
	 */
	public void reset()
	{
		// This must run before the first put of each record. It rewinds all three write positions
		// and the field index onto the current buffer.
		m_offsetArea.set(m_recordBuffer, RDW_LENGTH, m_offsetAreaSize);
		m_fixedLengthFieldArea = ByteBuffer.wrap(m_recordBuffer, m_fixedLengthAreaOffset, m_fixedLengthAreaSize);
		m_fixedLengthFieldArea.order(ByteOrder.nativeOrder());
		m_variableLengthFieldArea.set(m_recordBuffer, m_variableLengthAreaOffset, 0);
		m_fieldIndex = 0;
		m_record.set(m_recordBuffer, RDW_LENGTH, 0);
	}

	private void moveNullIndicator(ByteBuffer buffer, boolean isNull)
	{
		assert m_recordLayout.isNullable(m_fieldIndex) : "The " + m_fieldIndex
						+ " field of Internal Record should be nullable.";
		// 1 marks a present value and 0 marks a null; the deconstructor reads a value only when it
		// sees 1.
		if (isNull)
			buffer.put((byte) 0);
		else
			buffer.put((byte) 1);
	}

	private void moveNullIndicator(MemorySegment segment, boolean isNull)
	{
		assert m_recordLayout.isNullable(m_fieldIndex) : "The " + m_fieldIndex
						+ " field of Internal Record should be nullable.";
		if (isNull)
			segment.buffer[segment.offset++] = 0;
		else
			segment.buffer[segment.offset++] = 1;
	}

	/**
	 * returns the InternalRecordLayout object for this instance of
	 * InternalRecordConstructor
	 * 
	 * @return layout
	 */
	public InternalRecordLayout getLayout()
	{
		return m_recordLayout;
	}
}
