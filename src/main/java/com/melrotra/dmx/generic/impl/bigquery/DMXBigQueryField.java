/*
 * Serializable description of one target field, with no setters, so it is fixed once built.
 * getFieldIndex points into the column property list, getName is the key in the row map, and
 * getNativeType decides how binary values are sent.
 */
package com.melrotra.dmx.generic.impl.bigquery;

import java.io.Serializable;

/**
 * Describes one field written by the BigQuery streaming writer: the target column's native type
 * and name, and the column's position in the table's field property list.
 */
public class DMXBigQueryField implements Serializable {

	private static final long serialVersionUID = 3177310254598183514L;
	private String nativeType;
	private int fieldIndex;
	private String name;

	/**
	 * The size is not kept: BigQuery checks value lengths itself.
	 */
	public DMXBigQueryField(String nativeType, int fieldSize, int fieldIndex, String name) {
		this.nativeType = nativeType;
		this.fieldIndex = fieldIndex;
		this.name = name;
	}

	public String getNativeType() {
		return nativeType;
	}

	public int getFieldIndex() {
		return fieldIndex;
	}

	public String getName() {
		return name;
	}
}
