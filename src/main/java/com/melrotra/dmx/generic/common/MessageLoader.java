/*
 * Lazily creates one shared loader that reads message texts by code from the JDBCConnectorMessages
 * resource bundle.
 */
package com.melrotra.dmx.generic.common;

import java.io.IOException;
import java.util.ResourceBundle;

public class MessageLoader {

	
	private static MessageLoader singleInstance = null;
	private ResourceBundle propFileLoc = ResourceBundle.getBundle("com.melrotra.dmx.generic.common.JDBCConnectorMessages");

	private MessageLoader() throws IOException {
		
	}
	
	public String getMessage(String key) {
		// ResourceBundle.getString throws MissingResourceException for an unknown code.
		return propFileLoc.getString(key);
	}
	

	public static synchronized MessageLoader getSingleInstance() throws IOException {
		if (null == singleInstance)
			singleInstance = new MessageLoader();
		return singleInstance;
	}
}
