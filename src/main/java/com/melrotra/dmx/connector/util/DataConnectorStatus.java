/*
 * Pairs the failure and success outcomes with integer codes, -1 and 0, which getCode returns.
 */
package com.melrotra.dmx.connector.util;

public enum DataConnectorStatus {

	DMX_CONNECTOR_API_STATUS_FAILURE(-1), 
	DMX_CONNECTOR_API_STATUS_SUCCESS  (0);
	
	private int statusCode;
	
	public int getCode()
	{
		return this.statusCode;
	}

	private DataConnectorStatus(int statusCode)
	{
		this.statusCode = statusCode;
	}
}
