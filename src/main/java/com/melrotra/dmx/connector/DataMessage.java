/*
 * Lets a consumer check what kind of message it holds and walk its records.
 */
package com.melrotra.dmx.connector;

import java.util.Iterator;

/**
 * A message received from an input channel: metadata, records, or an acknowledgement.
 */
public interface DataMessage {

	Iterator<Record> getRecords();

	DataMessageType getMessageType();
}
