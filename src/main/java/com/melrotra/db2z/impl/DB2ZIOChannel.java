/*
 * Provides an IOChannel whose methods return 0 without using their arguments or adding messages.
 * The map form of initializeIO first converts its parameters and then delegates to the Properties
 * form.
 */
package com.melrotra.db2z.impl;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.IOChannel;
import com.melrotra.dmx.connector.ParameterMetadata;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DB2ZIOChannel implements IOChannel 
{
	@Override
	public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages) 
	{

		
		return 0;

	}

	@Override
	public int getFields(List<FieldProperties> fields, List<ConnectorMessage> messages) 
	{

		
		return 0;

	}

	@Override
	public int initializeIO(List<String> fieldNames, Map<String, String> parameters,
			List<ConnectorMessage> messages)
	{		
		Properties properties = new Properties();
		// A null map becomes empty Properties. Otherwise the entries go into Properties, where a
		// null key or value throws NullPointerException because Properties is a Hashtable.
		if (parameters != null) {
			properties.putAll(parameters);
		}
		
		return initializeIO(fieldNames, properties, messages);
	}
	
	@Override
	public int initializeIO(List<String> fieldNames, Properties ioProperties, List<ConnectorMessage> messages) 
	{

		
		return 0;

	}

	@Override
	public int close(List<ConnectorMessage> messages) 
	{

		
		return 0;

	}

	@Override
	public int acknowledgeMessage(DataMessage dataMessage, List<ConnectorMessage> errorMessages) 
	{

		
		return 0;

	}

}
