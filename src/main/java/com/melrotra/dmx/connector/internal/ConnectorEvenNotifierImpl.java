/*
 * Keeps registered listeners in insertion order and passes each event argument to every one of
 * them, in that order, through notifEvents.
 */
package com.melrotra.dmx.connector.internal;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConnectorEvenNotifierImpl implements ConnectorEvenNotifier {

	/**
	 * A LinkedHashSet ignores duplicate registrations and keeps notification order equal to
	 * registration order.
	 */
	protected Set <ConnectorEvent> registeredEventList = new LinkedHashSet<ConnectorEvent>();

	public void  registerEvent(ConnectorEvent e){
		registeredEventList.add(e);

	}
	
	public void  unregisterEvent(ConnectorEvent  e){
		if (registeredEventList.contains(e)){
			registeredEventList.remove(e);
		} 
	}

	
	public void notifEvents(ConnectorEventArgument arg) {
		Iterator<ConnectorEvent> iter = registeredEventList.iterator();
		while (iter.hasNext()){
			ConnectorEvent e = iter.next();
			e.notify(arg);
		} 		
	}	
	
	
	
}
