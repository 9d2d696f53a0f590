package com.melrotra.dmx.connector.internal;

/**
 *  This class defines interface of any Connector that generates events. 
 * Each notifier can implement notifEvents by looping through registered evens and call notify() on each of those events that 
 * were previosly registered (via the contract spelled by registerEvent & unRegisterEvent. 
 * 
 *
 */


public  interface  ConnectorEvenNotifier {

	 /**
	  * Adds a listener that the notifier will call for each event it raises.
	  */
	 public void registerEvent(ConnectorEvent event );
	 
	 /**
	  * Removing a listener that was never registered is allowed.
	  */
	 public void unregisterEvent(ConnectorEvent event);
	 

}
