package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.ConnectorMessage;

import java.util.List;
import java.util.Map;

/*
 * Defines an interface that should be implemented by all data providers.
 * A DataProvider instances should create connections or contexts used for reading/writing data.
 */
public interface DataProvider<T> {

	/*
	 * Creates an instance of a connection to access data.
	 */
	public T getConnection(Map<String,String> connectionProperties, List<ConnectorMessage> messages);
	
}
