/*
 * Describes a record's fields, which are appended one at a time in record order. Each add call
 * stores the field's byte length, its type and its nullability bit at the next position.
 * Fixed-size fields grow the fixed-area size by their length, plus one null-indicator byte when
 * nullable. Variable-length and binary fields store length -1, raise the variable-field count and
 * add nothing to the fixed area. The getters read back by that position, so callers must add
 * fields in the order they appear in the record.
 */
package com.melrotra.dmexpress.generic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

public final class InternalRecordLayout implements Serializable
{
	/**
	 * Serialized layouts can only be read back while this value matches the one they were written
	 * with.
	 */
	private static final long serialVersionUID = -1057685627813454381L; //DO NOT CHANGE THIS VALUE!!

	public enum InternalRecordFieldDataType
	{
		Byte,
		Short,
		Integer,
		Long,
		Float,
		Double,
		FixedLengthByteArray,
		VariableLengthByteArray,
		Binary
	}
	
	/**
	 * Counts both VariableLengthByteArray and Binary fields.
	 */
	private int m_numberOfVariableLengthFields;
	/**
	 * Sum of fixed field lengths plus one byte per nullable fixed field; e.g. a nullable Integer
	 * then a non-nullable Long gives (4+1)+(8+0)=13.
	 */
	private int m_fixedLengthAreaSize;
	/**
	 * Advanced only in commonInit, which every add method calls once, so it equals the number of
	 * fields added and is the next field's position.
	 */
	private int m_fieldIndex;
	/**
	 * Bit i is set when field i is nullable.
	 */
	private BitSet m_nullability;
	/**
	 * Parallel to m_internalRecordTypes by position; -1 marks a field with no fixed length.
	 */
	private ArrayList<Integer> m_fieldLengths;
	private ArrayList<InternalRecordFieldDataType> m_internalRecordTypes; 
	
	
	public InternalRecordLayout()
	{
		m_numberOfVariableLengthFields = 0;
		m_fixedLengthAreaSize = 0;
		m_fieldIndex = 0;
		m_nullability = new BitSet();
		m_fieldLengths = new ArrayList<Integer>();
		m_internalRecordTypes = new ArrayList<InternalRecordLayout.InternalRecordFieldDataType>();		
	}
	
	public void addByteField(boolean isNullable)
	{
		m_fieldLengths.add(1);
		m_fixedLengthAreaSize += (1+commonInit(isNullable));
		m_internalRecordTypes.add(InternalRecordFieldDataType.Byte);
	}

	public void addShortField(boolean isNullable)
	{
		m_fieldLengths.add(2);
		m_fixedLengthAreaSize += (2+commonInit(isNullable));
		m_internalRecordTypes.add(InternalRecordFieldDataType.Short);
	}
	
	public void addIntegerField(boolean isNullable)
	{
		m_fieldLengths.add(4);
		m_fixedLengthAreaSize += (4+commonInit(isNullable));
		m_internalRecordTypes.add(InternalRecordFieldDataType.Integer);
	}
	
	public void addLongField(boolean isNullable)
	{
		m_fieldLengths.add(8);
		m_fixedLengthAreaSize += (8+commonInit(isNullable));
		m_internalRecordTypes.add(InternalRecordFieldDataType.Long);
	}
	
	public void addFloatField(boolean isNullable)
	{
		m_fieldLengths.add(4);
		m_fixedLengthAreaSize += (4+commonInit(isNullable));
		m_internalRecordTypes.add(InternalRecordFieldDataType.Float);
	}

	public void addDoubleField(boolean isNullable)
	{
		m_fieldLengths.add(8);
		m_fixedLengthAreaSize += (8+commonInit(isNullable));
		m_internalRecordTypes.add(InternalRecordFieldDataType.Double);

	}

	public void addFixedLengthByteArrayField(int length, boolean isNullable)
	{
		m_fieldLengths.add(length); //TODO: should this be length+1?
		m_fixedLengthAreaSize += (length+commonInit(isNullable));
		m_internalRecordTypes.add(InternalRecordFieldDataType.FixedLengthByteArray);
	}

	public void addVariableLengthByteArrayField(boolean isNullable)
	{
		// The null-indicator size returned here is discarded, so a nullable variable-length field
		// still adds nothing to the fixed area.
		commonInit(isNullable);
		m_fieldLengths.add(-1);
		m_numberOfVariableLengthFields++;
		m_internalRecordTypes.add(InternalRecordFieldDataType.VariableLengthByteArray);
	}

	public void addBinaryField(boolean isNullable)
	{
		commonInit(isNullable);
		m_fieldLengths.add(-1);
		m_numberOfVariableLengthFields++;
		m_internalRecordTypes.add(InternalRecordFieldDataType.Binary);
	}

	public int getNumberOfFields()
	{
		return m_fieldLengths.size(); 
	}
	
	public int getFixedLengthAreaSize()
	{
		return m_fixedLengthAreaSize;
	}
	
	public int getNumberOfVariableLengthFields()
	{
		return m_numberOfVariableLengthFields; 
	}
	
	/**
	 * BitSet.get returns false for bits never set, so an index past the last field reads as not
	 * nullable instead of throwing.
	 */
	public boolean isNullable(int fieldIndex)
	{
		return m_nullability.get(fieldIndex);
	}
	
	/**
	 * Throws IndexOutOfBoundsException outside 0 to getNumberOfFields()-1, and returns -1 for
	 * variable-length and binary fields.
	 */
	public int getFieldLength(int fieldIndex)
	{
		return m_fieldLengths.get(fieldIndex);
	}

	// records the nullability of the next field; returns the size of its null indicator
	private int commonInit(boolean isNullable)
	{
		m_nullability.set(m_fieldIndex, isNullable);
		m_fieldIndex++;
		return ((isNullable) ? 1 : 0);
	}
	
	/**
	 * Returns the layout's own list, so a caller's changes to it alter this layout.
	 */
	public ArrayList<InternalRecordFieldDataType> getRecordTypes(){
		return m_internalRecordTypes;
	}
}
