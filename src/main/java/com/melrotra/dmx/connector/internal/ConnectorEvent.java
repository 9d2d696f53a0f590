package com.melrotra.dmx.connector.internal;

/**
 *  This class defines interface that a Connector can consume & respond  on notification that is issued for that event. Each notification will 
 *  be an instance of ConnectorEventArgument. In each notify method, one can specify how this event is handle for the specified 
 *  ConnectorEventArgument.  
 *
 */
public interface ConnectorEvent {
	/**
	 * Called with every argument raised, whatever its type, so implementations must ignore types
	 * they do not handle.
	 */
	public void  notify(ConnectorEventArgument arg);

}
