/*
 * Pooled item passed from the reader thread to its channel. It holds a field list that lives as
 * long as the item, an end-of-records flag, and an error message that is set only on a failure
 * marker. get gives the reader the list to fill, and getFields gives the channel an iterator over
 * that same list.
 */
package com.melrotra.streaming.impl;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A record that a StreamingNativeIOReader hands to its channel through the buffer manager. The
 * items are pooled: the field list is created once and kept when the item is recycled, so the
 * reader only resets the field values. The last item of a read is an end-of-records marker, which
 * also carries the error message when the read failed.
 */
public class StreamingRecordImpl implements Record {

	/** Created once; the reader fills it on first use and resets it afterwards */
	private final ArrayList<Field> fields = new ArrayList<Field>();
	private boolean isEOR = false;
	private String errorMessage = null;

	public StreamingRecordImpl() {
	}

	/**
	 * Returns the field list itself, not a copy, so the reader can fill it in place.
	 */
	public ArrayList<Field> get() {
		return fields;
	}

	@Override
	public Iterator<Field> getFields(List<ConnectorMessage> messages) {
		// Ignores messages. The iterator is live, so changing the list while iterating makes it
		// throw ConcurrentModificationException.
		return fields.iterator();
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

	/**
	 * The channel throws this message when it receives the item; null means no error.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
