package com.melrotra.dmx.connector.util;

import com.melrotra.dmx.connector.DataType;

import java.util.HashMap;
import java.util.Map;

public final class DataTypeSizeMap {

	/**
	 * Only the fixed-width types are mapped. Looking up any other DataType returns null.
	 */
	private static Map<DataType, Integer> m_dataTypeSizeMap = new HashMap<DataType, Integer>();
	
	static 
	{
		//Complex data type sizes are dependent on internal implementations of connectors and hence they should be handled inside connectors
		
		m_dataTypeSizeMap.put(DataType.DATA_TYPE_INT    ,DataSizeConstants.INT_FIXED_BYTE_SIZE);
		m_dataTypeSizeMap.put(DataType.DATA_TYPE_INT64  ,DataSizeConstants.INT64_FIXED_BYTE_SIZE);
		m_dataTypeSizeMap.put(DataType.DATA_TYPE_FLOAT  ,DataSizeConstants.FLOAT_FIXED_BYTE_SIZE);
		m_dataTypeSizeMap.put(DataType.DATA_TYPE_DOUBLE ,DataSizeConstants.DOUBLE_FIXED_BYTE_SIZE);
		m_dataTypeSizeMap.put(DataType.DATA_TYPE_UINT   ,DataSizeConstants.UINT_FIXED_BYTE_SIZE);
		m_dataTypeSizeMap.put(DataType.DATA_TYPE_UINT64 ,DataSizeConstants.UINT64_FIXED_BYTE_SIZE);
	}
	
	private DataTypeSizeMap()
	{
		// Completely static class
	}
	
	/**
	 * Returns the shared map itself, so a change made through it is seen by every caller.
	 */
	public static Map<DataType, Integer> getMap()
	{
		return m_dataTypeSizeMap;
	}
}
