package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of Record for JDBC connector.
 * 
 *
 */
public class JdbcRecordImpl implements Record {

	/**
	 * Starts as an empty list, so a record made with the no-argument constructor has no fields
	 * instead of failing.
	 */
	private ArrayList<Field> fields = new ArrayList<Field>();

	/**
	 * Constructor
	 * 
	 * @param fields
	 *            - Set of fields in the record
	 */
	public JdbcRecordImpl(ArrayList<Field> fields) {
		// The caller's list is kept, not copied, so later changes to it show in this record.
		this.fields = fields;
	}

	/**
	 * Constructor.
	 */
	public JdbcRecordImpl() {
	}

	/**
	 * Set of fields to the record object
	 * 
	 * @param fields
	 *            - Set of fields in the record
	 */
	public void set(ArrayList<Field> fields) {
		this.fields = fields;
	}

	/**
	 * Returns Iterator of field objects.
	 * 
	 * @param messages
	 *            - List of return messages
	 * @return Iterator<Field>
	 */
	@Override
	public Iterator<Field> getFields(List<ConnectorMessage> messages) {
		// Each call returns a new iterator, so the fields can be read more than once.
		return fields.iterator();
	}
}
