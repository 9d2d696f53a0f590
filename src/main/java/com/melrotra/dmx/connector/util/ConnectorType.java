/*
 * Maps each connector kind to the fully qualified class name that ConnectorLoader passes to
 * Class.forName to build a connector.
 */
package com.melrotra.dmx.connector.util;

public enum ConnectorType {

	DB2("com.melrotra.db2z.impl.DB2ZConnector"), 
	KAFKA("com.melrotra.dmx.kafka.impl.KafkaConnectorImpl"), 
	CLOUDDW("com.melrotra.dmx.generic.impl.JdbcConnectorImpl");

	private String className;

	ConnectorType(String className) {
		this.className = className;
	}

	protected String getClassName() {
		return className;
	}
}
