package com.melrotra.dmx.generic.util;

import com.melrotra.dmx.generic.common.JdbcUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton, Loads the property file
 * 
 *
 */
public final class PropertyLoader {

	// private static to hold singleton instance
	private static PropertyLoader singleInstance = null;

	// Object holding all the properties from config.properties file.
	private static Properties prop = new Properties();

	static final Logger logger = LogManager.getLogger(PropertyLoader.class);

	/**
	 * private constructor so that nobody can instantiate it. Load the
	 * properties from the config.properties file.
	 * 
	 * @throws IOException
	 * 
	 */
	private PropertyLoader() throws IOException {
		// prop is static, so the file is loaded once per class loader through the synchronized
		// getSingleInstance.
		prop.load(getPropertyStreamPath());
		logger.debug("props loaded >>>" + prop);

	}

	/**
	 * 
	 * @return Single instance of this class Loads the configuration details of
	 *         the file.
	 * 
	 * @throws IOException
	 */
	public static synchronized PropertyLoader getSingleInstance() throws IOException {
		if (null == singleInstance) {
			singleInstance = new PropertyLoader();
		}
		return singleInstance;
	}

	/**
	 * 
	 * @param key
	 * @return Supplied key value.
	 */
	public String getValue(String key) {
		String value = null;
		// A null key returns null without calling getProperty, since Properties rejects null keys.
		if (null != key) {
			value = prop.getProperty(key);
		}
		return value;

	}

	/* Override the default clone method so that singleton cant be cloned */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private InputStream getPropertyStreamPath() {
		InputStream inputStream = null;

		// The leading '/' resolves the path from the classpath root, not relative to this class's
		// package.
		URL url = PropertyLoader.class.getResource("/com/melrotra/dmx/generic/common/config.properties");
		logger.debug("InputStream url =" + url);

		// Returns null when the resource is absent or cannot be opened. The IOException is not
		// rethrown.
		if (url != null) {
			try {
				inputStream = url.openStream();
			} catch (IOException e) {
				JdbcUtility.printStackTraceIfNeeded(e);

			}
		}
		return inputStream;
	}

}
