/*
 * Adds writeRecord, which hands one record over and returns a status.
 */
package com.melrotra.dmx.connector;

import java.util.List;

/**
 * A channel that writes records.
 */
public interface OutputChannel extends IOChannel {

	int writeRecord(Record record, List<ConnectorMessage> messages);
}
