package com.melrotra.dmx.generic.impl;

import org.apache.hive.hcatalog.data.DefaultHCatRecord;

/**
 * This class holds a reusable HCatRecord and an end-of-records flag
 *
 */
public class JdbcHCatRecordImpl {

	private JdbcDefaultHCatRecord hCatRecord = null;
	private boolean isEOR = false;

	/**
	 * Returns DefaultHCatRecord instance and it initializes the record with the
	 * numColumns to be defined.
	 */
	public DefaultHCatRecord initializeHCatRecord(int numColumns) {
		/*
		 * The record is created once and re-used afterwards; on re-use its first
		 * numColumns values are reset to null.
		 */
		if (hCatRecord == null) {
			// The record's size is fixed by the first numColumns. Later calls reuse it.
			hCatRecord = new JdbcDefaultHCatRecord(numColumns);
		} else {
			// Only the first numColumns slots are cleared on reuse.
			for (int i = 0; i < numColumns; ++i) {
				hCatRecord.set(i, null);
			}
		}
		return hCatRecord;
	}

	/**
	 * Returns the hCatRecord instance
	 */
	public DefaultHCatRecord getHCatRecord() {
		return hCatRecord;
	}

	/**
	 * Sets EOR to true
	 */
	public void setEOR() {
		// Once set, this class never clears the flag.
		isEOR = true;
	}

	/**
	 * Checks EOR value
	 */
	public boolean isEOR() {
		return isEOR;
	}
}
