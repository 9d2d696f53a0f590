package com.melrotra.dmx.connector.util;

import com.melrotra.dmx.connector.Connector;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ConnectorLoader {

	/**
	 * Captured once when the class is initialised. Later changes to a thread's context class
	 * loader are not seen.
	 */
	private static ClassLoader loader = null;

	static {

		// Use the context class loader of the thread that loads this class
		ConnectorLoader.loader = Thread.currentThread().getContextClassLoader();
	}

	private ConnectorLoader() {
	}

    /**
     * Load and creates an instance of specified connector 
     * 
     * @param connectorType the type of connector to be returned
     * @return the connector instance specified by the input type
     * 
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws InstantiationException
     */
	public static Connector loadConnector(ConnectorType connectorType)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			InstantiationException {
		
		// initialize=true runs the connector class's static initialisers on first load.
		Class<?> clz = Class.forName(connectorType.getClassName(), true, loader);
		// The connector needs a public no-argument constructor, otherwise NoSuchMethodException.
		Constructor<?> constructor = clz.getConstructor();
		// Throws ClassCastException if the loaded class does not implement Connector.
		return (Connector) constructor.newInstance();
	}
}
