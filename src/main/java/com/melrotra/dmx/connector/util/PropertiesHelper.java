package com.melrotra.dmx.connector.util;

import java.util.Map;
import java.util.Properties;

/*
 * Internal use only: Helper class to covert different types of parameters to Java Property.
 * 
 * Default private constructor avoid to create instance
 */
public final class PropertiesHelper {

	private PropertiesHelper() {
		// Empty implementation
	}

	// Convert the input parameter list to Java IO property
	public static Properties parametersToProperties(Map<String, String> parameters) {

		// A null map gives null, not an empty Properties.
		Properties properties = null;

		if (parameters != null) {
			properties = new Properties();
			// Properties rejects null keys and values, so a null entry throws
			// NullPointerException.
			properties.putAll(parameters);
		}

		return properties;
	}
}
