/*
 * Names what a DataMessage carries: metadata, records or an acknowledgement.
 */
package com.melrotra.dmx.connector;

public enum DataMessageType {
	MESSAGE_TYPE_METADATA,
	MESSAGE_TYPE_RECORD,
	MESSAGE_TYPE_ACKNOWLEDGEMENT
}
