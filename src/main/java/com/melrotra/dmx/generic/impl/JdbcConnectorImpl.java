/*
 * Builds JDBC connections for the connector framework from a property set that must contain
 * _DATASOURCENAME. After checking that key, getConnection takes one of two paths based on the
 * JdbcHiveMetaStore invocation mode. On the first path it takes the driver name straight from the
 * database's configuration group and builds the connection without loading or verifying anything.
 * On the second it resolves the driver and its jar class path, loads the driver class and verifies
 * a live connection. Problems are appended to the caller's message list rather than thrown, and
 * the caller's Properties object is edited in place.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.Connector;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.util.PropertiesHelper;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of Connector for jdbc connections
 *
 */
public class JdbcConnectorImpl implements Connector {

	static final Logger logger = LogManager.getLogger(JdbcConnectorImpl.class);

	/**
	 * Load driver
	 */
	private static synchronized boolean loadDriver(Properties connectionParameters, List<ConnectorMessage> messages) {
		// _DRIVERNAME is written by updateConnectionParameters during
		// validateConnectionParameters, which getConnection runs first; if it were absent,
		// Class.forName(null) would throw NullPointerException and reach the general catch below.
		String dbDriver = connectionParameters.getProperty("_DRIVERNAME");
		boolean isSuccess = true;
		try {
			// Class.forName loads and initialises the class, which runs a JDBC driver's static
			// setup; the method is static synchronized, so concurrent callers load drivers one at
			// a time.
			Class.forName(dbDriver);
		} catch (ClassNotFoundException cnot) {
			JdbcUtility.printStackTraceIfNeeded(cnot);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-133", dbDriver, messages);
			isSuccess = false;
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
			isSuccess = false;
		}
		return isSuccess;
	}

	private static void updateConnectionParameters(Properties connectionParameters, String dbDriver) {
		connectionParameters.put("_DRIVERNAME", dbDriver);
		// Update Hostname with modified connection URL
		String connectionURL=connectionParameters.getProperty("_DATASOURCENAME");
		connectionParameters.put("_HOSTNAME", connectionURL);
	}

	/*
	 * Builds a key identifying a connection by concatenating all connection
	 * parameter values.
	 */
	@SuppressWarnings("unused")
	private static String getKeyForConnectionParameters(java.util.Map<String, String> connectionParameters) {
		// Values are joined with no separator in the map's iteration order, so the key depends on
		// that order as well as on the values.
		Iterator<String> itrValues = connectionParameters.values().iterator();
		String key = "";
		while (itrValues.hasNext()) {
			key += itrValues.next();
		}
		return key;
	}

	public String getAPIVersion() {
		return "v1";
	}

	public Connection getConnection(Map<String, String> connectionParameters, List<ConnectorMessage> messages) {
		// PropertiesHelper converts the map so that both overloads share the Properties path
		// below.
		return getConnection(PropertiesHelper.parametersToProperties(connectionParameters), messages);
	}

	/**
	 * API to initialize jdbc connection using connect string
	 */
	public Connection getConnection(Properties properties, List<ConnectorMessage> messages) {
		JdbcConnectionImpl jdbcConnection = null;
		if (isValidConnectionParameter(properties, messages)) {
			boolean isLoadingDriverNeeded = true;
			// dbName stays empty for edge node invocations, which always take the driver-loading
			// path.
			String dbName = "";
			if (!JdbcHiveMetaStore.isEdgeNodeInvocation()) {
				dbName = JdbcUtility.getDataBaseName(properties.getProperty("_DATASOURCENAME"),
						messages);
				// Driver loading is skipped for CDC runs started by a task, and for Hadoop runs
				// whose database is a native connection.
				if (JdbcHiveMetaStore.isCDCInvocationViaTask()) {
					isLoadingDriverNeeded = false;
				} else if (JdbcHiveMetaStore.isHadoopInvocation() && JdbcUtility.isNativeConnection(dbName)) {
					isLoadingDriverNeeded = false;
				}
			}
			logger.debug("isLoadingDriverNeeded=" + isLoadingDriverNeeded);

			// The skip path runs no class path checks, no driver loading and no verification. On
			// the other path, the && order matters: loadDriver reads _DRIVERNAME, which
			// validateConnectionParameters writes only when every check passes.
			if (!isLoadingDriverNeeded) {
				String dbDriver = JdbcUtility.getConfigGroupValue(dbName, "drivername");
				updateConnectionParameters(properties, dbDriver);
				jdbcConnection = new JdbcConnectionImpl(properties);
			} else if (validateConnectionParameters(properties, messages)
					&& loadDriver(properties, messages)) {
				jdbcConnection = new JdbcConnectionImpl(properties);
				// A connection that fails verification is closed and null is returned; close-time
				// messages go to a throwaway list, so they are not added to the caller's list.
				if (!jdbcConnection.verifySQLConnection(messages)) {
					List<ConnectorMessage> dummyMessages = new ArrayList<ConnectorMessage>();
					jdbcConnection.closeConnection(dummyMessages);
					jdbcConnection = null;
				}
			}
		}
		logger.debug("wrappedConnection=" + jdbcConnection);
		// Null means failure, and the reason has been appended to messages.
		return jdbcConnection;
	}

	public int getConnectorParameterMetadata(List<ParameterMetadata> connectorParameterMetadata,
			List<ConnectorMessage> messages) {
		// Five parameters are described, in the order they are added below; only _HOSTNAME is
		// marked required, and each non-enum entry gets an empty enum list.
		ParameterMetadata userNameData = new ParameterMetadata();
		userNameData.setDtlKeyword("_USERNAME");
		userNameData.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
		userNameData.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
		userNameData.setRequired(false);

		ParameterMetadata passwordData = new ParameterMetadata();
		passwordData.setDtlKeyword("_PASSWORD");
		passwordData.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
		passwordData.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
		passwordData.setRequired(false);

		ParameterMetadata hostName = new ParameterMetadata();
		hostName.setDtlKeyword("_HOSTNAME");
		hostName.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
		hostName.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
		hostName.setRequired(true);

		// _AUTHENTICATION is the only enum parameter. It defaults to AUTODETECT, with KERBEROS as
		// the alternative, and its display names come from the SSJDBC-131 and SSJDBC-132 message
		// texts.
		ParameterMetadata authentication = new ParameterMetadata();
		authentication.setDtlKeyword("_AUTHENTICATION");
		authentication.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_ENUM);
		authentication.setDefaultValue("AUTODETECT");
		ArrayList<ParameterMetadata.EnumDescription> authenticationList = new ArrayList<ParameterMetadata.EnumDescription>();

		ParameterMetadata.EnumDescription autodetectEnum = new ParameterMetadata.EnumDescription();
		autodetectEnum.setDtlKeyword("AUTODETECT");
		autodetectEnum.setDisplayName(JdbcUtility.getPropertyMessage("SSJDBC-131"));
		authenticationList.add(autodetectEnum);
		ParameterMetadata.EnumDescription kerberosEnum = new ParameterMetadata.EnumDescription();
		kerberosEnum.setDtlKeyword("KERBEROS");
		kerberosEnum.setDisplayName(JdbcUtility.getPropertyMessage("SSJDBC-132"));
		authenticationList.add(kerberosEnum);

		authentication.setEnumDescriptions(authenticationList);
		authentication.setRequired(false);

		ParameterMetadata verifyConnection = new ParameterMetadata();
		verifyConnection.setDtlKeyword("_VERIFY");
		verifyConnection.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
		verifyConnection.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
		verifyConnection.setRequired(false);

		connectorParameterMetadata.add(userNameData);
		connectorParameterMetadata.add(passwordData);
		connectorParameterMetadata.add(hostName);
		connectorParameterMetadata.add(authentication);
		connectorParameterMetadata.add(verifyConnection);

		JdbcUtility.addSuccessMessage(messages);
		// Always reports success; entries are appended to the caller's list without clearing it
		// first.
		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
	}

	public int getDataSources(List<String> dataSources, List<ConnectorMessage> messages) {
		// No data sources are listed; the list is left as passed and success is reported.
		JdbcUtility.addSuccessMessage(messages);
		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
	}

	public String getLowestSupportedAPIVersion() {
		return "1.0";
	}

	public String getVersion() {
		return "1.0";
	}

	private boolean isValidConnectionParameter(Properties connectionParameters, List<ConnectorMessage> messages) {
		boolean isValid = true;
		logger.debug("connectionParameters =" + connectionParameters);
		// A null message list or null properties fail at once with SSJDBC-102.
		if (messages == null || connectionParameters == null) {
			JdbcUtility.addPropertyErrorMessage("SSJDBC-102", messages);
			return false;
		}

		/**
		 * Mandatory connection parameter - _DATASOURCENAME
		 */
		if (!connectionParameters.containsKey("_DATASOURCENAME")) {
			// Only the presence of the key is checked here; whether its value yields a database
			// name is checked in validateConnectionParameters, on the driver-loading path only.
			JdbcUtility.addPropertyErrorMessage("SSJDBC-101", messages);
			isValid = false;
		}
		logger.debug("isValidConnectionParameter =" + isValid);
		return isValid;
	}

	private boolean validateConnectionParameters(Properties connectionParameters, List<ConnectorMessage> messages) {
		// Each failing check appends its own message and returns false at once (!valid), so later
		// checks and the parameter update run only when all earlier checks pass.
		boolean valid = true;
		String dbName = JdbcUtility.getDataBaseName(connectionParameters.getProperty("_DATASOURCENAME"),
				messages);
		logger.debug("dbName =" + dbName);
		// The database name derived from _DATASOURCENAME is the key for both configuration group
		// lookups, drivername and driverclasspath.
		if (JdbcUtility.isNull(dbName)) {
			JdbcUtility.addPropertyErrorMessage("SSJDBC-107", messages);
			return !valid;
		}

		String dbDriver = JdbcUtility.getConfigGroupValue(dbName, "drivername");
		String dbDriverClassPath = JdbcUtility.getConfigGroupValue(dbName, "driverclasspath");

		logger.debug("driver =" + dbDriver);
		logger.debug("dbDriverClassPath =" + dbDriverClassPath);
		if (JdbcUtility.isNull(dbDriver)) {
			JdbcUtility.addPropertyErrorMessage("SSJDBC-110", messages);
			return !valid;
		}

		// For parallel ingest or SNE runs on a cluster, non-native databases take their class path
		// from the job work directory when DMX_JOB_WORK_DIRECTORY is set and non-empty. Otherwise
		// it comes from the distributed cache, and both lookups receive the configured path as
		// input.
		if ((JdbcHiveMetaStore.isDBParallelIngestInvocation() || JdbcHiveMetaStore.isRunningSNEOnCluster())  && !JdbcUtility.isNativeConnection(dbName)) {
			String workDir = System.getenv("DMX_JOB_WORK_DIRECTORY");
			if (workDir != null && !workDir.isEmpty()) {
				dbDriverClassPath = JdbcUtility.getDBDriverClassPathFromWorkDirectory(workDir, dbName, dbDriverClassPath);
			} else {
				dbDriverClassPath = JdbcUtility.getDBDriverClassPathFromDistributedCache(dbName, dbDriverClassPath);
			}
		}

		if (JdbcUtility.isNull(dbDriverClassPath)) {
			JdbcUtility.addPropertyErrorMessage("SSJDBC-114", messages);
			return !valid;
		}

		// Class path entries are expanded to .jar files, and any non-empty text returned by
		// appendClasspath is passed to the caller as an error that fails validation.
		List<String> jarList = JdbcUtility.getFilesfromSystemPath(dbDriverClassPath, ".jar",
				messages);
		String drivermessages = JdbcUtility.appendClasspath(jarList);

		logger.debug("jarList =" + jarList);
		logger.debug("drivermessages =" + drivermessages);
		if (JdbcUtility.isNull(jarList)) {
			JdbcUtility.addPropertyErrorMessage("SSJDBC-115", messages);
			return !valid;
		} else if (drivermessages != null && !drivermessages.isEmpty()) {
			JdbcUtility.addErrorMessage(drivermessages, messages);
			return !valid;
		}

		// _DRIVERNAME and _HOSTNAME are written into the caller's properties only after every
		// check passes, and loadDriver then reads them.
		updateConnectionParameters(connectionParameters, dbDriver);
		return valid;
	}


}
