/*
 * Holds the property keys under which a connection's data source name, user name and password are
 * passed.
 */
package com.melrotra.dmx.connector;

/**
 * Connection configuration keys common to all connectors.
 */
public class CommonConnectionConfig {

	public static final String CONFIG_DATASOURCE_NAME = "dmx.connector.datasource.name";
	public static final String CONFIG_USERNAME = "dmx.connector.username";
	public static final String CONFIG_PASSWORD = "dmx.connector.password";
}
