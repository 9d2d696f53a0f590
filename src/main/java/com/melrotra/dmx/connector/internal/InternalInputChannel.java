/*
 * Adds record release and a close call with an abort flag to the input channel, reporting through
 * a messages list.
 */
package com.melrotra.dmx.connector.internal;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.InputChannel;
import com.melrotra.dmx.connector.Record;

import java.util.List;

public interface InternalInputChannel extends InputChannel {

	public void releaseRecord(Record record);

	public int close(boolean abort, List<ConnectorMessage> messages);
}
