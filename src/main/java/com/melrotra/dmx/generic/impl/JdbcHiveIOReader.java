package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.connector.util.SimpleFieldImpl;
import com.melrotra.streaming.impl.StreamingNativeIOReader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

//Parses delimited input records
public class JdbcHiveIOReader extends StreamingNativeIOReader<String> {

    private ArrayList<FieldProperties> jdbcFieldPropertyArray= null;
	private HashMap<String, Integer> jdbcFieldNameIndexArray= null;
	
    public JdbcHiveIOReader(ArrayList<FieldProperties> jdbcFieldPropertyArray, HashMap<String, Integer> jdbcFieldNameIndexArray) {
    	 this.jdbcFieldPropertyArray = jdbcFieldPropertyArray;
    	 this.jdbcFieldNameIndexArray = jdbcFieldNameIndexArray;
    }
	
	@Override
	protected void resetFields(ArrayList<Field> fields) {
		if (fields.size() == 0) { // initialize only once
			for (int i = 0; i < fieldNames.size(); i++) {
				fields.add(new SimpleFieldImpl(ZERO_BYTE, true));
			}
		} else { // reset logic
			for (int i = 0; i < fieldNames.size(); i++) {
				SimpleFieldImpl jdbcFieldImpl = (SimpleFieldImpl) fields.get(i);				
				jdbcFieldImpl.setBuffer(ZERO_BYTE, true);
			}
		}
		
	}

	@Override
	protected void processRecord(ArrayList<Field> fields) throws Exception {
		String record = recordIterator.next();
		char delimiter = '\u0001';
		char escapeChar = '\\';
		
		int numOfLayoutFields = jdbcFieldPropertyArray.size();
		
		StringBuilder sb = new StringBuilder();
		char[] recordArray = record.toCharArray();
		int recordSize = recordArray.length;
		
		int charIndex= 0;
		for (int fieldIndex = 0; fieldIndex < numOfLayoutFields; fieldIndex++) {
			FieldProperties fieldProperty= jdbcFieldPropertyArray.get(fieldIndex);

			String fieldName = fieldProperty.getName();
			DataType fieldDataType = fieldProperty.getDataType();

			boolean isFieldFound= false;
			String fieldValue= null;
			boolean escaped= false;			
			
			for (; charIndex < recordSize && !isFieldFound; charIndex++) {
				char ch= recordArray[charIndex];
																					
				if  (escaped) {						
					if (ch == 'N') {
						sb.append('\\');							
					}							
					sb.append(ch);
					escaped= false;						
				} else {							
					if  (ch == escapeChar) {
						escaped= true;
					} else {
						if (ch == delimiter) {
							isFieldFound= true;
							fieldValue= sb.toString();
							sb.setLength(0);
						} else {
							sb.append(ch);
						}												
					}
				}						
			}
			
			if  (sb.length() > 0) {
				fieldValue= sb.toString();
				sb.setLength(0);					
			}
			
			try {
		        Integer bindingFieldIndex = jdbcFieldNameIndexArray.get(fieldName);
    	 		if (bindingFieldIndex != null) {
    	 			SimpleFieldImpl jdbcFieldImpl = (SimpleFieldImpl) fields.get(bindingFieldIndex);
    				convertStringFieldValue2Bytes(jdbcFieldImpl, fieldValue, fieldDataType);  
    	 		}				
			} catch (NumberFormatException e) {
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-161"), e);
			}
		}
	}
	
	private void convertStringFieldValue2Bytes(
				SimpleFieldImpl jdbcFieldImpl, 
				String fieldValue,
				DataType fieldDataType) throws NumberFormatException {
		byte[] byteValue = null;  
		  
		boolean isNull= (fieldValue == null || fieldValue.isEmpty() || fieldValue.equals("\\N"));
		switch(fieldDataType) {
		case DATA_TYPE_INT:
		case DATA_TYPE_UINT:
			int intValue= 0;
			if (!isNull) {
				intValue= Integer.parseInt(fieldValue);				
			}
			byteValue= JdbcIOChannelImpl.int2ByteArray(intValue, isNull);
			break;
		case DATA_TYPE_INT64:
		case DATA_TYPE_UINT64:
			long longValue= 0;
			if (!isNull) {
				longValue= Long.parseLong(fieldValue);				
			}
			byteValue= JdbcIOChannelImpl.long2ByteArray(longValue, isNull);		   			
			break;
		case DATA_TYPE_FLOAT:
			float floatValue= 0;
			if (!isNull) {
				floatValue= Float.parseFloat(fieldValue);				
			}
			byteValue= JdbcIOChannelImpl.float2ByteArray(floatValue, isNull);		   				    			
			break;
		case DATA_TYPE_DOUBLE:
			double doubleValue= 0;
			if (!isNull) {
				doubleValue= Double.parseDouble(fieldValue);				
			}
			byteValue= JdbcIOChannelImpl.double2ByteArray(doubleValue, isNull);
			break;
		default: 
			if (isNull) {
				fieldValue= null;
			}			
			try {
				byteValue= JdbcIOChannelImpl.stringToBytesUTF(fieldValue);			
			} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					isNull= true;
					byteValue= ZERO_BYTE;
			}
			break;
		}
		jdbcFieldImpl.setBuffer(byteValue, isNull);						
	}
}
