/*
 * Entry point of the connector. It owns one native connector wrapper and exposes through the
 * Connector interface its version queries, the data-source, agent, publisher and capture-source
 * listings, and connection creation. The listing methods share one path: wrap the caller's
 * Properties as native properties, create empty native string and message lists, call the wrapper,
 * move the names and messages into the caller's lists, and return the native status. getConnection
 * wraps a successful native connection in a DB2ZConnection that refers back to this connector.
 * create loads an instance through ConnectorLoader and reports load failures as messages instead
 * of throwing.
 */
package com.melrotra.db2z.impl;

import com.melrotra.db2z.jni.ConnectorJNIHelper;
import com.melrotra.db2z.jni.ConnectorStringList;
import com.melrotra.db2z.jni.DB2ConnectorMessageList;
import com.melrotra.db2z.jni.DB2ConnectorProperties;
import com.melrotra.db2z.jni.DMXCDCConnectionWrapper;
import com.melrotra.db2z.jni.DMXCDCConnectorWrapper;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.Connector;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.util.ConnectorLoader;
import com.melrotra.dmx.connector.util.ConnectorType;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DB2ZConnector implements Connector 
{

	/**
	 * Every method of this instance uses this wrapper. Each constructor assigns it, and
	 * setProperties passes new settings to it rather than replacing it.
	 */
	private DMXCDCConnectorWrapper connectorWrapper;

	public DB2ZConnector()
	{
		connectorWrapper = new DMXCDCConnectorWrapper();
	}
	
	
	public DB2ZConnector(Properties properties)
	{
		DB2ConnectorProperties  prop  = new DB2ConnectorProperties(properties);
		connectorWrapper = new DMXCDCConnectorWrapper (prop);
	}
	
	public static DB2ZConnector create(List<ConnectorMessage> messages)
	{
		DB2ZConnector connector = null;
		
		try {
			// The cast assumes the loader returns a DB2ZConnector for ConnectorType.DB2. A
			// ClassCastException would be caught below like any other failure.
			connector = (DB2ZConnector) ConnectorLoader.loadConnector(ConnectorType.DB2);
		}
		catch (Throwable e)
		{
			String error = e.getMessage();
			messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, error));
			
			// The library search path and the PATH environment variable are added as extra error
			// messages, so a failed load can be diagnosed from messages alone.
			String path = "java.library.path is:" + System.getProperty("java.library.path");
			messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, path));
			
			String systemPath = "System path is:" + System.getenv("PATH");
			messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, systemPath));
			
		}
		return connector;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melrotra.dmx.connector.Connector#setProperties(java.util.Properties)
	 * Connector Set/Get methods
	 */
	public void setProperties(Properties properties) {
		connectorWrapper.setProperties(new DB2ConnectorProperties(properties));

	}
	
	public String getVersion()
	{
		return connectorWrapper.getVersion();
	}

	@Override
	public String getAPIVersion() {
		return connectorWrapper.getAPIVersion();
	}
	
	@Override
	public String getLowestSupportedAPIVersion() {
		return connectorWrapper.getLowestSupportedAPIVersion();
	}

	@Override
	public int getConnectorParameterMetadata(List<ParameterMetadata> connectorParameterMetadata,
			List<ConnectorMessage> messages) {
		
		throw new UnsupportedOperationException();
		
		}

	/*
	 * (non-Javadoc)
	 * @see com.melrotra.dmx.connector.Connector#getDataSources(java.util.List, java.util.List)
	 * Connector common method
	 */
	public int getDataSources(List<String> dataSources, List<ConnectorMessage> messages)
	{
		ConnectorStringList stringList = new ConnectorStringList();
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		// The status is returned unchanged, and both lists are translated whatever the status, so
		// warnings and any partial results reach the caller.
		int status = connectorWrapper.getDataSources(stringList,msgsList);
		
		ConnectorJNIHelper.connectorStrinListToStringList(stringList, dataSources);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		
		return status;
	}
	
	
	public Connection getConnection(Map<String, String> connectionParameters, List<ConnectorMessage> messages)
	{
		Connection connection = null;
		
		// A null map yields null with no message added. Otherwise the entries go into Properties,
		// where a null key or value throws NullPointerException because Properties is a Hashtable.
		if (connectionParameters != null) {			
			Properties  prop = new Properties();
			prop.putAll(connectionParameters);
			connection = getConnection(prop, messages);
		}
		return connection;
	}
	
	public Connection getConnection(Properties properties, List<ConnectorMessage> messages) 
	{
		// 1. Create DB2ConnectorProperties from Properties
		// 2. Create DB2ConnectorMessageList
		// 3. Make call to connectorWrapper.getConnection()
		// 4. Translate DB2ConnectorMessageList to List<ConnectorMessage>
		// 5. Create a DB2ZConnection if connectionWrapper returned from connectorWrapper is not null 
		
		DB2ConnectorProperties  prop  = new DB2ConnectorProperties(properties);
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		
		DMXCDCConnectionWrapper connectionWrapper = connectorWrapper.getConnection(prop,msgsList);
		
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		
		Connection connection = null;
		
		// A null wrapper means no connection was made, and the caller learns why from the messages
		// filled just above.
		if (connectionWrapper != null) {
			connection = new DB2ZConnection(this, connectionWrapper);
		}
		
		return connection;
	}
	public int getAgentList(Properties properties, List<String> dataSources, List<ConnectorMessage> messages)
	{
		
		// 1. Create DB2ConnectorProperties from Properties
		// 2. Create ConnectorStringList
		// 3. Create DB2ConnectorMessageList
		// 4. Make call to connectorWrapper.getAgentList()
		// 5. Translate ConnectorStringList to List<String>
		// 6. Translate DB2ConnectorMessageList to List<ConnectorMessage>
				
		DB2ConnectorProperties  prop  = new DB2ConnectorProperties(properties);
		ConnectorStringList stringList = new ConnectorStringList();
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		int status = connectorWrapper.getAgentList(prop, stringList, msgsList);
		
		// The agent names fill the list the caller passes as dataSources.
		ConnectorJNIHelper.connectorStrinListToStringList(stringList, dataSources);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
			
		return status;
	}
	public String getAgentInfo(Properties properties, List<ConnectorMessage> messages)
	{
		// 1. Create DB2ConnectorProperties from Properties
		// 2. Create ConnectorStringList
		// 3. Create DB2ConnectorMessageList
		// 4. Make call to connectorWrapper.getAgentInfo()
		// 5. Translate DB2ConnectorMessageList to List<ConnectorMessage>
				
		DB2ConnectorProperties  prop  = new DB2ConnectorProperties(properties);
		ConnectorStringList stringList = new ConnectorStringList();
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		// Unlike the list methods, this returns the native string itself rather than a status
		// code, so failure shows only through messages and the returned value.
		String agentInfo = connectorWrapper.getAgentInfo(prop, msgsList);
		
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
			
		return agentInfo;
	}

	public int getPublisherList(Properties properties, List<String> agentTargets, List<ConnectorMessage> messages)
	{
		DB2ConnectorProperties prop = new DB2ConnectorProperties(properties);
		ConnectorStringList stringList = new ConnectorStringList();
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		// This follows the same path as getAgentList, except that the publisher names fill
		// agentTargets.
		int status = connectorWrapper.getPublisherList(prop, stringList,msgsList);
		ConnectorJNIHelper.connectorStrinListToStringList(stringList, agentTargets);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		
		return status;
	}

	public int getPublisherSourceList(Properties properties, List<String> sources, List<ConnectorMessage> messages)
	{
		DB2ConnectorProperties prop = new DB2ConnectorProperties(properties);
		ConnectorStringList stringList = new ConnectorStringList();
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		// The publisher-source and capture-source listings differ only in which native method
		// fills the list. Both return the native status.
		int status = connectorWrapper.getPublisherSourceList(prop, stringList,msgsList);
		ConnectorJNIHelper.connectorStrinListToStringList(stringList, sources);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		
		return status;	}

	public int getCaptureSourceList(Properties properties, List<String> sources, List<ConnectorMessage> messages) 
	{
		DB2ConnectorProperties prop = new DB2ConnectorProperties(properties);
		ConnectorStringList stringList = new ConnectorStringList();
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		int status = connectorWrapper.getCaptureSourceList(prop, stringList,msgsList);
		ConnectorJNIHelper.connectorStrinListToStringList(stringList, sources);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		
		return status;	
	}
}
