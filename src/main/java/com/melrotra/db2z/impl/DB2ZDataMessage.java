/*
 * Wraps one native CDC data message, classifies it as a record, commit or metadata message, and
 * exposes its header values through pass-through getters. Records are reached through getRecords.
 * Its iterator yields at most two DB2ZRecord objects: the first record of any record message, and
 * a second one only when the message is an update. Records are built on demand from native record
 * wrappers, so each fetch of a non-null record creates a new DB2ZRecord.
 */
package com.melrotra.db2z.impl;

import com.melrotra.db2z.jni.DMXCDCDataMessage;
import com.melrotra.db2z.jni.DMXCDCRecordWrapper;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.DataMessageType;
import com.melrotra.dmx.connector.Record;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class DB2ZDataMessage implements DataMessage {

	/**
	 * Keeps only a position counter: 0 before the first record, 1 after it, and 2 once both
	 * records of an update have been returned.
	 */
	private class MessageRecordIterator implements Iterator<Record>
	{
		int recordNumber = 0;
		
		@Override
		public boolean hasNext() {
			
			boolean hasNext = false;
			
			// Non-record messages and positions above 1 end the iteration. For example, an insert
			// gives true at position 0 if a first record exists, then false at position 1 because
			// it is not an update. An update yields two records.
			if (isRecordMessage() && (recordNumber <= 1)) {
				if (recordNumber == 0) {
					// Each call asks the native side for the first record, building and dropping a
					// DB2ZRecord just to test for null.
					hasNext = (getFirstRecord() != null);
				}
				else {
					hasNext = isUpdateRecordMessage();
				}
			}
			return hasNext;
		}

		@Override
		public Record next() {
			DB2ZRecord record = null;
			
			// Going through hasNext keeps next and hasNext in step. The counter advances only when
			// a record was available.
			if (hasNext() ) {
				
				if (recordNumber == 0) {
					record = getFirstRecord();
				}
				else {
					// At this point we know that the message is an update record; otherwise hasNext would have returned false;
					
					if (isUpdateRecordMessage()) {
						record = getSecondRecord();
					}
				}
				
				recordNumber++;
			}
			
			// This covers both an exhausted iterator and a native record that came back null, so
			// next never returns null.
			if (record == null) {
				throw new NoSuchElementException();
			}

			return record;

		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	/*
	 * Members
	 */
	DB2ZInputChannel parentInputChannel;
	private DMXCDCDataMessage dmxcdcDataMessage;
	
	
	public DB2ZDataMessage(DB2ZInputChannel db2zInputChannel, DMXCDCDataMessage dmxcdcDataMessage)
	{
		parentInputChannel = db2zInputChannel;
		this.dmxcdcDataMessage = dmxcdcDataMessage;
	}
	

	@Override
	public Iterator<Record> getRecords() 
	{
		return new MessageRecordIterator();
	}

	@Override
	public DataMessageType getMessageType() 
	{
		// Metadata is the default. Record is checked before commit, so a message that reports both
		// is treated as a record. The assert runs only with assertions enabled; otherwise the
		// metadata result stands.
		DataMessageType messageType = DataMessageType.MESSAGE_TYPE_METADATA;
		
		if (dmxcdcDataMessage.isRecordMessage()) {
			messageType = DataMessageType.MESSAGE_TYPE_RECORD;
		}
		else if (dmxcdcDataMessage.isCommitMessage()) {
			messageType = DataMessageType.MESSAGE_TYPE_ACKNOWLEDGEMENT;
		}
		else {
			assert (dmxcdcDataMessage.isMetadataMessage());
		}
		return messageType;

	}

	public boolean isRecordMessage() {
		return dmxcdcDataMessage.isRecordMessage();
	}

	public boolean isMetadataMessage() {
		return dmxcdcDataMessage.isMetadataMessage();
	}

	public boolean isCommitMessage() {
		return dmxcdcDataMessage.isCommitMessage();
	}
	
	public boolean isDB2ZOSMessage() {
		return dmxcdcDataMessage.isDB2ZOSMessage();
	}
	
	public boolean isVSAMMessage() {
		return dmxcdcDataMessage.isVSAMMessage();
	}
	
	public boolean isUpdateRecordMessage() {
		return dmxcdcDataMessage.isUpdateRecordMessage();
	}
	
	public boolean isInsertRecordMessage() {
		return dmxcdcDataMessage.isInsertRecordMessage();

	}
	public boolean isDeleteRecordMessage() {
		return dmxcdcDataMessage.isDeleteRecordMessage();
	}
	
	public String getUniqueOfWorkHex() {
		return dmxcdcDataMessage.getUniqueOfWorkHex();
	}
	
	public String getLogSequenceNumberInHex() {
		return dmxcdcDataMessage.getLogSequenceNumberInHex();
	}
	
	public String getCommitLogSequenceNumberInHex() {
		return dmxcdcDataMessage.getCommitLogSequenceNumberInHex();
	}
	
	public String getTransactionDateTime() {
		return dmxcdcDataMessage.getTransactionDateTime();
	}

	public String getRecordActionIndicator(boolean isFirstRecordOfUpdate) {
		return dmxcdcDataMessage.getRecordActionIndicator(isFirstRecordOfUpdate);
	}
	
	public String getObjectName() {
		return dmxcdcDataMessage.getObjectName();

	}
	public String getAuthenticaionId() {
		return dmxcdcDataMessage.getAuthenticaionId();
	}
	
	private DB2ZRecord getFirstRecord()
	{
		DB2ZRecord record = null;
		DMXCDCRecordWrapper recordWrapper = dmxcdcDataMessage.getFirstRecord();
		
		if (recordWrapper != null) {
			record = new DB2ZRecord(recordWrapper);
		}
		return record;
	}
	
	private DB2ZRecord getSecondRecord()
	{
		DB2ZRecord record = null;
		DMXCDCRecordWrapper recordWrapper = dmxcdcDataMessage.getSecondRecord();
		
		if (recordWrapper != null) {
			record = new DB2ZRecord(recordWrapper);
		}
		return record;

	}
	/**
	 * Gives the package and subclasses access to the native message this object wraps.
	 */
	protected DMXCDCDataMessage getDmxcdcDataMessage() {
		return dmxcdcDataMessage;
	}

}
