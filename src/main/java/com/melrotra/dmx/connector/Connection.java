/*
 * Defines what a connection offers once a Connector has opened it: channels to read or write an
 * object, capability and object listing, and descriptive text. Each call takes a list into which
 * it can put ConnectorMessages for the caller.
 */
package com.melrotra.dmx.connector;

import java.util.List;
import java.util.Map;

/**
 * A connection made by a Connector. Channels to read or write objects are created from it.
 */
public interface Connection {

	/**
	 * How the object name given to a channel is read: a table name, or a query.
	 */
	enum ObjectIdentifierType {
		OBJECT_IDENTIFIER_TYPE_DEFAULT,
		OBJECT_IDENTIFIER_TYPE_CUSTOM_QUERY
	}

	int closeConnection(List<ConnectorMessage> messages);

	InputChannel createInputChannel(ObjectIdentifierType objectIdentifierType, String objectIdentifier,
			List<ConnectorMessage> messages);

	OutputChannel createOutputChannel(ObjectIdentifierType objectIdentifierType, String objectIdentifier,
			List<ConnectorMessage> messages);

	/**
	 * The caller supplies the array; ExampleHost passes three ints and prints them afterwards.
	 */
	int getSourceCapabilities(int[] capabilities, List<ConnectorMessage> messages);

	int getTargetCapabilities(int[] capabilities, List<ConnectorMessage> messages);

	/**
	 * Fills objects with object name to object type (TABLE or VIEW).
	 */
	int listObjects(Map<String, String> objects, List<ConnectorMessage> messages);

	int getConnectionInfo(StringBuilder connectionInfo, List<ConnectorMessage> messages);

	/**
	 * Connections that know no product name return null.
	 */
	default String getDbProductName(List<ConnectorMessage> messages) {
		return null;
	}
}
