/*
 * Static helpers for a JDBC connector. They turn message codes into ERROR, WARNING or
 * INFORMATIONAL ConnectorMessage entries in a caller-owned list, with texts looked up through
 * MessageLoader and filled in by MessageFormat. They match a connection URL against the DBMS keys
 * held by ConfigLoader and read per-DBMS configuration values for the matched key. They also pull
 * database or schema names out of URLs, sort DBMS names by prefix to choose SQL dialect features,
 * and build driver class paths from environment variables. Most failures are logged or added to
 * the message list instead of being thrown, and callers then see a null result.
 */
package com.melrotra.dmx.generic.common;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.dataengine.common.DataUtility;
import com.melrotra.dmx.generic.util.ConfigLoader;
import com.melrotra.dmx.generic.util.DynamicClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JdbcUtility {

	private static Logger logger = LogManager
			.getLogger(JdbcUtility.class);
	/**
	 * Fallback booleans used by getConfigGroupBooleanValue only when the configuration has no
	 * non-blank value; keys must be lower case because the lookup lowercases the requested key.
	 */
	private static Map<String, Boolean> configGroupBooleanValueMap = new HashMap<>();
	static {
		configGroupBooleanValueMap.put("ispreparedmetadatasupported", false);
		configGroupBooleanValueMap.put("isschemasupported", true);
	}

	/**
	 * Carriage returns and line feeds are removed so each message stays on one line; errorMessage
	 * must be non-null or replaceAll throws.
	 */
	public static void addErrorMessage(String errorMessage, List<ConnectorMessage> messages) {
		errorMessage = errorMessage.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, errorMessage));
	}

	public static void addSuccessMessage(String message, List<ConnectorMessage> messages) {
		// A null or empty message becomes "Success", so an INFORMATIONAL entry is always added.
		if (null == message || message.isEmpty()) 
			message = "Success";
		message = message.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.INFORMATIONAL, message));
	}

	/**
	 * Returns null when the path was added or appendPath is null, otherwise the exception's
	 * localized message; the exception is not rethrown.
	 */
	public static String appendClasspath(String appendPath) {
		String errorMessage = null;
		if (appendPath != null) {
			try {
				DynamicClassLoader.addFile(appendPath);
			} catch (Exception e) {
				printStackTraceIfNeeded(e);
				errorMessage = e.getLocalizedMessage();
			}
		}
		return errorMessage;
	}

	/**
	 * Every path is tried even after one fails; error texts are concatenated with no separator,
	 * and an empty string means no path failed.
	 */
	public static String appendClasspath(List<String> appendPaths) {
		
		StringBuilder errorBuffer = new StringBuilder();
		if (appendPaths != null) {
			for (String appendPath:appendPaths)
			{
				String errorInfo = appendClasspath(appendPath);
				if (!isNull(errorInfo))
					errorBuffer.append(errorInfo);
			}
			
		}
		return errorBuffer.toString();
	}
	
	
	
	public static String getDataBaseName(String connectionURL, List<ConnectorMessage> messages) {
		boolean hasKeyword = false;
		String dbName = null;

		// Error check to avoid execution of getDataBaseName method
		// with null or empty connectionURL
		if (connectionURL == null || connectionURL.isEmpty()) {
			addPropertyErrorMessage("SSJDBC-111", messages);
			return dbName;
		}
		
		// A null key array means the ConfigLoader lookup failed; an error is already in messages
		// and null is returned.
		String[] dbmsNames = getDatabaseNames(messages);
		if (null == dbmsNames)
			return dbName;
		connectionURL = connectionURL.trim().toLowerCase();
		for (String keyWord : dbmsNames) {
			hasKeyword = connectionURL.startsWith("jdbc:" + keyWord);
			if (hasKeyword) {
				dbName = keyWord;
				break;
			}
		}
		if (!hasKeyword) {
			// Fallback pass: "jdbc:generic:snowflake" splits at most twice into
			// ["jdbc","generic","snowflake"], and the whole third part must equal a key, ignoring
			// case.
			String[] dbNamesList = connectionURL.split(":", 3);
			if (dbNamesList.length > 2) //db name exists in 3rd part
				for (String keyWord : dbmsNames) {
					hasKeyword = dbNamesList[2].equalsIgnoreCase(keyWord);
					if (hasKeyword) {
						dbName = keyWord;
						break;
					}
				}
		}
		return dbName;

	}

	/**
	 * Returns null when either argument is null or empty, or when the lookup throws; the exception
	 * is only passed to printStackTraceIfNeeded. The key is lowercased before lookup, and a
	 * non-empty value comes back trimmed, so "  true " yields "true" and a blank value yields "".
	 */
	public static String getConfigGroupValue(String dbName, String key) {
		String value = null;
		if (isNull(dbName))
			return value;
		if (isNull(key))
			return value;
		logger.debug("dbName ="+dbName+"; key ="+key);
		try {
			value = ConfigLoader.getSingleInstance().getConfigGroupValue(dbName, key.toLowerCase());
			logger.debug("getConfigGroupValue ="+value);
			if(!isNull(value))
				value = value.trim();
		} catch (Exception e) {
			printStackTraceIfNeeded(e);
		}
		return value;

	}

	/**
	 * Empty values count as missing here, so an empty configured value also yields defaultValue.
	 */
	public static String getConfigGroupValue(String dbName, String key, String defaultValue) {
		String value = getConfigGroupValue(dbName, key);
		if (isNull(value))
			value = defaultValue;
		logger.debug("getConfigGroupValue="+value);
		return value;
	}
	/**
	 * The path is URL-decoded first, so "%20" and "+" both become spaces, and it may hold several
	 * directories separated by ";". Each directory is listed one level deep. A missing entry adds
	 * SSJDBC-124 and a plain file adds SSJDBC-180, both with the absolute path. Names must end
	 * with the suffix as given or in upper case: ".jar" matches "a.jar" and "a.JAR" but not
	 * "a.Jar".
	 */
	public static List<String> getFilesfromSystemPath(String path, String fileSuffix, List<ConnectorMessage> messages) {
		List<String> filesList = new ArrayList<>();
		if (path != null && !path.isEmpty()) {
			String decodedPath = null;
			try {
				decodedPath = URLDecoder.decode(path, "utf-8");
			} catch (UnsupportedEncodingException e) {
				printStackTraceIfNeeded(e);
			}
			String[] paths = decodedPath.split(";");
			for (String systemPath : paths) {
				File folder = new File(systemPath);
				if (!folder.exists()) {
					addPropertyErrorMessage("SSJDBC-124", folder.getAbsolutePath(), messages);
				} else if (folder.isFile()) {
					addPropertyErrorMessage("SSJDBC-180", folder.getAbsolutePath(), messages);
				} else {
					File[] listOfFiles = folder.listFiles();
					// listFiles returns null when the directory cannot be read; such a directory
					// simply contributes no files.
					if (listOfFiles != null) {
						for (File singleFile : listOfFiles) {
							if (singleFile.isFile()) {
								String filesName = singleFile.getName();
								if (filesName.endsWith(fileSuffix) || filesName.endsWith(fileSuffix.toUpperCase())) {
									filesList.add(singleFile.getAbsolutePath());
								}
							}
						}
					}
					
				}
			}
		}
		return filesList;
	}

	/**
	 * Any exception is turned into an ERROR message carrying its localized text, and null is
	 * returned.
	 */
	private static String[] getDatabaseNames(List<ConnectorMessage> messages) {
		String[] dbmsNames = null;
		try {
			dbmsNames = ConfigLoader.getSingleInstance().getkeys();

		} catch (Exception e) {
			printStackTraceIfNeeded(e);
			addErrorMessage(e.getLocalizedMessage(), messages);
		}
		return dbmsNames;
	}
	
	/**
	 * A value from configuration wins and goes through Boolean.valueOf, so anything other than
	 * "true" in any case, such as "yes", gives false. A missing or blank value falls back to the
	 * defaults map, and keys absent there give false.
	 */
	public static boolean getConfigGroupBooleanValue(String dbName,String Key){
		String configGroupValue = getConfigGroupValue(dbName, Key);
		if(configGroupValue!=null && configGroupValue.trim().length()>0){
			return Boolean.valueOf(configGroupValue);
		}else{
			return Boolean.TRUE.equals(configGroupBooleanValueMap.get(Key.toLowerCase()));
		}
	}
	
	/**
	 * Only null and "" count as null; whitespace-only strings do not.
	 */
	public static boolean isNull(String input) {
		return (null == input || input.isEmpty());
	}
	
	//Returns the value of the named property from a delimited list of key=value pairs
	@SuppressWarnings("unused")
	private static String getDbNameFromPropertyURL(String propertyUrl, String propertyDelimiter, String schemaPropertyName)
	{
		// Matching works as in getValueFromKeyValuePairs: a pair must split into exactly two parts
		// on "=", and the first name match, ignoring case, wins.
		String dbName = null;
        String[] params = propertyUrl.split(propertyDelimiter);
        for (int i = 0; i <params.length; i++){
        	String[] paramOne = params[i].split("=");
        	if((paramOne.length==2) && schemaPropertyName.equalsIgnoreCase(paramOne[0])) {
        		dbName = paramOne[1];
        		break;
        	}                       
        }
        
        return(dbName);
	}

	public static boolean isNull(List<String> inputList) {
		return (null == inputList || 0 == inputList.size());
	}
	/**
	 * The separator is a regular expression passed to String.split. Pairs that do not split into
	 * exactly two parts on "=" are skipped, so "a=b=c" never matches. Keys compare ignoring case
	 * and the first match wins: "user=u;DB=x" with ";" and "db" gives "x". Returns null when
	 * nothing matches.
	 */
	public static String getValueFromKeyValuePairs(String pairsString,String separator, String key) {
		String value=null;
        String[] pairs = pairsString.split(separator);
        for (int i = 0; i <pairs.length; i++){
        	String[] onePair = pairs[i].split("=");
        	if((onePair.length==2) && key.equalsIgnoreCase(onePair[0])) {
        		value = onePair[1];
        		break;
        	}                       
        }
        return value;
	}

	/*
	 *  Returns the database or schema name given in the url.
	 *  
	 *  For example, in the url jdbc:postgresql://localhost:5432/dmrepo, this method would
	 *  return the string dmrepo: the part after the last "/" and before any "?".
	 *  For snowflake style urls the value is taken from the query parameters following "?",
	 *  for the other named styles from the ";"-separated properties.
	 */
	public static String getDbScopeSpecFromURL(String url,String urlStyle,String scopeName) {
        String scopeValue=null;
        String scopeSpecContainingString = null;
        // Position of the first ";". For the sqlserver and bigquery styles, properties start after
        // it; for the other styles, only the text before it is examined.
        int indexOfSearchedChar = url.indexOf(";");
        if (urlStyle.equalsIgnoreCase("sqlserver") || urlStyle.equalsIgnoreCase("sqlserever"))
        {
        	
        	if (indexOfSearchedChar >= 0) {
        		scopeSpecContainingString = url.substring(indexOfSearchedChar + 1);
    			scopeValue = getValueFromKeyValuePairs(scopeSpecContainingString, ";", scopeName); 
    			if (scopeValue == null)
    				scopeValue = getValueFromKeyValuePairs(scopeSpecContainingString, ";", scopeName + "Name");
        	}
        }
        else if (urlStyle.equalsIgnoreCase("bigquery"))
        {
        	
        	if (indexOfSearchedChar >= 0) {
        		scopeSpecContainingString = url.substring(indexOfSearchedChar+1);
    			// bigquery always reads "defaultdataset" and ignores scopeName.
    			scopeValue = getValueFromKeyValuePairs(scopeSpecContainingString, ";", "defaultdataset"); 
        	}
        }
        else
        {
        
	        if (indexOfSearchedChar >= 0) {
	        	scopeSpecContainingString = url.substring(0, indexOfSearchedChar);
	        } 
	        else {
	        	scopeSpecContainingString = url;
	        }
	        indexOfSearchedChar =  scopeSpecContainingString.lastIndexOf("/");
	        scopeSpecContainingString = scopeSpecContainingString.substring(indexOfSearchedChar+1);
	        indexOfSearchedChar =  scopeSpecContainingString.indexOf("?");
	        
	        if (urlStyle.equalsIgnoreCase("snowflake"))
	        {
	        	// Only a "?" directly after the last "/" is handled: "…com/?db=D&schema=S" gives
	        	// "db=D&schema=S", and with scopeName "database" the key becomes "db", yielding
	        	// "D". If other text comes before the "?", the result stays null.
	        	if (indexOfSearchedChar == 0) {
	    			scopeSpecContainingString = scopeSpecContainingString.substring(indexOfSearchedChar+1);
	    			String scopeNameToUse = scopeName;
	    			if(scopeNameToUse.equals("database")){
	    				scopeNameToUse = "db";
	    			}
	    			scopeValue = getValueFromKeyValuePairs(scopeSpecContainingString, "&", scopeNameToUse);
	    		} 
	        }
	        else
	        {
	    		// Drops the query string, so "dmrepo?ssl=true" yields "dmrepo".
	    		scopeValue = (indexOfSearchedChar >=0) ? scopeSpecContainingString.substring(0,indexOfSearchedChar) : scopeSpecContainingString; 
	        }
        }

        return scopeValue;
	}

	/*
	 * specify here the dbms strings for which this driver tolerates schemas appended to the url
	 */
	
	public static boolean canSchemaBeDesignatedInUrl(String dbms) {
		// Names compare ignoring case and must match exactly, not by prefix.
		String[] dbsSupportingSeparateSchemaInUrl = {"snowflake"};
		boolean isSupported = false;
		for(int i=0; i < dbsSupportingSeparateSchemaInUrl.length; i++) {
			if (dbms.equalsIgnoreCase(dbsSupportingSeparateSchemaInUrl[i])) {
				isSupported = true;
				break;
			}
		}
		return(isSupported);

	}
	
	/**
	 * The URL comes from the "_DATASOURCENAME" property. When it is empty, getDataBaseName has
	 * already added SSJDBC-111, and SSJDBC-107 is added too, so the caller receives two errors and
	 * null.
	 */
	public static String getPropertyValue(String keyword, Properties connectionParameter, List<ConnectorMessage> messages) {
		String dbName=getDataBaseName(connectionParameter.getProperty("_DATASOURCENAME"),messages);
		logger.debug("dbName ="+dbName);
		if (isNull(dbName)){
			addPropertyErrorMessage("SSJDBC-107", messages);
			return null;
		}
		return getConfigGroupValue(dbName, keyword);
	}

	/**
	 * Uses the bundle text as is, without MessageFormat, so placeholders and quotes in it are not
	 * processed.
	 */
	public static void addPropertyErrorMessage(String errorCode, List<ConnectorMessage> messages) {
		String errorMessage = null;
		try {
			errorMessage = MessageLoader.getSingleInstance().getMessage(errorCode);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		errorMessage = errorMessage.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, errorMessage));
	}

	public static void addPropertyErrorMessage(String errorCode, String arg1, List<ConnectorMessage> messages) {
		String errorMessage = null;
		try {
			// MessageFormat replaces {0} with arg1 and treats single quotes in the bundle text as
			// quoting, so a literal apostrophe must be written twice there.
			errorMessage = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(errorCode), arg1);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		errorMessage = errorMessage.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, errorMessage));
	}

	public static void addPropertyErrorMessage(String errorCode, String arg1, String arg2,
			List<ConnectorMessage> messages) {
		String errorMessage = null;
		try {
			errorMessage = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(errorCode), arg1, arg2);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		errorMessage = errorMessage.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, errorMessage));
	}

	public static void addPropertyErrorMessage(String errorCode, String arg1, String arg2, String arg3,
			List<ConnectorMessage> messages) {
		String errorMessage = null;
		try {
			errorMessage = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(errorCode), arg1, arg2,
					arg3);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		errorMessage = errorMessage.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.ERROR, errorMessage));
	}

	public static void addPropertyWarningMessage(String warningCode, String arg1, List<ConnectorMessage> messages) {
		String warningMessage = null;
		// Same lookup, formatting and line-break stripping as the error variants, but the entry is
		// added as WARNING.
		try { warningMessage = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(warningCode), arg1);
		} catch (IOException e) { printStackTraceIfNeeded(e); }
		warningMessage = warningMessage.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.WARNING, warningMessage));
	}

	public static void addPropertyWarningMessage(String warningCode, String arg1, String arg2,
			List<ConnectorMessage> messages) {
		String warningMessage = null;
		try { warningMessage = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(warningCode), arg1, arg2);
		} catch (IOException e) { printStackTraceIfNeeded(e); }
		warningMessage = warningMessage.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.WARNING, warningMessage));
	}

	/**
	 * Same lookup, formatting and line-break stripping as the error variants, but the entry is
	 * added as INFORMATIONAL.
	 */
	public static void addPropertyInfoMessage(String messageCode, String arg1, List<ConnectorMessage> messages) {
		String message = null;
		try {
			message = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(messageCode), arg1);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		message = message.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.INFORMATIONAL, message));
	}

	public static void addPropertyInfoMessage(String messageCode, String arg1, String arg2, String arg3,
			List<ConnectorMessage> messages) {
		String message = null;
		try {
			message = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(messageCode), arg1, arg2, arg3);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		message = message.replaceAll("\\r|\\n", "");
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.INFORMATIONAL, message));
	}

	public static void addSuccessMessage(List<ConnectorMessage> messages) {
		messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.INFORMATIONAL, "Success"));
	}

	/**
	 * Unlike the add methods, the getPropertyMessage variants keep line breaks and return null
	 * when the message lookup throws IOException; this one logs the exception through the logger.
	 */
	public static String getPropertyMessage(String errorCode, String arg1, String arg2) {
		String errorMessage = null;
		try {
			errorMessage = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(errorCode), arg1, arg2);
		} catch (IOException e) {
			logger.error(e);
		}
		return errorMessage;
	}

	public static String getPropertyMessage(String errorCode, String arg1) {
		String errorMessage = null;
		try {
			errorMessage = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(errorCode), arg1);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		return errorMessage;
	}
	
	public static String getPropertyMessage(String errorCode) {
		String errorMessage = null;
		try {
			errorMessage = MessageLoader.getSingleInstance().getMessage(errorCode);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		return errorMessage;
	}

	/**
	 * All the is*Connection checks below match a case-insensitive prefix of the DBMS name, so
	 * "hive2" counts as hive, and they return false for null or empty input.
	 */
	public static boolean isHiveConnection(String databaseName) {
		boolean isHive = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("hive")) {
				isHive = true;
			}
		}
		return isHive;
	}
	
	public static boolean isPostgreSQLConnection(String databaseName) {
		boolean isPostgreSQL = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("postgresql")) {
				isPostgreSQL = true;
			}
		}
		return isPostgreSQL;
	}

	
	/**
	 * Same as getPropertyMessage with one argument, but with carriage returns and line feeds
	 * removed.
	 */
	public static String getFormmattedErrorMessage(String errorCode, String arg1) {
		String errorMessage = null;
		try {
			errorMessage = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(errorCode), arg1);
		} catch (IOException e) {
			printStackTraceIfNeeded(e);
		}
		errorMessage = errorMessage.replaceAll("\\r|\\n", "");
		return errorMessage;
	}

	public static boolean isImpalaConnection(String databaseName) {
		boolean isImpala = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("impala")) {
				isImpala = true;
			}
		}
		return isImpala;
	}
	
	public static boolean isPhoenixConnection(String databaseName) {
		boolean isPhoenix = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("phoenix")) {
				isPhoenix = true;
			}
		}
		return isPhoenix;
	}

	public static boolean isDrillConnection(String databaseName) {
		boolean isDrill = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("drill")) {
				isDrill = true;
			}
		}
		return isDrill;
	}

	/**
	 * True for the Hive, Impala, Spark, PostgreSQL, Phoenix and Drill prefixes.
	 */
	public static boolean isLimitClauseSupported(String databaseName) {
		boolean isLimitSupported = false;
		if (isUsingHiveMetaStoreConnection(databaseName) || isPostgreSQLConnection(databaseName)
				|| isPhoenixConnection(databaseName) || isDrillConnection(databaseName)) {
			isLimitSupported = true;
		}
		return isLimitSupported;
	}
	/**
	 * TOP is reported only for Azure Synapse Analytics reached through a sqlserver URL; plain
	 * sqlserver gives false.
	 */
	public static boolean isTopClauseSupported(String databaseNameInUrl, String databaseNameActual) {
		boolean isTopClauseSupported = false;
		if (isAzureSQLDWConnection(databaseNameInUrl, databaseNameActual)) {
			isTopClauseSupported = true;
		}
		return isTopClauseSupported;
	}

	/**
	 * Hive, Impala and Spark prefixes are grouped as sharing the Hive metastore.
	 */
	public static boolean isUsingHiveMetaStoreConnection(String databaseName) {
		return (isHiveConnection(databaseName) || isImpalaConnection(databaseName)
				|| isSparkSQLConnection(databaseName));
	}

	public static boolean isDB2Connection(String databaseName) {
		boolean isDB2 = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("db2")) {
				isDB2 = true;
			}
		}
		return isDB2;
	}

	public static boolean isSnowflakeConnection(String databaseName) {
		boolean isSnowflake = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("snowflake")) {
				isSnowflake = true;
			}
		}
		return isSnowflake;
	}

	public static boolean isSQLServerConnection(String databaseName) {
		boolean isSqlServer = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("sqlserver")) {
				isSqlServer = true;
			}
		}
		return isSqlServer;
	}

	public static boolean isBigQueryConnection(String databaseName) {
		boolean isBigQuery = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("bigquery")) {
				isBigQuery = true;
			}
		}
		return isBigQuery;
	}

	public static boolean isSparkSQLConnection(String databaseName) {
		boolean isSparkSQL = false;
		if (!isNull(databaseName)) {
			if (databaseName.toLowerCase().startsWith("spark")) {
				isSparkSQL = true;
			}
		}
		return isSparkSQL;
	}

	/**
	 * Snowflake, BigQuery and the Hive-metastore group count as native.
	 */
	public static boolean isNativeConnection(String databaseNameInUrl) {
		boolean isNative = false;
		if (isSnowflakeConnection(databaseNameInUrl) || isBigQueryConnection(databaseNameInUrl)
				|| isUsingHiveMetaStoreConnection(databaseNameInUrl)) {
			isNative = true;
		}
		return isNative;
	}
	/*
	 * This method here determines whether the named database may require upper-case to be used for object names.
	 * Currently only snowflake is treated as case sensitive.
	 */
	public static boolean isCaseSensitiveDatabase(String databaseNameInUrl, String databaseNameActual) {
		boolean isCaseSensitive = false;
		if (isSnowflakeConnection(databaseNameInUrl)) 
			isCaseSensitive = true;
		return(isCaseSensitive);
	}

	/**
	 * This method determines if the database is an Azure Synapse Analytics database reached through a
	 * sqlserver URL.
	 * @param databaseNameInUrl database name provided in the URL
	 * @param databaseNameActual actual database product name
	 * @return true if the database is actually an Azure Synapse Analytics database, false otherwise
	 */
	public static boolean isAzureSQLDWConnection(String databaseNameInUrl, String databaseNameActual) {
		boolean isAzureSQLDW = false;
		if (!isNull(databaseNameInUrl)) 
		{
			if (databaseNameInUrl.toLowerCase().startsWith("sqlserver")) 
			{
				if (!isNull(databaseNameActual))
				{
					if (databaseNameActual.equalsIgnoreCase("Azure Synapse Analytics"))
					isAzureSQLDW = true; 
				}
				
			}
		}
		return isAzureSQLDW;
	}
	/**
	 * Not every URL to JDBC takes the actual name of the database.
	 * 
	 * @param databaseNameInUrl - the name of the database in the URL
	 * @return true if database name shown in the URL is the actual name of the database, false for sqlserver URLs
	 */
	public static boolean doesUrlIncludeActualDBMSName(String databaseNameInUrl) {
	
		boolean isDBNameInUrlActual = true;
		
		if (!isNull(databaseNameInUrl)) 
		{
			if (databaseNameInUrl.toLowerCase().startsWith("sqlserver")) 
			{
				isDBNameInUrlActual = false;
			}
		}
		return isDBNameInUrlActual;
		
	}

	/**
	 * These helpers pass their arguments straight to DataUtility and return its result.
	 */
	public static int getIntegralValueOfEnvironmentVariable(String enviromentVariable, int defaultValue)
	{
		return(DataUtility.getIntegralValueOfEnvironmentVariable(enviromentVariable, defaultValue));
	}

	public static int getIntegralValue(String variable, int defaultValue)
	{
		return(DataUtility.getIntegralValue(variable, defaultValue));
	}

	public static long getIntegralValue(String variable, long defaultValue)
	{
		return(DataUtility.getIntegralValue(variable, defaultValue));
	}
	

	public static boolean isDebugEnabled()
	{
		return(DataUtility.isDebugEnabled());
	}

	public static void printStackTraceIfNeeded(Exception e)
	{
		DataUtility.printStackTraceIfNeeded(e);
	}

	public static String toUpperCase(String input) {
		if (!isNull(input)) {
			return input.toUpperCase();
		}
		return input;
	}

	/**
	 * When DMX_HADOOP_CLUSTER_ARCHIVAL_DIR is set and non-empty, returns "<dir>/.jdbc/<dbName>",
	 * for example "/tmp/arch" and "snowflake" give "/tmp/arch/.jdbc/snowflake". Otherwise the
	 * given path comes back unchanged.
	 */
	public static String getDBDriverClassPathFromDistributedCache(String dbName, String dbDriverClassPath)
	{
		//Setting JDBC Driver Path
		String hadoopArchivalDir = System.getenv("DMX_HADOOP_CLUSTER_ARCHIVAL_DIR");
		logger.debug("hadoopArchivalDir="+hadoopArchivalDir);
		if (hadoopArchivalDir != null && !hadoopArchivalDir.isEmpty()) {
			dbDriverClassPath = new StringBuilder().append(hadoopArchivalDir).append("/").append(".jdbc").append("/").append(dbName).toString();
			logger.debug("dbDriverClassPath="+dbDriverClassPath);
		}
		return dbDriverClassPath;
	}

	/**
	 * The incoming dbDriverClassPath is ignored. The first "dbfs:" anywhere in workDir becomes
	 * "/dbfs", so "dbfs:/work" with "snowflake" gives "/dbfs/work/snowflake". The assert only runs
	 * when assertions are enabled.
	 */
	public static String getDBDriverClassPathFromWorkDirectory(String workDir, String dbName, String dbDriverClassPath)
	{
		//Setting JDBC Driver Path
		assert (workDir != null);
		dbDriverClassPath = workDir.replaceFirst("dbfs:","/dbfs") + "/"+dbName;
		logger.debug("dbDriverClassPath="+dbDriverClassPath);
		return(dbDriverClassPath);
	}
	
	/**
	 * Caching is on by default; only DMX_CACHE_JDBC_DRIVERS set to "false" in any case, or to "0",
	 * turns it off, so values such as "no" leave it on.
	 */
	public static boolean isJdbcDriverCachingEnabled()
	{
		boolean isJdbcDriverCachingEnabled = true; 
		String dmxCacheJdbcDrivers = System.getenv("DMX_CACHE_JDBC_DRIVERS");
		logger.debug("dmxCacheJdbcDrivers="+dmxCacheJdbcDrivers);
		if (dmxCacheJdbcDrivers != null && (dmxCacheJdbcDrivers.equalsIgnoreCase("false") || dmxCacheJdbcDrivers.equals("0"))) {
			isJdbcDriverCachingEnabled =false;
		}
		logger.debug("isJdbcDriverCachingEnabled="+isJdbcDriverCachingEnabled);
		return isJdbcDriverCachingEnabled;
	}
	
}
