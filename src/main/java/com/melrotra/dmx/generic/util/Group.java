/*
 * Keeps the pairs of one INI group in a LinkedHashMap, so getKeys and toString follow the order in
 * which keys were first added.
 */
package com.melrotra.dmx.generic.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The key/value pairs of one [group] of the JDBC INI file, in file order.
 */
public class Group {

	private final Map<String, String> pairs = new LinkedHashMap<String, String>();

	public void addPair(String key, String value) {
		// A repeated key replaces its value but keeps the key's first position.
		pairs.put(key, value);
	}

	/**
	 * @return the value of key, or null when the group lacks it.
	 */
	public String getValue(String key) {
		return pairs.get(key);
	}

	public String[] getKeys() {
		return pairs.keySet().toArray(new String[0]);
	}

	@Override
	public String toString() {
		return pairs.toString();
	}
}
