/*
 * Carries an event's type plus a map of extra values keyed by argument type; listeners read the
 * type to dispatch, then fetch values by key.
 */
package com.melrotra.dmx.connector.internal;

import java.util.HashMap;
import java.util.Map;

public class ConnectorEventArgumentImpl implements ConnectorEventArgument{

	private ConnectorEventArgumentType eventType;
	
	Map<ConnectorEventArgumentType, Object> arguments = new HashMap<ConnectorEventArgumentType,Object>();

	
	public ConnectorEventArgumentImpl(ConnectorEventArgumentType type) {
		this.eventType = type;
	}
	
	@Override
	public ConnectorEventArgumentType getConnectEvenArgumentType() {
		return this.eventType;
	}
	
	
	/**
	 * Storing under the same key again replaces the earlier value.
	 */
	public void setEventArgument(ConnectorEventArgumentType  argumentType, Object arg ){
		this.arguments.put(argumentType, arg); 
	}


	/**
	 * Returns null when nothing was stored for the key.
	 */
	public Object getEvenArgument(ConnectorEventArgumentType  argumentType) {
		return this.arguments.get(argumentType); 
	}



}
