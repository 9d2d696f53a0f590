/*
 * Adapts a native record wrapper to the connector Record interface. Data, image flags and the
 * action indicator are read from the wrapper on every call, with nothing cached. getFields
 * rebuilds a list of DB2ZField objects from the native field list on each call and returns an
 * iterator over that snapshot.
 */
package com.melrotra.db2z.impl;

import com.melrotra.db2z.jni.DMXCDCFieldList;
import com.melrotra.db2z.jni.DMXCDCFieldWrapper;
import com.melrotra.db2z.jni.DMXCDCRecordWrapper;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DB2ZRecord implements Record {
    private final DMXCDCRecordWrapper recordWrapper;
    
    /**
     * Returns null instead of throwing once the fields are used up, and remove does nothing.
     */
    private class DB2ZFieldIterator implements Iterator<Field> {
    	private List<DB2ZField> recordFields = null;
    	private List<ConnectorMessage> messages = null;
    	
    	private int iteratorFieldPosition = 0;
    	private final int recordFieldSize;
    	
    	DB2ZFieldIterator(List<DB2ZField> recordFields, List<ConnectorMessage> messages) {
    		this.recordFields = recordFields;
    		// Holding the size is valid because getFields builds the list fully before the
    		// iterator is created and never changes it afterwards.
    		this.recordFieldSize = recordFields.size(); // optimization so that we don't need to check constantly what is the list size
    		this.messages = messages;
    	}

		@Override
		public boolean hasNext() {
			return (iteratorFieldPosition < recordFieldSize);
		}

		@Override
		public Field next() {
			Field field = null;
			if(hasNext()) {
				field = recordFields.get(iteratorFieldPosition++);
			}
			return field;
		}

		@Override
		public void remove() {
			
		}
    }
    
    protected DB2ZRecord(DMXCDCRecordWrapper recordWrapper) {
        this.recordWrapper = recordWrapper;
    }

	public Iterator<Field> getFields(List<ConnectorMessage> messages) {
		DMXCDCFieldList fieldList = new DMXCDCFieldList();
		this.recordWrapper.getFieldList(fieldList);
		
		List<DB2ZField> recordFields = new ArrayList<>();
		long fieldListSize = fieldList.size();
		// The index is an int compared with the native long size, so a list can be walked only up
		// to Integer.MAX_VALUE entries.
		for (int i=0; (i< fieldListSize) ; i++) {
			DMXCDCFieldWrapper fieldWrapper = fieldList.get(i);
			// Each field keeps a reference to this record alongside its own native wrapper.
			recordFields.add(new DB2ZField(this, fieldWrapper));
		}
		return (new DB2ZFieldIterator(recordFields, messages));
	}
	
    public byte[] getData() {
        return this.recordWrapper.getData();
    }

    public boolean isBeforeRecordImage() {
        return recordWrapper.isBeforeRecordImage();
    }

    public boolean isAfterRecordImage() {
        return recordWrapper.isAfterRecordImage();
    }

    public String getRecordActionIndicator() {
        return recordWrapper.getRecordActionIndicator();
    }
}
