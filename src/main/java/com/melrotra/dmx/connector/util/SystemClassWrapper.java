/*
 * Forwards environment and system property lookups to System through instance methods.
 */
package com.melrotra.dmx.connector.util;

public class SystemClassWrapper {

	public String getEnv(String name) {
		return System.getenv(name);
	}

	public String getProperty(String name) {
		return System.getProperty(name);
	}
}
