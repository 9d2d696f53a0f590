package com.melrotra.dmx.generic.impl;

import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;

/**
 * This Concrete class overrides the default implementaion of remove from HCatRecord class and sets the record to null
 *
 */
public class JdbcDefaultHCatRecord extends DefaultHCatRecord {
	/**
	 * size is the column count. remove keeps that count and only nulls the slot, instead of
	 * throwing.
	 */
	public JdbcDefaultHCatRecord(int size) {
		super(size);
	}

	/*
	 * This function overrides the default exception and sets the value to null.
	 * 
	 * @see
	 * org.apache.hive.hcatalog.common.HCatRecord#remove(int)
	 */
	public void remove(int idx) throws HCatException {
		set(idx, null);
	}
}
