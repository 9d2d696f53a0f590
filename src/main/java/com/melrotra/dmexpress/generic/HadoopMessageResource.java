/*
 * Turns message keys into text from the HadoopMessageResource.properties classpath resource, which
 * is read once as US-ASCII on the first lookup and cached in a static field. getValue and
 * getValueOnly both fetch a key's pattern and fill its placeholders with MessageFormat. getValue
 * also prefixes the key in parentheses, so the id appears in the text, and getValueOnly returns
 * the formatted text alone. When a key is absent, the fixed text "Error in fetching msg id" is
 * formatted in its place. getDMXLogEncoding reads the DMXSTDERRENC entry through getValueOnly.
 */
package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * The constants are property keys, each equal to its own name, so callers pass them to getValue
 * rather than writing raw strings.
 */
public class HadoopMessageResource {
	public static final String	DMXSTDERRENC						= "DMXSTDERRENC";
	public static final String	CKCNTSUP							= "CKCNTSUP";
	public static final String	DMXMFAIL							= "DMXMFAIL";
	public static final String	DMXMSFL								= "DMXMSFL";
	public static final String	DMXRFAIL							= "DMXRFAIL";
	public static final String	FALLBACK							= "FALLBACK";
	public static final String	FDBYTE								= "FDBYTE";
	public static final String	FDCVEXCP							= "FDCVEXCP";
	public static final String	FDPREXCP							= "FDPREXCP";
	public static final String	FIXEDINDROP							= "FIXEDINDROP";
	public static final String	GLUEFERR							= "GLUEFERR";
	public static final String	HOMENTST							= "HOMENTST";
	public static final String	HRUNSPARKLOCAL						= "HRUNSPARKLOCAL";
	public static final String	HRUNSPARKONK8						= "HRUNSPARKONK8";
	public static final String	HRUNSPARKONMESOS					= "HRUNSPARKONMESOS";
	public static final String	HRUNSPARKONYARN						= "HRUNSPARKONYARN";
	public static final String	HRUNSPARKSTANDALONE					= "HRUNSPARKSTANDALONE";
	public static final String	HSARGMIS							= "HSARGMIS";
	public static final String	HSDUOOPT							= "HSDUOOPT";
	public static final String	HSIGNORECLUSTERDEPLOYMODE			= "HSIGNORECLUSTERDEPLOYMODE";
	public static final String	HSINVDEPLOYMODE						= "HSINVDEPLOYMODE";
	public static final String	HSMRVINV								= "HSMRVINV";
	public static final String	HSOPTICP							= "HSOPTICP";
	public static final String	HSOPTINV							= "HSOPTINV";
	public static final String	HSOPTMIS							= "HSOPTMIS";
	public static final String	HSPARNUM							= "HSPARNUM";
	public static final String	IRMAXLEN							= "IRMAXLEN";
	public static final String	IVENVVAR							= "IVENVVAR";
	public static final String	IVKEYLEN							= "IVKEYLEN";
	public static final String	IVMKEYLAY							= "IVMKEYLAY";
	public static final String	IVRECLEN							= "IVRECLEN";
	public static final String	KCSNTSUP							= "KCSNTSUP";
	public static final String	KCTNTSUP							= "KCTNTSUP";
	public static final String	KEYDSER								= "KEYDSER";
	public static final String	KEYSER								= "KEYSER";
	public static final String	KMISMACH							= "KMISMACH";
	public static final String	LENINVAL							= "LENINVAL";
	public static final String	MCMTFAIL							= "MCMTFAIL";
	public static final String	MOPRICML							= "MOPRICML";
	public static final String	MOPRWERR							= "MOPRWERR";
	public static final String	MVBINDWERR							= "MVBINDWERR";
	public static final String	MVBIVBLOCKSIZE						= "MVBIVBLOCKSIZE";
	public static final String	MVBIVRCLEN							= "MVBIVRCLEN";
	public static final String	MVBPARTREC							= "MVBPARTREC";
	public static final String	MVBRCSPBLOCK						= "MVBRCSPBLOCK";
	public static final String	MXRECLEN							= "MXRECLEN";
	public static final String	NULLSORTABORT						= "NULLSORTABORT";
	public static final String	NULLSORTUSED						= "NULLSORTUSED";
	public static final String	PARTRECD							= "PARTRECD";
	public static final String	PATIVLEN							= "PATIVLEN";
	public static final String	PROPOUTOFBOUNDS						= "PROPOUTOFBOUNDS";
	public static final String	PVALLESS							= "PVALLESS";
	public static final String	PVALMORE							= "PVALMORE";
	public static final String	RCLNEXCD							= "RCLNEXCD";
	public static final String	RECTRNC								= "RECTRNC";
	public static final String	ROMPFAIL							= "ROMPFAIL";
	public static final String	SHUFINTR							= "SHUFINTR";
	public static final String	SHUFRECO							= "SHUFRECO";
	public static final String	SPARKDEPLOYCLUSTER					= "SPARKDEPLOYCLUSTER";
	public static final String	STRMCLSD							= "STRMCLSD";
	public static final String	VCTNTSUP							= "VCTNTSUP";
	public static final String	VLRECSPBLOCK						= "VLRECSPBLOCK";
	public static final String	VLRECSPSPLIT						= "VLRECSPSPLIT";
	public static final String	VLRIVBLOCKSIZE						= "VLRIVBLOCKSIZE";
	public static final String	VLRPARTREC							= "VLRPARTREC";
	public static final String	VLRPMEOF							= "VLRPMEOF";
	public static final String	VMISMACH							= "VMISMACH";
	/**
	 * Null until the first lookup, then shared by every later call.
	 */
	private static Properties	properties							= null;

	private static Properties getProperties() {
		if (properties == null) {
			// The field is assigned before the load, so if loading fails, later calls reuse this
			// partly filled or empty set and do not retry.
			properties = new Properties();
			try {
				properties.load(new InputStreamReader(HadoopMessageResource.class.getResourceAsStream("/HadoopMessageResource.properties"),"US-ASCII"));
			}
			catch (IOException e) {
				// A load failure is only printed, so lookups go on with whatever was loaded, often
				// falling back to the default text.
				e.printStackTrace();
			}

		}
		return properties;
	}

	/**
	 * This method will fetch value from the properties, which are loaded on first use.
	 * 
	 * @param key
	 * @return The value corresponding to the key from the properties.
	 */
	public static String getValue(String key, Object... args) {
		Properties currentProperties = null;
		String finalMessage = null;
		currentProperties = getProperties();
		try {
			// MessageFormat puts args in order into {0}, {1} and so on, formats numbers for the
			// default locale, and treats single quotes as quoting; getValue(MXRECLEN, 120, 100)
			// puts 120 in {0} and 100 in {1}.
			finalMessage = MessageFormat.format(currentProperties.getProperty(key, "Error in fetching msg id"), args);
			// With the key in front, the result reads as "(MXRECLEN) " followed by the formatted
			// text.
			return "(" + key + ") " + finalMessage;
		}
		catch (MissingResourceException e) {
			String message = "Unable to get key in MessageResource for key = " + key;
			throw new RuntimeException(message);
		}
	}

	/**
	 * This method will fetch value from the properties, which are loaded on first use, but the key value will not be
	 * prefixed to the message string.
	 * 
	 * @param key
	 * @return The value corresponding to the key from the properties.
	 */
	public static String getValueOnly(String key, Object... args) {
		Properties currentProperties = null;
		String finalMessage = null;
		currentProperties = getProperties();
		try {
			finalMessage = MessageFormat.format(currentProperties.getProperty(key, "Error in fetching msg id"), args);
			// Same lookup and formatting as getValue, without the key prefix, for values that are
			// used as data rather than shown as messages.
			return finalMessage;
		}
		catch (MissingResourceException e) {
			String message = "Unable to get key in MessageResource for key = " + key;
			throw new RuntimeException(message);
		}
	}

	/**
	 * @param key
	 * @return the help id for the given message key
	 */
	public static String getMessageHelpID(String key) {
		String value = null;
		// The help id is just the key as a string; concatenating with an empty string gives "null"
		// for a null key.
		value = "" + key;
		return value;
	}

	/**
	 * Returns the log encoding from the property file
	 * 
	 * @return the log encoding from the property file
	 */
	public static String getDMXLogEncoding() {
		// Called with no args, so the stored value comes back as it is unless it contains braces
		// or quotes.
		return getValueOnly(DMXSTDERRENC);
	}
}
