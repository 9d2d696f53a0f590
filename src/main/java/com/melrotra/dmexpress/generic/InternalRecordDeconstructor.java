package com.melrotra.dmexpress.generic;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.melrotra.dmexpress.generic.InternalRecordLayout.InternalRecordFieldDataType;

/*
 * This class deconstructs an internal DMX-h ENGINE record. This class is
 * not thread safe.
 */
public final class InternalRecordDeconstructor implements Serializable
{
	private static final long serialVersionUID = -6784865627813454401L;
	private static final int RDW_LENGTH = 4; // Length of the Record Descriptor
												// Word
	private static final int DEFAULT_MAX_RECORD_LENGTH = 65535;
	private static final int MAX_RECORD_LENGTH = (1 << 24);
	private InternalRecordLayout m_recordLayout; // Layout object that describes
													// the internal record to be
													// deconstructed
	private int m_offsetAreaSize; // size of offset area in record buffer
	private MemorySegment m_offsetArea; // Offset area
	private int m_fixedLengthAreaOffset; // index into buffer where fixLengthArea
											// starts
	private int m_fixedLengthAreaSize;// size of fixed length area in record
										// buffer
	private ByteBuffer m_fixedLengthFieldArea; // Fixed length field area
	private int m_variableLengthAreaOffset; // index into buffer where
											// VaribaleLengthArea starts
	private int m_variableLengthAreaSize; // size of variable length area in
											// record buffer
	private MemorySegment m_variableLengthFieldArea; // Variable length
														// field are
	private int m_fieldIndex; // Field index
	private boolean m_littleEndian; // whether the host is little endian or not
	private MemorySegment m_record; // MemorySegment referring to the formed
									// record . It includes the leading four
									// bytes for RDW as well.
	private MemorySegment m_oneField; // Returns the value of one field
	private int m_previousVarLengthFieldOffset;

	/**
	 * Constructor. Expects an InternalRecordLayout object that describes the
	 * internal record to be deconstructed
	 * 
	 * While initializing the offset buffer, we dont need to save a offset for
	 * the first VL field. So if a record has n variable length fields, we need
	 * 4 * (n-1) bytes (if it has atleast one VL field).
	 * 
	 * @param recordLayout
	 */
	public InternalRecordDeconstructor(InternalRecordLayout recordLayout)
	{
		m_recordLayout = recordLayout;
		// With no variable length fields this is (0 - 1) * 4 = -4, clamped to 0 below.
		m_offsetAreaSize = (m_recordLayout.getNumberOfVariableLengthFields() - 1) * RDW_LENGTH;
		if (m_offsetAreaSize < 0)
			m_offsetAreaSize = 0;
		m_offsetArea = new MemorySegment();
		m_fixedLengthAreaOffset = RDW_LENGTH + m_offsetAreaSize;
		m_fixedLengthAreaSize = m_recordLayout.getFixedLengthAreaSize();
		assert m_fixedLengthAreaSize + m_offsetAreaSize < MAX_RECORD_LENGTH;
		m_variableLengthAreaOffset = RDW_LENGTH + m_offsetAreaSize
						+ m_fixedLengthAreaSize;
		m_variableLengthFieldArea = new MemorySegment();
		m_littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
		m_record = new MemorySegment();
		m_oneField = new MemorySegment();
	}

	/**
	 * Accepts a MemorySegment referring to the internal record data that begins
	 * right after the RDW. The record including the RDW is split into offset,
	 * fixedlength and variablelength fields.
	 * 
	 * @param rec
	 */
	public void setRecordData(MemorySegment rec)
	{
		// rec must start RDW_LENGTH bytes into its buffer. m_record steps back over the RDW so
		// that stored offsets, which count from the RDW, index straight into it.
		m_record.set(rec.buffer, rec.offset - RDW_LENGTH, rec.length + RDW_LENGTH);
		// m_oneField is reused for every byte array field returned. A returned segment is valid
		// only until the next get.
		m_oneField.set(m_record.buffer);
		m_offsetArea.set(m_record.buffer, m_record.offset + RDW_LENGTH, m_offsetAreaSize);
		m_fixedLengthFieldArea = ByteBuffer.wrap(m_record.buffer, m_record.offset + m_fixedLengthAreaOffset,
						m_fixedLengthAreaSize);
		m_fixedLengthFieldArea.order(ByteOrder.nativeOrder());
		assert m_variableLengthAreaOffset <= m_record.length;
		m_variableLengthFieldArea.set(m_record.buffer, m_record.offset + m_variableLengthAreaOffset,
						m_record.length - m_variableLengthAreaOffset);
		m_fieldIndex = 0;
		// The first variable length field starts at the end of the fixed area, so its start is
		// known without an offset entry.
		m_previousVarLengthFieldOffset = m_variableLengthAreaOffset;
	}

	/**
	 * retrieves the next field from the record buffer, whilst incrementing the
	 * respective indexes.
	 * 
	 * based on the fieldLength(Known in advance), calls methods to return
	 * fixedLength or varLength values
	 * 
	 * @return object
	 */
	public Object getNextFieldObject()
	{
		// A layout length of -1 marks a variable length field.
		if (m_recordLayout.getFieldLength(m_fieldIndex) == -1) // is a VAR length
																// field
			return getVariableLengthValue();
		else
			// is a FIXED length field
			return getFixedLengthObject();
	}

	/**
	 * Gets the fixed length value and moves the index forward. Numeric fields
	 * are returned as their boxed values, fixed length byte arrays as a
	 * MemorySegment. A null field returns null.
	 * 
	 * @return object
	 */
	private Object getFixedLengthObject()
	{
		Object fixedLengthValue = null;
		assert(m_fieldIndex < m_recordLayout.getNumberOfFields());
		int fieldLength = m_recordLayout.getFieldLength(m_fieldIndex);
		assert(fieldLength != -1); // is a fixed length field
		// Need to check the nullablity
		boolean isNullable = m_recordLayout.isNullable(m_fieldIndex);
		assert m_fixedLengthFieldArea.arrayOffset() + fieldLength + 1 <= m_fixedLengthFieldArea
						.capacity();
		byte nullIndicator;
		// An indicator byte is read only for nullable fields; for other fields the value starts at
		// the current position.
		if (isNullable)
			nullIndicator = m_fixedLengthFieldArea.get();
		else
			// not null
			nullIndicator = 1;
		if (nullIndicator == 1) // not null
		{
			InternalRecordFieldDataType internalRecType = m_recordLayout
							.getRecordTypes().get(m_fieldIndex);
			if (internalRecType == InternalRecordFieldDataType.Integer)
				fixedLengthValue = m_fixedLengthFieldArea.getInt();
			else if (internalRecType == InternalRecordFieldDataType.Float)
				fixedLengthValue = m_fixedLengthFieldArea.getFloat();
			else if (internalRecType == InternalRecordFieldDataType.Double)
				fixedLengthValue = m_fixedLengthFieldArea.getDouble();
			else if (internalRecType == InternalRecordFieldDataType.Short)
				fixedLengthValue = m_fixedLengthFieldArea.getShort();
			else if (internalRecType == InternalRecordFieldDataType.Byte)
				fixedLengthValue = m_fixedLengthFieldArea.get();
			else if (internalRecType == InternalRecordFieldDataType.Long)
				fixedLengthValue = m_fixedLengthFieldArea.getLong();
			else if (internalRecType == InternalRecordFieldDataType.FixedLengthByteArray)
			{
				m_oneField.set(
								m_fixedLengthFieldArea.array(),
								m_fixedLengthFieldArea.position(),
								fieldLength);
				fixedLengthValue = m_oneField;
				m_fixedLengthFieldArea.position(m_fixedLengthFieldArea.position()
								+ fieldLength);
			}
		}
		else
		{
			// is null, so nothing to be read. just set the position of
			// fixedlength
			// field array to the right offset
			m_fixedLengthFieldArea.position(m_fixedLengthFieldArea.position()
							+ m_recordLayout.getFieldLength(m_fieldIndex));
		}
		m_fieldIndex++;
		return fixedLengthValue;
	}

	/**
	 * returns the variable length value.first finds the offset of the next
	 * variable length field from the offset buffer. The previous offset is
	 * remembered and the two offsets are used to compute the length of the
	 * current field. This offset is used along with the length just computed to
	 * return the required MemorySegment pointing to the ByteArray of the
	 * variablelength Field.
	 * 
	 * @return object
	 */
	private MemorySegment getVariableLengthValue()
	{
		MemorySegment field = null;
		assert m_recordLayout.getFieldLength(m_fieldIndex) == -1;
		assert(m_fieldIndex < m_recordLayout.getNumberOfFields());
		int nextOffset = getNextVarLenFieldOffset();
		// The gap between consecutive offsets includes the indicator byte. For offsets 40 and 47,
		// a nullable field has 1 indicator byte and 6 data bytes.
		int fieldLength = nextOffset - m_previousVarLengthFieldOffset;
		m_previousVarLengthFieldOffset = nextOffset;
		assert fieldLength <= m_variableLengthFieldArea.length;
		boolean isNullable = m_recordLayout.isNullable(m_fieldIndex);
		byte nullIndicator;
		if (isNullable)
		{
			assert m_record.offset + m_record.length > m_variableLengthFieldArea.offset;
			nullIndicator = m_variableLengthFieldArea.buffer[m_variableLengthFieldArea.offset];
			m_variableLengthFieldArea.offset++;
			m_variableLengthFieldArea.length--;
			fieldLength--;
		}
		else
			nullIndicator = 1;
		if (nullIndicator == 1) // not null
		{
			m_oneField.set(m_oneField.buffer, m_variableLengthFieldArea.offset,
							fieldLength);
			field = m_oneField;
		}
		// A null variable length field returns null but still consumes its span, keeping the next
		// field aligned.
		m_variableLengthFieldArea.offset += fieldLength;
		m_variableLengthFieldArea.length -= fieldLength;
		m_fieldIndex++;
		return field;
	}

	/**
	 * Reads the offset of the next variable length field from the offset area,
	 * in native byte order, and moves past it.
	 * 
	 * @return int
	 */
	private int getNextVarLenFieldOffset()
	{
		int nextOffset;
		if (m_offsetArea.length >= RDW_LENGTH)
		{
			int start = m_offsetArea.offset;
			if (m_littleEndian)
			{
				// The bytes are read in the same native order the constructor wrote them.
				nextOffset = (m_offsetArea.buffer[start + 3] & 0xff) << 24
								| (m_offsetArea.buffer[start + 2] & 0xff) << 16
								| (m_offsetArea.buffer[start + 1] & 0xff) << 8
								| (m_offsetArea.buffer[start] & 0xff);
			}
			else
			{
				nextOffset = (m_offsetArea.buffer[start] & 0xff) << 24
								| (m_offsetArea.buffer[start + 1] & 0xff) << 16
								| (m_offsetArea.buffer[start + 2] & 0xff) << 8
								| (m_offsetArea.buffer[start + 3] & 0xff);
			}
			m_offsetArea.offset += RDW_LENGTH;
			m_offsetArea.length -= RDW_LENGTH;
		}
		else
		{
			// If there are no variable length offsets in the offset buffer
			// the last variable length field ends at the end of the record.
			nextOffset = m_record.length;
		}
		return nextOffset;
	}
}
