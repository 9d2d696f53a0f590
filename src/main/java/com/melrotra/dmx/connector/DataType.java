/*
 * Lists field data types; DATA_TYPE_INT has ordinal 0 and DATA_TYPE_UINT64 ordinal 11, matching
 * the native codes.
 */
package com.melrotra.dmx.connector;

/**
 * Field data types. The ordinals are the values of the native dmx_connector_DataType enum: keep
 * the order.
 */
public enum DataType {
	DATA_TYPE_INT,
	DATA_TYPE_UINT,
	DATA_TYPE_FLOAT,
	DATA_TYPE_DOUBLE,
	DATA_TYPE_TEXT,
	DATA_TYPE_DATETIME,
	DATA_TYPE_DECIMAL,
	DATA_TYPE_PACKED,
	DATA_TYPE_BINARY,
	DATA_TYPE_BLOB,
	DATA_TYPE_INT64,
	DATA_TYPE_UINT64
}
