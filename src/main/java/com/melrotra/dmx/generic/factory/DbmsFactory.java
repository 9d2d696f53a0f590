package com.melrotra.dmx.generic.factory;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caches one DbmsOperations per actual database name for the whole process; every read and write
 * of the cache happens under lockPerProcess.
 */
public class DbmsFactory {

	private static final Object lockPerProcess = new Object();
	
	private static Logger logger = LogManager.getLogger(DbmsFactory.class);
	/**
	 * A plain HashMap is not thread-safe, so it is only touched inside synchronized
	 * (lockPerProcess).
	 */
	private static Map<String,DbmsOperations> dbmsOperationsMap = new HashMap<String,DbmsOperations>();
	


	public static boolean hasCustomSelectandInsert(
			Map<String, String> connectionParameter) {
		boolean customQueryRequired = false;
		String dbURL = null;
		if (connectionParameter.containsKey("_DATASOURCENAME")) {
			dbURL = connectionParameter.get("_DATASOURCENAME");
			dbURL = dbURL.toLowerCase();
			
			//We need to fetch the dbms name from the config file to identify the 
			//correct rules for the same. That's how we are mapping database in url 
			//with the name in config file
			List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
			String dbName = JdbcUtility.getDataBaseName(dbURL,messages);
			if(JdbcUtility.isNull(dbName)){
				JdbcUtility.addPropertyErrorMessage("SSJDBC-107",messages);
				return !customQueryRequired;
			}
			
			String selectStatement = JdbcUtility.getConfigGroupValue(dbName,"selectstatement");
			String insertStatement = JdbcUtility.getConfigGroupValue(dbName,"insertstatement");
			// A configured select statement or insert statement on its own is enough to need
			// custom queries.
			if (!JdbcUtility.isNull(selectStatement) || !JdbcUtility.isNull(insertStatement)) 
				customQueryRequired = true;
		}
		return customQueryRequired;
	}

	/**
	 * An absent setting counts as supported. A blank value or "false" in any case means
	 * unsupported, and any other value means supported.
	 */
	public static boolean isSupported(Properties connectionParameters,String supportedValue)
	{
		boolean isSupported = true;
		List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
		String dbName = JdbcUtility.getDataBaseName(connectionParameters.getProperty("_DATASOURCENAME"),messages);
		
		String configuredValue = JdbcUtility.getConfigGroupValue(dbName,supportedValue);
		logger.debug(supportedValue+" ="+configuredValue);
		if(null == configuredValue)
			isSupported= true;
		else if("".equalsIgnoreCase(configuredValue.trim())||"false".equalsIgnoreCase(configuredValue.toLowerCase()))
			isSupported= false;
		
		return isSupported;
	}
	
	/**
	 * The cache is keyed on databaseNameActual only, so a later call with a different
	 * databaseNameInUrl gets the instance built by the first call.
	 */
	public static DbmsOperations buildDbms(String databaseNameInUrl, String databaseNameActual) {
		
		DbmsOperations dbmsOperations = null;
		
		synchronized (lockPerProcess) {
			//If database name present in the map then get the entry from the map
			//If not, then build the component and add it into that mapping
		
			if (dbmsOperationsMap.containsKey(databaseNameActual)) 
				dbmsOperations = dbmsOperationsMap.get(databaseNameActual);
			else {
				
				dbmsOperations = new SQLOperationImpl(databaseNameInUrl,databaseNameActual);
				dbmsOperationsMap.put(databaseNameActual, dbmsOperations);
			}
		}
		
		return dbmsOperations;
	}
}
