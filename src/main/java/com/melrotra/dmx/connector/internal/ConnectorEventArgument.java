/*
 * Exposes the type that listeners switch on to pick their handler.
 */
package com.melrotra.dmx.connector.internal;

public interface ConnectorEventArgument {

	public ConnectorEventArgumentType getConnectEvenArgumentType();
	
}
