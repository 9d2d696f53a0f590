/*
 * Declares the version queries, parameter descriptions, data source listing and connection opening
 * that a connector offers; getConnection takes the same parameters either as a Map or as
 * Properties.
 */
package com.melrotra.dmx.connector;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Entry point of a connector. The engine loads an implementation with ConnectorLoader and asks it
 * for connections. Methods that return int return a DataConnectorStatus code.
 */
public interface Connector {

	String getAPIVersion();

	String getLowestSupportedAPIVersion();

	String getVersion();

	int getConnectorParameterMetadata(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages);

	int getDataSources(List<String> dataSources, List<ConnectorMessage> messages);

	/**
	 * ExampleHost treats a null result as a failed connection.
	 */
	Connection getConnection(Map<String, String> parameters, List<ConnectorMessage> messages);

	Connection getConnection(Properties parameters, List<ConnectorMessage> messages);
}
