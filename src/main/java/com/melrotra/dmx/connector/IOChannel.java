/*
 * Gathers what every channel offers. ExampleHost calls getFields first, hands the field names to
 * initializeIO with the properties as a Map or as Properties, then reads or writes, and ends with
 * close.
 */
package com.melrotra.dmx.connector;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Members common to input and output channels.
 */
public interface IOChannel {

	int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages);

	int getFields(List<FieldProperties> fieldProperties, List<ConnectorMessage> messages);

	int initializeIO(List<String> fieldNames, Map<String, String> properties, List<ConnectorMessage> messages);

	int initializeIO(List<String> fieldNames, Properties properties, List<ConnectorMessage> messages);

	int close(List<ConnectorMessage> messages);

	int acknowledgeMessage(DataMessage message, List<ConnectorMessage> messages);
}
