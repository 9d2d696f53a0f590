package com.melrotra.dmx.connector.util;

/**
 * String codes for the supported authentication methods.
 */
public interface ConnectorConstants {
	/**
	 * 
	 * Authentication method will be 'No Authentication'
	 */
	String CONNECTOR_AUTHENTICATION_METHOD_NONE = "NONE";

	/**
	 * Authentication is available, and defaults will be used based on component
	 * settings
	 */
	String CONNECTOR_AUTHENTICATION_METHOD_DEFAULTSECURITY = "DEFAULTSECURITY";

	/**
	 * 
	 * Authentication method will be 'Auto detect'
	 */
	String CONNECTOR_AUTHENTICATION_METHOD_AUTODETECT = "AUTODETECT";

	/**
	 * 
	 * Authentication method will be 'Kerberos'
	 */
	String CONNECTOR_AUTHENTICATION_METHOD_KERBEROS = "KERBEROS";
}
