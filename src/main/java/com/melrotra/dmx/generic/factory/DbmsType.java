/*
 * Enumerates three named database kinds as plain constants without state.
 */
package com.melrotra.dmx.generic.factory;

public enum DbmsType {
	
	SQL,
	CUSTOM,
	HIVE
}
