/*
 * Wraps a native CDC input channel, and each operation follows the same steps: build empty native
 * lists, call the wrapper, copy the native results into caller-supplied Java lists, then return
 * the native status code unchanged. The channel is also its own record iterator, since readRecords
 * returns this. hasNext pulls batches of data messages through receiveMessages into
 * receivedCDCcMessageList, takes them one at a time from the front, and walks the records of each.
 * Errors from those implicit fetches collect in errorMessages. acknowledgeMessage casts its
 * argument to DB2ZDataMessage, which is the type receiveMessages produces through
 * ConnectorJNIHelper.convertToDataMessages.
 */
package com.melrotra.db2z.impl;

import com.melrotra.db2z.jni.ConnectorJNIHelper;
import com.melrotra.db2z.jni.ConnectorStringList;
import com.melrotra.db2z.jni.DB2ConnectorMessageList;
import com.melrotra.db2z.jni.DB2ConnectorProperties;
import com.melrotra.db2z.jni.DMXCDCDataMessageList;
import com.melrotra.db2z.jni.DMXCDCFieldPropertiesList;
import com.melrotra.db2z.jni.DMXCDCInputChannelWrapper;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.InputChannel;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DataConnectorStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

public class DB2ZInputChannel extends DB2ZIOChannel implements InputChannel {
	
    DB2ZConnection parentConnetion = null;
	private DMXCDCInputChannelWrapper inputChannelWrapper = null;
	
	/**
	 * Messages already received whose records have not been started yet. hasNext() takes them from
	 * the front.
	 */
	List<DataMessage> receivedCDCcMessageList = new ArrayList<DataMessage>();
	
	protected DB2ZInputChannel(DB2ZConnection db2Connetion, DMXCDCInputChannelWrapper inputChannelWrapper) {
		this.parentConnetion = db2Connetion;
		this.inputChannelWrapper = inputChannelWrapper;
	}

	/**
	 * Returns the channel itself rather than a new iterator, so every caller shares one iteration
	 * state, and a second call continues where the first stopped instead of restarting.
	 */
	public Iterator<Record> readRecords() {
		return this;
	}

	@Override
	public int getFields(List<FieldProperties> fields, List<ConnectorMessage> messages) {
		DMXCDCFieldPropertiesList fieldPropertiesList = new DMXCDCFieldPropertiesList();
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		// Native messages are copied whatever the status, unlike receiveMessages and
		// acknowledgeMessage, which copy error messages only on failure.
		int status = this.inputChannelWrapper.getFields(fieldPropertiesList, msgsList);

		ConnectorJNIHelper.convertToFieldPropertiesList(fieldPropertiesList, fields);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);
		
		return status;
	}

	@Override
	public int initializeIO(List<String> fieldNames, Properties ioProperties, List<ConnectorMessage> messages) {
		ConnectorStringList fieldNameList = ConnectorJNIHelper.strinListToConnectorStringList(fieldNames);
		DB2ConnectorProperties prop = new DB2ConnectorProperties(ioProperties);
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		int status = this.inputChannelWrapper.initializeIO(fieldNameList, prop, msgsList);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);

		return status;
	}
	
	/**
	 * Like initializeIO, but sends full field descriptions instead of field names; each
	 * FieldProperties is first turned into a native wrapper.
	 */
	private int initializeIOWithFormat(List<FieldProperties> fieldProperties, Properties ioProperties, List<ConnectorMessage> messages) {
		DMXCDCFieldPropertiesList fieldPropertiesList = ConnectorJNIHelper.convertToFieldPropertiesWraperList(fieldProperties);
		DB2ConnectorProperties prop = new DB2ConnectorProperties(ioProperties);
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		
		int status = this.inputChannelWrapper.initializeIO(fieldPropertiesList, prop, msgsList);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);

		return status;
	}	

	public int receiveMessages(List<DataMessage> dataMessages, int timeOut, List<ConnectorMessage> errorMessages) {
		DMXCDCDataMessageList dataMessageList = new DMXCDCDataMessageList();
		DB2ConnectorMessageList errorMsgsList = new DB2ConnectorMessageList();
		
		// timeOut is passed to the native call unchanged, so its unit is decided there.
		int status = this.inputChannelWrapper.receiveMessages(dataMessageList, timeOut, errorMsgsList);
		// Data messages are converted before the status is checked, so a failing call still
		// appends whatever the native list holds, while error messages are copied only on failure.
		ConnectorJNIHelper.convertToDataMessages(this, dataMessageList, dataMessages);
        if (status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()){
        	ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(errorMsgsList, errorMessages);
		}

		return status;
	}

	@Override
	public int acknowledgeMessage(DataMessage dataMessage, List<ConnectorMessage> errorMessages) {
		DB2ConnectorMessageList errorMsgsList = new DB2ConnectorMessageList();
		
		// A DataMessage of any other class fails this cast with ClassCastException. A null passes
		// the cast, and the assert catches it only when assertions are enabled; otherwise
		// getDmxcdcDataMessage throws NullPointerException.
		DB2ZDataMessage db2ZDataMessage = (DB2ZDataMessage)dataMessage;
		assert(db2ZDataMessage != null);
		int status = this.inputChannelWrapper.acknoledgeMessage(db2ZDataMessage.getDmxcdcDataMessage(), errorMsgsList);
		
		if (status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()){
			ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(errorMsgsList, errorMessages);
		}
		
		return status;
	}
	
	/**
	 * Sends a soft keep-alive message through the native input channel.
	 * @return the status code returned by the native call; error messages are
	 *  added to errorMessages only when it is not DMX_CONNECTOR_API_STATUS_SUCCESS
	 */
	public int sendSoftKeepAliveCDCMessage(List<ConnectorMessage> errorMessages) {
		DB2ConnectorMessageList errorMsgsList = new DB2ConnectorMessageList();
		int status = this.inputChannelWrapper.sendSoftKeepAliveCDCMessage(errorMsgsList);
		
		if (status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()){
			ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(errorMsgsList, errorMessages);
		}
		
		return status;
	}
	
	@Override
	public int close(List<ConnectorMessage> messages) {
		DB2ConnectorMessageList msgsList = new DB2ConnectorMessageList();
		int status = this.inputChannelWrapper.close(msgsList);
		ConnectorJNIHelper.db2ConnectorMessageListToConnectorMessage(msgsList, messages);

		return status;
	}
	
	//--------- methods of the DMX Iterator<Record> implementation -----
	List<ConnectorMessage> errorMessages = new ArrayList<ConnectorMessage>();
	
	/**
	 * Null until the first successful fetch; it then holds the record iterator of the message most
	 * recently taken from the pending list.
	 */
	Iterator<Record> recordIterator = null;
 
	@Override
	public boolean hasNext() {
		// Moves past spent messages and messages without records (commits, metadata), and fetches
		// a new batch (time-out 2) only when no received message is pending.
		while (recordIterator == null || !recordIterator.hasNext()) {
			// A fetch happens only when no message is pending, and && short-circuits the receive
			// otherwise. With an empty list, receiveMessages is called with time-out 2; if the
			// status is not success, or the call adds nothing, the result is false. That false is
			// not final, because a later hasNext tries to fetch again.
			if (receivedCDCcMessageList.isEmpty()
					&& (receiveMessages(receivedCDCcMessageList, 2, errorMessages) != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()
							|| receivedCDCcMessageList.isEmpty())) {
				return false;
			}
			// Taking from index 0 keeps the native delivery order. A message with no records
			// yields an empty iterator, so the loop moves on to the next one.
			recordIterator = receivedCDCcMessageList.remove(0).getRecords();
		}
		return true;
	}

	@Override
	public Record next() {
		// Calling hasNext first may trigger a native fetch, and it guarantees recordIterator is
		// non-null and has an element before next is called on it.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return recordIterator.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();		
	}

}
