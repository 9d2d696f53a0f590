package com.melrotra.dmx.generic.impl;

import org.apache.kudu.client.Operation;

/**
 * implementation of kudu record.
 *
 */
public class JdbcKuduRecordImpl {
	/**
	 * A record either carries an operation or is an end marker with isEOR true and op left null.
	 */
	private Operation op = null;
	private boolean isEOR = false;

	/**
	 * Set the kudu operation. This record either carries data coming from
	 * the input list or serves as a marker to flush data coming from the flush
	 * thread.
	 * 
	 * @param op
	 */
	public void setOperation(Operation op) {
		this.op = op;
	}

	/**
	 * Returns the kudu operation. This will be null incase a flush is set.
	 * 
	 * @return
	 */
	public Operation getOperation() {
		return op;
	}

	/**
	 * Set the EOR. This is just an indicator data coming from inout list to
	 * flush data marker to flush buffer.
	 */
	public void setEOR() {
		// Once set, the marker cannot be cleared.
		isEOR = true;
	}

	/**
	 * Check if EOR is set or not.
	 */
	public boolean isEOR() {
		return isEOR;
	}
}
