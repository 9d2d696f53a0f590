/*
 * Declares how JDBC result-set metadata becomes connector field properties, data types and field
 * indexes; DbmsFactory.buildDbms returns one cached SQLOperationImpl per actual database name, so
 * every caller naming that database shares one instance.
 */
package com.melrotra.dmx.generic.factory;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.FieldProperties;

import java.sql.ResultSetMetaData;
import java.util.List;

public interface DbmsOperations {
	
	List<FieldProperties> getFieldPropertyList(ResultSetMetaData rsmd, boolean input, List<String> phoenixTypeNames
			, List<ConnectorMessage> messages);
	DataType[] getfieldDataTypeArray(ResultSetMetaData rsmd, List<String> phoenixTypeNames, List<ConnectorMessage> messages);
	int[] getfieldIndexArray(ResultSetMetaData rsmd, List<String> phoenixTypeNames, List<ConnectorMessage> messages);
}
