/*
 * Delivers records through its own Iterator methods or readRecords, or grouped in DataMessages by
 * receiveMessages, which takes a time-out.
 */
package com.melrotra.dmx.connector;

import java.util.Iterator;
import java.util.List;

/**
 * A channel that reads records, either one by one through the iterator or as data messages.
 */
public interface InputChannel extends IOChannel, Iterator<Record> {

	Iterator<Record> readRecords();

	int receiveMessages(List<DataMessage> dataMessages, int timeOut, List<ConnectorMessage> messages);
}
