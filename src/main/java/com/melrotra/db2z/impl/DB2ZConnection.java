/*
 * Adapts a native CDC connection wrapper to the connector API's Connection interface, turning
 * native result containers into Java maps and channel objects. Most calls build fresh native
 * containers, hand them to the wrapper and translate the native messages into the caller's list.
 * DB2ZConnector.getConnection creates instances. Target capabilities, output channels and
 * connection info are unsupported here and throw UnsupportedOperationException.
 */
package com.melrotra.db2z.impl;

import com.melrotra.db2z.jni.ConnectorJNIHelper;
import com.melrotra.db2z.jni.ConnectorStringList;
import com.melrotra.db2z.jni.DB2ConnectorMessageList;
import com.melrotra.db2z.jni.DB2ConnectorProperties;
import com.melrotra.db2z.jni.DMXCDCConnectionWrapper;
import com.melrotra.db2z.jni.DMXCDCInputChannelWrapper;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.InputChannel;
import com.melrotra.dmx.connector.OutputChannel;
import com.melrotra.dmx.connector.util.DataConnectorStatus;

import java.util.List;
import java.util.Map;

public class DB2ZConnection implements Connection
{
	/*
	 * Members
	 */
	private DB2ZConnector parentConnector;
	/**
	 * All native work goes through this wrapper, which is set once in the constructor.
	 */
	private DMXCDCConnectionWrapper connectionWrapper;
	
	/*
	 * Methods
	 */
	/*
	 * Constructor
	 */
	protected DB2ZConnection(DB2ZConnector db2connector, DMXCDCConnectionWrapper connectionWrapper)
	{
		parentConnector = db2connector;
		this.connectionWrapper = connectionWrapper;
		
	}

	public int listObjects(Map<String, String> objects, List<ConnectorMessage> messages) 
	{
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		DB2ConnectorProperties objectList = new DB2ConnectorProperties();
		int status = connectionWrapper.listObjects(objectList,msgsList);
		
		// On success every key returned by the native side is put into objects with its property
		// value, so an existing entry under the same key is overwritten. Native messages are
		// forwarded only when the status is not success.
		if (status == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
			ConnectorStringList keys = new ConnectorStringList();
			objectList.getAllKeys(keys);
			long keyListSize = keys.size();
			for (int indx = 0;indx < keyListSize; indx++) {
				String key = keys.get(indx);
				objects.put(key, objectList.getProperty(key));
			}
		}
		else {
			ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		}

		return status;
	}

	public int getSourceCapabilities(int[] capabilities, List<ConnectorMessage> messages) 
	{
		// capabilities must have at least two slots, or this throws
		// ArrayIndexOutOfBoundsException. The two fixed values are written whatever the array
		// held, and messages is left untouched.
		capabilities[0] = 1;
		capabilities[1] = 2;
		
		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();	
	}

	@Override
	public int getTargetCapabilities(int[] capabilities, List<ConnectorMessage> messages) {
		
		throw new UnsupportedOperationException();
		
	}

	@Override
	public InputChannel createInputChannel(ObjectIdentifierType objectIdentifierType, String objectIdentifier, List<ConnectorMessage> messages) 
	{
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		// Only the identifier string reaches the native side; objectIdentifierType is not passed
		// on.
		DMXCDCInputChannelWrapper inputChannelWrapper = connectionWrapper.createInputChannel(objectIdentifier, msgsList);
		
		// Messages are forwarded before the null check, so a failed creation still reports its
		// native messages while returning null.
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		InputChannel inputChannel = null;
		
		if (inputChannelWrapper != null ) {
			inputChannel = new DB2ZInputChannel(this, inputChannelWrapper);
		}
		
		return inputChannel;
	}

	@Override
	public OutputChannel createOutputChannel(ObjectIdentifierType objectIdentifierType, String objectIdentifier,
			List<ConnectorMessage> messages) {
		
		throw new UnsupportedOperationException();
		
		}

	@Override
	public int closeConnection(List<ConnectorMessage> messages) {
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		// The native status is returned unchanged, and messages are forwarded whether or not the
		// close succeeded.
		int status = connectionWrapper.closeConnection(msgsList);
		
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		return status;
		
	}

	@Override
	public int getConnectionInfo(StringBuilder dbmsName, List<ConnectorMessage> messages)
	{
		throw new UnsupportedOperationException();
	}
	
	public String getMetadataAsJson(List<ConnectorMessage> messages)
	{
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		return connectionWrapper.getMetadataAsJson(msgsList);
		
	}

}
