/*
 * Reads long and int values from strings or environment variables and falls back to a default when
 * the input is absent or unparsable. It also logs an exception's stack trace at debug level only.
 */
package com.melrotra.dmx.dataengine.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Number parsing with defaults, and stack traces shown only when debug logging is on.
 */
public class DataUtility {

	private static final Logger logger = LogManager.getLogger(DataUtility.class);

	private DataUtility() {
	}

	public static int getIntegralValueOfEnvironmentVariable(String environmentVariable, int defaultValue) {
		return getIntegralValue(System.getenv(environmentVariable), defaultValue);
	}

	/**
	 * @return the value parsed as an int, or defaultValue when it is null or not a number.
	 */
	public static int getIntegralValue(String value, int defaultValue) {
		// The value is parsed as a long and then cast, so a number beyond int range keeps only its
		// low 32 bits: "4294967297" gives 1, not the default.
		return (int) getIntegralValue(value, (long) defaultValue);
	}

	public static long getIntegralValue(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public static void printStackTraceIfNeeded(Exception e) {
		if (isDebugEnabled()) {
			logger.debug(e.getLocalizedMessage(), e);
		}
	}
}
