/*
 * Holds one queued row for the BigQuery streaming writer as a map from column name to value, or
 * flags the end of the records; initialize must be called before set.
 */
package com.melrotra.dmx.generic.impl.bigquery;

import java.util.HashMap;
import java.util.Map;

/**
 * Queue item of the BigQuery streaming writer: one row as column name to value, or an
 * end-of-records marker.
 */
public class JdbcBigQueryRecord {

	private Map<String, Object> row = null;
	private boolean isEOR = false;

	/**
	 * Allocates a new, empty row on every call. The writer keeps rows in its batch after their
	 * items are recycled, so a row must never be reused.
	 */
	public void initialize(int numColumns) {
		// The capacity is twice the column count and at least 16, so with the default load factor
		// of 0.75 a full row never rehashes. For example, 10 columns ask for 20, which is rounded
		// up to 32, and the map resizes only past 24 entries.
		row = new HashMap<String, Object>(Math.max(16, numColumns * 2));
	}

	/**
	 * A column that is never set is sent without a value, which BigQuery stores as NULL.
	 */
	public void set(String columnName, Object value) {
		row.put(columnName, value);
	}

	public Map<String, Object> getRecord() {
		return row;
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
