/*
 * Holds one queued row for the native Spark writer as an array of column values by position, or
 * flags the end of the records; initialize must be called before set.
 */
package com.melrotra.dmx.generic.impl;

/**
 * Queue item of the native Spark writer: the column values of one row, or an end-of-records
 * marker.
 */
public class JdbcSparkRecord {

	private Object[] record = null;
	private boolean isEOR = false;

	/**
	 * Allocates a new array on every call, with every value null. The writer keeps the rows after
	 * their items are recycled, so an array must never be reused.
	 */
	public void initialize(int numColumns) {
		record = new Object[numColumns];
	}

	public void set(int index, Object value) {
		// Throws NullPointerException before initialize, and ArrayIndexOutOfBoundsException for an
		// index outside 0 to numColumns - 1.
		record[index] = value;
	}

	public Object[] getRecord() {
		return record;
	}

	/**
	 * Marks the end of the records. Once set, the flag is not cleared.
	 */
	public void setEOR() {
		isEOR = true;
	}

	public boolean isEOR() {
		return isEOR;
	}
}
