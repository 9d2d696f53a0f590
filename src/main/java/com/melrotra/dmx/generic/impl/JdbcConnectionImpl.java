package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.InputChannel;
import com.melrotra.dmx.connector.OutputChannel;
import com.melrotra.dmx.connector.internal.InternalConnection;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.factory.DbmsFactory;
import com.melrotra.dmx.generic.impl.AzureSQLDW.JdbcAzureSQLDWOutputChannelImpl;
import com.melrotra.dmx.generic.impl.bigquery.JdbcBigQueryOutputChannelImpl;
import com.melrotra.dmx.generic.impl.snowflake.JdbcSnowflakeInputChannelImpl;
import com.melrotra.dmx.generic.impl.snowflake.JdbcSnowflakeOutputChannelImpl;
import com.melrotra.dmx.generic.impl.sparksql.JdbcSparkSQLInputChannelImpl;
import com.melrotra.dmx.generic.impl.sparksql.JdbcSparkSQLOutputChannelImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides implementation of connection interface for Generic Jdbc
 * connector,
 *
 */
public class JdbcConnectionImpl implements InternalConnection {
    private static final Logger logger = LogManager.getLogger(JdbcConnectionImpl.class);
    /**
     * Opened lazily by getSQLConnection and closed only in edge node invocations.
     */
    private Connection sqlConnection = null;
    private Properties connectionParameters = null;
    volatile private JdbcHiveMetaStore jdbcHiveMetaStore = null;
    private boolean isFromGUI = false;
    private String dbProductName = null;

    /**
     * JdbcConnection implementation
     *
     * @param connectionParameters
     *
     */
    public JdbcConnectionImpl(Properties connectionParameters) {
        this.connectionParameters = connectionParameters;
    }

    /**
     * This method will create a new sql connection
     *
     * @param connectionParameters
     * @param dbmsNameStr
     * @param messages
     * @return
     */
    public static Connection getNewSQLConnection(Properties connectionParameters, StringBuilder dbmsNameStr,
            List<ConnectorMessage> messages) {
        // Returns null in three cases: no connection is needed (CDC task, or Hadoop native), the
        // URL lacks a required database name, or connecting fails. Callers tell these apart only
        // through messages, and the no-connection cases add none.
        Connection newSqlConnection = null;
        String dbUrl = null;
        String dbmsName = null;
        boolean isDatabaseDesignationMandatory = true;
        boolean isNewSQLConnectionNeeded = true;
        if (!JdbcHiveMetaStore.isEdgeNodeInvocation()) {
            dbUrl = connectionParameters.getProperty("_DATASOURCENAME");
            dbmsName = JdbcUtility.getDataBaseName(dbUrl, messages);
            // Appended, not replaced, so the caller must pass an empty builder. Later branches may
            // reset it.
            dbmsNameStr.append(dbmsName);
            if (JdbcHiveMetaStore.isCDCInvocationViaTask()) {
                // CDC invocation via task. No action needed.
                isDatabaseDesignationMandatory = false;
                isNewSQLConnectionNeeded = false;
            } else if (JdbcHiveMetaStore.isHadoopInvocation() && JdbcUtility.isNativeConnection(dbmsName)) {
                // No action needed for Hadoop Native Connection
                isNewSQLConnectionNeeded = false;
                isDatabaseDesignationMandatory = false;
            }
        } else {
            // Edge Node Case :- the URL is taken from the host name property
            dbUrl = connectionParameters.getProperty("_HOSTNAME").trim();
            dbmsName = JdbcUtility.getDataBaseName(dbUrl, messages);
            dbmsNameStr.append(dbmsName);
            if (JdbcUtility.isNativeConnection(dbmsName)) {
                isDatabaseDesignationMandatory = false;
            }
        }
        logger.debug("isNewSQLConnectionNeeded=" + isNewSQLConnectionNeeded);
        logger.debug("isDatabaseDesignationMandatory=" + isDatabaseDesignationMandatory);
        // On an edge node a connection is always opened. Only native connections there skip the
        // database-name check.
        if (isNewSQLConnectionNeeded) {
            // Connection is needed.
            boolean isValidSpec = true;
            if (isDatabaseDesignationMandatory) {
                // A URL without a database scope is rejected with SSJDBC-199 before any driver
                // call, so nothing is opened.
                String dbNameFromUrl = JdbcUtility.getDbScopeSpecFromURL(dbUrl, dbmsName, "database");
                if (dbNameFromUrl == null || dbNameFromUrl.length() == 0) {
                    // Database name missing in URL
                    JdbcUtility.addPropertyErrorMessage("SSJDBC-199", messages);
                    isValidSpec = false;
                }
            }
            if (isValidSpec) {
                try {
                    // Kerberos authentication, matched case-insensitively, takes precedence over
                    // every vendor-specific branch below.
                    if ("KERBEROS".equalsIgnoreCase(connectionParameters.getProperty("_AUTHENTICATION"))) {
                        newSqlConnection = JdbcKerberos.getSQLConnection(connectionParameters, messages);
                    } else {
                        String userName = connectionParameters.getProperty("_USERNAME");
                        String pwd = connectionParameters.getProperty("_PASSWORD");
                        if (JdbcUtility.isSparkSQLConnection(dbmsName)) {
                            // The entry is appended only when absent, so a value already in the
                            // URL wins. The match is case-sensitive. SparkSQL and SQL Server URLs
                            // take ";" as separator, Snowflake "&".
                            if (!dbUrl.contains("UserAgentEntry=")) {
                                // Add User-Agent entry only if it is not present
                                dbUrl += ";UserAgentEntry=ExampleAgent";
                            }
                            // Without a password the URL alone is used, so any credentials must be
                            // in the URL.
                            if (pwd == null) {
                                newSqlConnection = DriverManager.getConnection(dbUrl);
                            } else {
                                // For example, user "alice" is passed through, while a null user
                                // or any casing of "token" is sent as "token".
                                if (userName != null && !userName.toLowerCase().equals("token"))
                                    newSqlConnection = DriverManager.getConnection(dbUrl, userName, pwd);
                                else
                                    newSqlConnection = DriverManager.getConnection(dbUrl, "token", pwd);
                            }
                            JdbcUtility.addSuccessMessage(messages);
                        } else if (JdbcUtility.isBigQueryConnection(dbmsName)) {
                            // BigQuery connects by URL only; _USERNAME and _PASSWORD are not
                            // passed.
                            newSqlConnection = DriverManager.getConnection(dbUrl);

                            JdbcUtility.addSuccessMessage(messages);
                        } else if (JdbcUtility.isSnowflakeConnection(dbmsName)) {
                            if (!dbUrl.contains("application=")) {
                                // Add application entry only if it is not present
                                dbUrl += "&application=ExampleAgent";
                            }
                            newSqlConnection = DriverManager.getConnection(dbUrl, userName, pwd);
                            JdbcUtility.addSuccessMessage(messages);
                        } else {

                            if (JdbcUtility.isSQLServerConnection(dbmsName)) {
                                if (!dbUrl.contains("applicationName=")) {
                                    // Add application entry only if it is not present
                                    dbUrl += ";applicationName=ExampleAgent";
                                }
                            }
                            newSqlConnection = DriverManager.getConnection(dbUrl, userName, pwd);

                            DatabaseMetaData metaData = newSqlConnection.getMetaData();
                            dbmsName = metaData.getDatabaseProductName();
                            logger.debug("dbProductName: " + dbmsName);
                            // Only this generic path swaps the URL-derived name for the driver's
                            // product name. The Kerberos, SparkSQL, BigQuery and Snowflake paths
                            // leave dbmsNameStr as derived from the URL.
                            dbmsNameStr.setLength(0);
                            dbmsNameStr.append(dbmsName);
                            // Check to see if it possible to determine Azure SQL Data Warehouse.
                            if (dbmsName.toLowerCase().startsWith("Microsoft SQL Server".toLowerCase())) {
                                // A server whose product name starts with Microsoft SQL Server,
                                // compared case-insensitively, is queried once more. If it reports
                                // engine edition 6, the caller sees Azure Synapse Analytics
                                // instead of the driver's name.
                                if (IsAzureSQLDataWarehouse(newSqlConnection, connectionParameters, messages)) {
                                    dbmsNameStr.setLength(0);
                                    dbmsNameStr.append("Azure Synapse Analytics");
                                }
                            }
                            JdbcUtility.addSuccessMessage(messages);

                        }
                    }
                } catch (Exception e) {
                    // Any failure, driver errors included, becomes an error message with the
                    // exception's localized text; nothing is thrown to the caller.
                    JdbcUtility.printStackTraceIfNeeded(e);
                    JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
                }
            }
        }
        return newSqlConnection;
    }

    /**
     * Determines if underlying SQL Server database is an Azure SQL Data Warehouse
     * by calling SERVERPROPERTY('EngineEdition') to determine the engine edition
     * of the database and checking for 6 in the values returned.
     *
     * @param sqlConnection
     * @param connectionParameters
     * @param messages
     * @return
     * @throws Exception
     */
    private static boolean IsAzureSQLDataWarehouse(Connection sqlConnection, Properties connectionParameters,
            List<ConnectorMessage> messages) throws Exception {

        boolean isAzureSQLDW = false;
        Statement statement = sqlConnection.createStatement();
        // Exceptions from this query propagate to the catch in getNewSQLConnection. The result is
        // true if any returned row trims to "6".
        ResultSet localResultSet = statement.executeQuery("SELECT SERVERPROPERTY('EngineEdition')");
        while (localResultSet.next()) {
            String dbEngineEdition = localResultSet.getString(1).trim();
            if (dbEngineEdition.equals("6")) {
                isAzureSQLDW = true;
            }
        }
        localResultSet.close();
        statement.close();
        return isAzureSQLDW;
    }

    /**
     * Gets the Connection parameter
     *
     * @return Properties : Connection parameters
     */
    public Properties getConnectionParameter() {
        return this.connectionParameters;
    }

    /**
     * Sets the Connection parameter
     */
    public void setConnectionParameter(Properties connectionParameters) {
        this.connectionParameters = connectionParameters;
    }

    /**
     * closes the connection
     *
     * @param messages
     * @return int status code indicating success or failure
     */
    @Override
    public int closeConnection(List<ConnectorMessage> messages) {
        DataConnectorStatus status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS;
        // Only edge node invocations own a connection to close. A missing connection there adds
        // SSJDBC-118 but the method still returns success.
        if (!JdbcHiveMetaStore.isEdgeNodeInvocation()) {
            // nothing to be done here outside edge node invocations
            JdbcUtility.addSuccessMessage(messages);
        } else if (sqlConnection == null) {
            // For edge Node invocation, no SQL Connection was made.
            JdbcUtility.addPropertyErrorMessage("SSJDBC-118", messages);
        } else {
            try {
                // Commit before closing because JDBC leaves the fate of an open transaction on
                // close() to the driver.
                if (!sqlConnection.getAutoCommit()) {
                    sqlConnection.commit();
                }
                sqlConnection.close();
                JdbcUtility.addSuccessMessage(messages);
            } catch (Exception e) {
                JdbcUtility.printStackTraceIfNeeded(e);
                JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
                status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE;
            }
        }

        return status.getCode();
    }

    /**
     * Creates input channel with objectIdentifier type and name as object
     * identifier
     *
     * @param objectIdentifierType
     * @param objectIdentifier
     * @param messages
     * @return : Returns inputchannel with object added to it.
     */
    @Override
    public InputChannel createInputChannel(
            final com.melrotra.dmx.connector.Connection.ObjectIdentifierType objectIdentifierType,
            final String objectIdentifier, List<ConnectorMessage> messages) {
        // Only the overload that takes an alias is supported; this one always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates input Channel with objectIdentifier type and name and object alias
     * for the input table
     *
     * @param objectIdentifierType
     * @param objectIdentifier
     * @param objectAlias
     * @param messages
     * @return : Returns inputchannel with object added to it.
     */
    @Override
    public InputChannel createInputChannel(
            final com.melrotra.dmx.connector.Connection.ObjectIdentifierType objectIdentifierType,
            final String objectIdentifier, final String objectAlias, List<ConnectorMessage> messages) {
        InputChannel inputChannel = null;
        try {
            final String databaseName = JdbcUtility.getDataBaseName(
                    this.connectionParameters.getProperty("_DATASOURCENAME"), messages);

            if (JdbcUtility.isHiveConnection(databaseName))
                inputChannel = new JdbcHiveInputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else if (JdbcUtility.isImpalaConnection(databaseName))
                inputChannel = new JdbcImpalaInputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else if (JdbcUtility.isSnowflakeConnection(databaseName)) // return snowflake implementation class
                inputChannel = new JdbcSnowflakeInputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else if (JdbcUtility.isSparkSQLConnection(databaseName)) // return SparkSQL implementation class
                inputChannel = new JdbcSparkSQLInputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else
                inputChannel = new JdbcInputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);

            JdbcUtility.addSuccessMessage(messages);
        } catch (Exception e) {
            JdbcUtility.printStackTraceIfNeeded(e);
            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
            // Add Error message only; the method returns null on failure.
            JdbcUtility.addPropertyErrorMessage("SSJDBC-116", messages);
        }
        return inputChannel;
    }

    /**
     * Creates output channel with objectIdentifier type and name as object
     * identifier
     *
     * @param objectIdentifierType : Type of the object
     * @param objectIdentifier     : Name of the object to identify the object
     * @param messages
     */
    @Override
    public OutputChannel createOutputChannel(
            final com.melrotra.dmx.connector.Connection.ObjectIdentifierType objectIdentifierType,
            final String objectIdentifier, List<ConnectorMessage> messages) {
        // Only the overload that takes an alias is supported; this one always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates output channel with objectIdentifier type and name and alias as object
     * identifier
     *
     * @param objectIdentifierType : Type of the object
     * @param objectIdentifier     : Name of the object to identify the object
     * @param objectAlias          : Alias of the object for query rendering
     * @param messages
     */
    @Override
    public OutputChannel createOutputChannel(
            final com.melrotra.dmx.connector.Connection.ObjectIdentifierType objectIdentifierType,
            final String objectIdentifier, final String objectAlias, List<ConnectorMessage> messages) {
        OutputChannel outputchannel = null;
        try {
            final String databaseNameInUrl = JdbcUtility.getDataBaseName(
                    this.connectionParameters.getProperty("_DATASOURCENAME"), messages);
            // The Azure check below needs the product name as well as the URL name, because Azure
            // Synapse Analytics is only known from the server query in getNewSQLConnection. On
            // edge nodes this call can open the connection, and a failure there is caught below.
            final String databaseNameActual = getDbProductName(messages);
            // The order matters: the first matching check picks the channel class, and the generic
            // channel is the fallback.
            if (JdbcUtility.isHiveConnection(databaseNameInUrl))
                outputchannel = new JdbcHiveOutputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else if (JdbcUtility.isImpalaConnection(databaseNameInUrl))
                outputchannel = new JdbcImpalaOutputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else if (JdbcUtility.isSnowflakeConnection(databaseNameInUrl)) {
                outputchannel = new JdbcSnowflakeOutputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            } else if (JdbcUtility.isAzureSQLDWConnection(databaseNameInUrl, databaseNameActual))
                outputchannel = new JdbcAzureSQLDWOutputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else if (JdbcUtility.isSparkSQLConnection(databaseNameInUrl))
                outputchannel = new JdbcSparkSQLOutputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else if (JdbcUtility.isBigQueryConnection(databaseNameInUrl))
                outputchannel = new JdbcBigQueryOutputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            else
                outputchannel = new JdbcOutputChannelImpl(this.getJdbcMetaStore(messages), this,
                        this.connectionParameters, objectIdentifier, objectIdentifierType, objectAlias, messages);
            JdbcUtility.addSuccessMessage(messages);
        } catch (Exception e) {
            JdbcUtility.printStackTraceIfNeeded(e);
            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
            // Add Error message only; the method returns null on failure.
            JdbcUtility.addPropertyErrorMessage("SSJDBC-117", messages);
        }
        return outputchannel;
    }

    /**
     * Retrieves the source capabilities of the driver
     *
     * @param capabilities : Array filled with the supported source capability
     *                     flags
     * @param messages
     * @return :
     */
    public int getSourceCapabilities(int[] capabilities, List<ConnectorMessage> messages) {
        // The capabilities array needs three slots when reading is supported and two otherwise.
        // Slots beyond those are left untouched, and without read support the first flag is
        // dropped.
        boolean isReadSupported = DbmsFactory.isSupported(connectionParameters, "selectstatement");
        logger.debug("isReadSupported =" + isReadSupported);
        if (isReadSupported) {
            capabilities[0] = 1;
            capabilities[1] = 2;
            capabilities[2] = 4;
        } else {
            capabilities[0] = 2;
            capabilities[1] = 4;
        }
        JdbcUtility.addSuccessMessage(messages);
        return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    }

    /**
     * Retrieves the target capabilities of the driver
     *
     * @param capabilities : Array filled with the supported target capability
     *                     flags
     * @param messages
     * @return :
     */
    public int getTargetCapabilities(int[] capabilities, List<ConnectorMessage> messages) {

        // Same layout as getSourceCapabilities, keyed on insert support instead of select support.
        boolean isWriteSupported = DbmsFactory.isSupported(connectionParameters, "insertstatement");
        logger.debug("isWriteSupported =" + isWriteSupported);
        if (isWriteSupported) {
            capabilities[0] = 1;
            capabilities[1] = 2;
            capabilities[2] = 4;
        } else {
            capabilities[0] = 2;
            capabilities[1] = 4;
        }
        JdbcUtility.addSuccessMessage(messages);
        return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    }

    /**
     * Function to list objects
     *
     * @param objects  : Stores the list of objects fetched over the connection
     * @param messages
     * @return : On failure, the driver returns a value other than 0
     */
    public int listObjects(Map<String, String> objects, List<ConnectorMessage> messages) {
        // Only the overload that takes an object name is supported; this one always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * listObjects
     *
     * @param objects    : Stores the list of objects fetched over the connection
     * @param objectName : For Hive metastore connections, the schema whose tables
     *                   are listed; empty lists the schemas.
     * @param messages
     * @return : On failure, the driver returns a value other than 0
     */
    public int listObjects(Map<String, String> objects, String objectName, List<ConnectorMessage> messages) {
        // Set before anything else so a metastore handle created during this call is marked as
        // GUI-initiated.
        isFromGUI = true;
        int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        try {
            String url = this.connectionParameters.getProperty("_DATASOURCENAME");
            String dbms = JdbcUtility.getDataBaseName(url, messages);

            // Listing never opens a connection itself; one must already exist, or the call fails
            // with SSJDBC-102.
            if (this.sqlConnection == null) {
                throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-102"));
            }

            final DatabaseMetaData dbmd = this.sqlConnection.getMetaData();
            String dbNameFromUrl = JdbcUtility.getDbScopeSpecFromURL(url, dbms, "database");
            if (JdbcUtility.isUsingHiveMetaStoreConnection(dbms)) {
                retrieveHiveSchemaAndTables(objects, dbNameFromUrl, objectName, dbms);
            } else {
                boolean isSchemaSupported = JdbcUtility.getConfigGroupBooleanValue(dbms, "isschemasupported");
                String scopeOfdatabases = this.sqlConnection.getCatalog();
                String scopeOfSchemas = null;

                // When the URL can name a schema, the listing is restricted to the connection's
                // current schema. Forcing isSchemaSupported then keeps schema-qualified keys,
                // instead of filtering rows against the URL database name.
                if (JdbcUtility.canSchemaBeDesignatedInUrl(dbms)) {
                    // Restrict the listing to the connection's current schema.
                    scopeOfSchemas = this.sqlConnection.getSchema();
                    // Tables list can be from one schema. So this needs to be treated as
                    // isSchemaSupported.
                    isSchemaSupported = true;
                }

                logger.debug("Calling getTables with database scope ["
                        + (scopeOfdatabases == null ? "null" : scopeOfdatabases) + "] and schema scope ["
                        + (scopeOfSchemas == null ? "null" : scopeOfSchemas) + "]");
                ResultSet resultSet = dbmd.getTables(scopeOfdatabases, scopeOfSchemas, null,
                        new String[] { "TABLE", "VIEW", "SYNONYMN" });
                while (resultSet.next()) {
                    String schemaName = resultSet.getString("TABLE_SCHEM");
                    String tableName = resultSet.getString("TABLE_NAME");
                    String tableType = resultSet.getString("TABLE_TYPE");
                    // Any type whose name ends in VIEW is reported as plain VIEW.
                    if (tableType.endsWith("VIEW")) {
                        tableType = "VIEW";
                    }
                    createAndSetObjectName(objects, dbNameFromUrl, schemaName, tableName, tableType, isSchemaSupported);
                }
                resultSet.close();
            }
            JdbcUtility.addSuccessMessage(messages);

        } catch (Exception e) {
            JdbcUtility.printStackTraceIfNeeded(e);
            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
            status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }
        return status;
    }

    /**
     * The metastore handle is created once per instance under this lock. isFromGUI is read only at
     * that moment, so callers that set it (listObjects, verifySQLConnection) must do so before the
     * first call, or it has no effect.
     */
    protected synchronized final JdbcHiveMetaStore getJdbcMetaStore(List<ConnectorMessage> messages) throws Exception {
        if (this.jdbcHiveMetaStore == null) {
            final String url = this.connectionParameters.getProperty("_HOSTNAME");
            final String userName = this.connectionParameters.getProperty("_USERNAME");
            this.jdbcHiveMetaStore = JdbcHiveMetaStore.createInstance(url, userName, this.isFromGUI, messages);
        }
        return this.jdbcHiveMetaStore;

    }

    /**
     * Retrieves Hive Schema Information from Hive
     *
     * @param objects
     * @param dbNameFromUrl
     * @param objectName
     * @param dbms
     * @throws Exception
     */
    public void retrieveHiveSchemaAndTables(final Map<String, String> objects, final String dbNameFromUrl,
            final String objectName, final String dbms) throws Exception {
        // objectName must be non-null. An empty string lists schemas, and any other value lists
        // the tables of that schema.
        if (objectName.isEmpty()) {
            // No schemaName used in the call.
            final String tableType = "TABLE";

            Statement statement = this.sqlConnection.createStatement();
            ResultSet localResultSet = statement.executeQuery("show schemas");
            while (localResultSet.next()) {
                final String schemaName = localResultSet.getString(1).trim();
                if (schemaName == null || schemaName.isEmpty()) {
                    continue;
                } else {
                    // A schema entry with empty tableName
                    this.createAndSetObjectName(objects, dbNameFromUrl, schemaName, "", tableType, true);
                }
            }
            localResultSet.close();
            statement.close();
        } else {
            retrieveHiveTables(objects, dbNameFromUrl, objectName, dbms);
        }
    }

    public void retrieveHiveTables(final Map<String, String> objects, final String dbNameFromUrl,
            final String schemaName, final String dbms) throws Exception {
        final String tableType = "TABLE";

        Statement statement = this.sqlConnection.createStatement();
        // The schema name is backtick-quoted so names with special characters stay a single
        // identifier.
        ResultSet localResultSet = statement.executeQuery("show tables in " + quoteHiveIdentifier(schemaName));
        String tableName = null;
        while (localResultSet.next()) {
            // SparkSQL returns the table name in the second column, other Hive-style servers in
            // the first.
            if (JdbcUtility.isSparkSQLConnection(dbms)) {
                // SparkSQL has tableName in second column.
                tableName = localResultSet.getString(2).trim();
            } else {
                tableName = localResultSet.getString(1).trim();
            }
            if (tableName == null || tableName.isEmpty()) {
                continue;
            }
            this.createAndSetObjectName(objects, dbNameFromUrl, schemaName, tableName, tableType, true);
        }
        localResultSet.close();
        statement.close();
    }

    /**
     * Quotes an identifier with backticks for use in a Hive style statement.
     *
     * @param identifier
     * @return
     */
    private static String quoteHiveIdentifier(final String identifier) {
        // Backticks inside the name are doubled: a`b becomes `a``b`.
        return "`" + identifier.replace("`", "``") + "`";
    }

    /**
     * Builds the map key for one listed object, and duplicate keys overwrite each other. Without
     * schema support, only rows whose schema matches the URL database (case-insensitive) are kept,
     * as ".orders". With schema "sales" and table "my.tab" the key is sales."my.tab". An empty
     * schema gives ".orders". A Hive schema row with an empty table name gives "sales.".
     */
    private void createAndSetObjectName(final Map<String, String> objects, final String dbNameFromUrl,
            final String schemaName, final String tableName, final String tableType, final boolean isSchemaSupported) {
        String objectName = null;
        if (!isSchemaSupported) {
            // Only tables of the database named in the URL are listed
            if (dbNameFromUrl != null && dbNameFromUrl.equalsIgnoreCase(schemaName)) {
                // Prefix empty schemaName ( "." + tableName )
                objectName = ("." + getQuotedObjectName(tableName));
            }
        } else if (schemaName != null && !schemaName.isEmpty()) {
            objectName = getQuotedObjectName(schemaName) + "." + getQuotedObjectName(tableName);
        } else {
            // schemaName is empty. Prefix empty schemaName ( "." + tableName )
            objectName = "." + getQuotedObjectName(tableName);
        }

        if (objectName != null) {
            objects.put(objectName, tableType);
        }
    }

    /**
     * Gets Quoted Object Name if it has period in it.
     *
     * @param objectName
     * @return
     */
    private String getQuotedObjectName(String objectName) {
        // Only names containing a period are quoted, so that the key's schema/table separator
        // stays unambiguous. For example, a.b becomes "a.b" and orders stays orders. Null is
        // returned unchanged.
        String quotedObjectName = objectName;
        if (objectName != null && objectName.contains(".")) {
            quotedObjectName = "\"" + objectName + "\"";
        }
        return quotedObjectName;
    }

    /**
     * This method will return an existing or new sql connection
     */
    public Connection getSQLConnection(List<ConnectorMessage> messages) {
        // The connection is opened at most once and then reused. dbProductName is taken from the
        // builder before the null check, so a failed attempt can leave a URL-derived name cached.
        if (this.sqlConnection == null) {
            final StringBuilder dbmsNameStr = new StringBuilder();
            this.sqlConnection = getNewSQLConnection(this.connectionParameters, dbmsNameStr, messages);
            this.dbProductName = dbmsNameStr.toString();
            logger.debug("New connection=" + this.sqlConnection);
            if (this.sqlConnection == null) {
                logger.error("JDBC getSQLConnection failed");
                // Collected messages are logged at error level only when debug logging is on.
                if (logger.isDebugEnabled()) {
                    for (ConnectorMessage message : messages) {
                        logger.error(message.getMessage());
                    }
                }
                throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-102"));
            }
        }
        return this.sqlConnection;
    }

    /**
     * Verifies the SQL Connection when requested by the _VERIFY parameter
     *
     * @param messages
     * @return
     */
    public boolean verifySQLConnection(List<ConnectorMessage> messages) {
        // Returns true without connecting when _VERIFY is absent or not 1. A non-numeric _VERIFY
        // throws NumberFormatException, which yields false with an error message.
        boolean isValid = false;
        try {
            if (this.connectionParameters.containsKey("_VERIFY")) {
                String verifyConnectionString = this.connectionParameters.getProperty("_VERIFY");
                if (Integer.valueOf(verifyConnectionString) == 1) {
                    // When a connection is being verified,automatically mark the connection to be
                    // initiated from GUI
                    this.isFromGUI = true;
                    getSQLConnection(messages);
                    if (this.sqlConnection == null) {
                        logger.error("JDBC Connection verification failed");
                        throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-102"));
                    }
                }
            }
            isValid = true;
        } catch (Exception e) {
            JdbcUtility.printStackTraceIfNeeded(e);
            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
        }
        logger.debug("verifySQLConnection=" + isValid);

        return isValid;
    }

    @Override
    public String getDbProductName(List<ConnectorMessage> messages) {
        String databaseNameInUrl = JdbcUtility
                .getDataBaseName(this.connectionParameters.getProperty("_DATASOURCENAME"), messages);
        // Once set, the name is cached. The order is: the URL name when it names the DBMS, else
        // the metastore cache off the edge node, else a real connection, which fills dbProductName
        // as a side effect. A metastore failure leaves it null so the next call retries. On edge
        // nodes a connection failure propagates as RuntimeException.
        if (this.dbProductName == null) {
            if (JdbcUtility.doesUrlIncludeActualDBMSName(databaseNameInUrl)) {
                this.dbProductName = databaseNameInUrl;
            } else if (!JdbcHiveMetaStore.isEdgeNodeInvocation()) {
                try {
                    // Retrieve from HiveMetaStore
                    JdbcHiveMetaStore hiveMetaStore = this.getJdbcMetaStore(messages);
                    String connectionURL = this.connectionParameters.getProperty("_DATASOURCENAME");
                    this.dbProductName = hiveMetaStore.getDBProductNameFromCache(connectionURL, messages);
                } catch (Exception e) {
                    JdbcUtility.printStackTraceIfNeeded(e);
                    JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
                    // Add Error message only; the method returns null on failure.
                    JdbcUtility.addPropertyErrorMessage("SSJDBC-201", messages);
                }
            } else {
                // Retrieve it from Database Connection.
                getSQLConnection(messages);
            }
        }

        logger.debug("dbProductName: " + this.dbProductName);
        return this.dbProductName;
    }

    public int getConnectionInfo(StringBuilder dbmsName, List<ConnectorMessage> messages) {
        // Appends without clearing the builder. A null product name is appended as the text
        // "null", and success is returned regardless.
        dbmsName.append(getDbProductName(messages));
        return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    }
}
