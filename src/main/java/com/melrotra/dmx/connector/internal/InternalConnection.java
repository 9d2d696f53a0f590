/*
 * Extends the public connection with object listing and with creating input and output channels
 * for an object named by an identifier of a given type. Each call takes a list to which it can add
 * connector messages.
 */
package com.melrotra.dmx.connector.internal;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.InputChannel;
import com.melrotra.dmx.connector.OutputChannel;

import java.util.List;
import java.util.Map;

public interface InternalConnection extends Connection {

	public int listObjects(Map<String, String> options, String namePattern, List<ConnectorMessage> messages);

    public InputChannel createInputChannel(ObjectIdentifierType objectIdentifierType, String objectIdentifier, String syncingKeys, List<ConnectorMessage> messages);

    public OutputChannel createOutputChannel(ObjectIdentifierType objectIdentifierType, String objectIdentifier, String writeAsUser, List<ConnectorMessage> messages);

}
