/*
 * Holds one instance, created when the class initializes, whose constructor fetches the
 * GenericMessages bundle from I18N once; callers use getSingleInstance().getMessage().
 */
package com.melrotra.dmx.connector.util;

import com.melrotra.dmx.connector.i18n.GenericMessages;
import com.melrotra.util.i18n.runtime.I18N;

public class MessageLoader {
	
	private static MessageLoader singleInstance = new MessageLoader();
	private GenericMessages messages = null;
	
	private MessageLoader() {

		  messages = I18N.get(GenericMessages.class);
	}
	
	public static MessageLoader getSingleInstance() {
		return singleInstance;
	}
	
	public GenericMessages getMessage() {
		return messages;
	}
}
