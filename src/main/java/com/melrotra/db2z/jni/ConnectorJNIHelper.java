/*
 * Static converters between SWIG-backed native collections and the Java collections used by the
 * channel and record classes. Native-to-Java methods append to the caller's list without clearing
 * it, so repeated calls accumulate entries. Java-to-native methods build and return a new native
 * container that owns its memory.
 */
package com.melrotra.db2z.jni;

import com.melrotra.db2z.impl.DB2ZDataMessage;
import com.melrotra.db2z.impl.DB2ZInputChannel;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.FieldProperties;

import java.util.List;
import java.util.Map;

public class ConnectorJNIHelper {
	
	/**
	 * Each element is read through a non-owning wrapper, and getConnectorMessage copies its
	 * severity and text into a plain Java ConnectorMessage.
	 */
	public static void db2ConnectorMessageListToConnectorMessage(DB2ConnectorMessageList nativeList, List<ConnectorMessage> messages) {
		long size = nativeList.size();
		
		for(int indx=0;indx<size;indx++) {
			messages.add(nativeList.get(indx).getConnectorMessage());
		}
	}

    public static void connectorStrinListToStringList(ConnectorStringList connectorStringList,	List<String> stringList) {
    	long size = connectorStringList.size();
    	for(int indx=0;indx<size;indx++) {
    		stringList.add(connectorStringList.get(indx));
    	}
    	
    }
	
	public static ConnectorStringList strinListToConnectorStringList(List<String> stringList) { 
		ConnectorStringList connectorStringList = new ConnectorStringList();

		for (String elem : stringList) {
			connectorStringList.add(elem);
		}
		
		return connectorStringList;
	}


	/**
	 * Wraps each native data message in a DB2ZDataMessage tied to the given channel and appends
	 * them in native list order.
	 */
	public static void convertToDataMessages(DB2ZInputChannel parentInpuChannel,  DMXCDCDataMessageList dmxcdcDataMessageList, List<DataMessage> dataMessages) {
		long size = dmxcdcDataMessageList.size();
		for (int indx=0;indx<size; indx++) {
			DMXCDCDataMessage dmxcdcDataMessage = dmxcdcDataMessageList.get(indx);
			dmxcdcDataMessage.swigCMemOwn = true; // the Java wrapper takes ownership of the native message
			DB2ZDataMessage db2ZDataMessage = new DB2ZDataMessage(parentInpuChannel, dmxcdcDataMessage);
			dataMessages.add(db2ZDataMessage);
		}
	}
	
	public static void convertFromMapStrings(MapOfStringToString jniMapOfString,	Map<String, String> javaMapOfString) {
		// the entries are not copied into javaMapOfString
		for(int indx=0;indx<jniMapOfString.size();indx++){
			
		}
	}

	public static void convertToFieldPropertiesList(DMXCDCFieldPropertiesList nativaFieldList, List<FieldProperties> fields) { 
		long size = nativaFieldList.size();
		for(int indx=0;indx<size;indx++){
			fields.add(nativaFieldList.get(indx).toFieldProperties());
		}
	}

	/**
	 * Fields are mapped one to one in list order. Data type and encoding go through the wrapper's
	 * static toConnectorType and toConnectorEncoding helpers; the other properties are passed as
	 * they are.
	 */
	public static DMXCDCFieldPropertiesList convertToFieldPropertiesWraperList(List<FieldProperties> fields) { 
		DMXCDCFieldPropertiesList fieldPropertiesList = new DMXCDCFieldPropertiesList();
		for(FieldProperties  field : fields) {
			DMXCDCFieldPropertiesWrapper fieldPropertiesWrapper = new DMXCDCFieldPropertiesWrapper(field.getName(), 
					DMXCDCFieldPropertiesWrapper.toConnectorType(field.getDataType()),
					field.getSize(), field.getScale(), field.isNullable(), DMXCDCFieldPropertiesWrapper.toConnectorEncoding(field.getEncoding()),
					field.getDateTimeFormat(), field.getNativeTypeName(), field.getUsageIndicator());
			
			fieldPropertiesList.add(fieldPropertiesWrapper);
		}
		return fieldPropertiesList;
	}
	
	/**
	 * Copies every entry of the Java map into a newly created native map, in the Java map's
	 * iteration order.
	 */
	public static MapOfStringToString convertToMapStrings(	Map<String, String> javaMapOfString) {
		MapOfStringToString jniMapOfString = new MapOfStringToString();
		
		for(Map.Entry<String, String> e : javaMapOfString.entrySet()) {
			jniMapOfString.set(e.getKey(), e.getValue());
		}
		
		return jniMapOfString;
	}
}
