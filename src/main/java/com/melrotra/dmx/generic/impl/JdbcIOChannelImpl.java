/*
 * Reads the column layout of a table or custom SQL query over JDBC and hands it to the connector
 * framework as FieldProperties, plus helpers that turn column values into byte arrays. The
 * constructor splits the object identifier into schema and table, or sets custom-query flags, then
 * frames sqlQuery and picks a DbmsOperations for the database. getFields first asks the
 * JdbcHiveMetaStore, keyed by table and alias; on an edge node it reads the live database instead,
 * marks key, partition, default and identity columns, and writes the result back. One cached
 * ResultSet is shared by getStatement, getResultSet and the field-array methods until
 * closeResultSet or close releases it.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.IOChannel;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.common.MessageLoader;
import com.melrotra.dmx.generic.factory.DbmsFactory;
import com.melrotra.dmx.generic.factory.DbmsOperations;
import com.melrotra.dmx.generic.factory.DbmsUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class JdbcIOChannelImpl implements IOChannel {

	private static Logger logger = LogManager.getLogger(JdbcIOChannelImpl.class);
	/**
	 * Source of the java.sql.Connection used for statements, metadata and the product name.
	 */
	protected JdbcConnectionImpl jdbcConnection = null; 
	/**
	 * The single open result set for sqlQuery; while it is non-null, getStatement makes no new
	 * statement and getResultSet returns it as is.
	 */
	protected ResultSet resultSet = null;
	/**
	 * Query framed by DbmsUtility in prepareQueryForIO; it is reused for every metadata lookup.
	 */
	protected String sqlQuery = null;
	protected Connection.ObjectIdentifierType typeOfQuery = null;

	protected List<String> fieldIndexList = null;
	protected List<String> fieldNames = new ArrayList<String>();
    protected Properties connectionParameters = new Properties();

	protected DbmsOperations dbmsOperations = null;
	
	protected DataType[] fieldDataTypeArray = null;
	protected int[] fieldIndexArray = null;
	protected String tableName = null; 
	protected JdbcHiveMetaStore jdbcHiveMetaStore = null;
	protected String unqualifiedTableName = null;  // Same as tableName if no prepend schema is added
	protected String schemaName = null;

	/**
	 * Cached once filled by getFields or getAdditionalInformationForColumns; getCurrentFieldIndex
	 * needs it to be non-null.
	 */
	protected List<FieldProperties> currentFieldPropertyList = null; // properties of fields in input source

	/**
	 * Shared empty array that the conversion helpers return for SQL NULL, so a null column always
	 * yields zero bytes rather than null.
	 */
	protected static final byte[] ZERO_BYTE = new byte[0];
	protected boolean isInternalTargetSQLText = false; // special flag for target sql text
	protected boolean isInternalSourceSQLText = false; //special flag for source sql text
	protected String objectAlias = null;
	protected boolean isNonSelectStatement = false;
	protected boolean treatComplexTypeAsText = false;
	/**
	 * Inside a custom-query alias, text after this marker is taken as the real table name (see
	 * prepareQueryForIO).
	 */
	private final String objectAliasEmbeddedTableNameMarker = "_DMX_JDBC_TABLE_NAME_";
	protected String databaseNameInUrl = null;
	/**
	 * Product name reported by the connection, cached by getActualDbms so the connection is asked
	 * at most once.
	 */
	protected String dbmsNameActual = null;
	protected String stagingTableName = null;

	protected JdbcIOChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection,
			Properties connectionParameters, String objectIdentifier, Connection.ObjectIdentifierType typeOfQuery, String objectAlias,
			List<ConnectorMessage> messages) throws Exception {
		// putAll copies the caller's entries, so later changes to that Properties object do not
		// reach this channel; setConnectionParameter, by contrast, keeps the reference it is
		// given.
		this.jdbcHiveMetaStore = jdbcHiveMetaStore;
		this.jdbcConnection = jdbcConnection;
		this.connectionParameters.putAll(connectionParameters);
		this.typeOfQuery = typeOfQuery;
		this.databaseNameInUrl = JdbcUtility.getDataBaseName(connectionParameters.getProperty("_DATASOURCENAME"), messages);
		// Both alias and identifier must be non-null, since trim is called on them; surrounding
		// blanks are removed before parsing.
		objectAlias = objectAlias.trim();
		this.objectAlias = objectAlias;
		objectIdentifier = objectIdentifier.trim();
		logger.debug("objectIdentifier ="+objectIdentifier);
		logger.debug("typeOfQuery ="+typeOfQuery);
		logger.debug("objectAlias ="+objectAlias);
		// prepareQueryForIO catches its own exceptions and records them in messages, so
		// construction still finishes when query setup fails.
		prepareQueryForIO(objectIdentifier, objectAlias, typeOfQuery, messages);

		String envValueForSupportingHiveComplexTypeAsText = System.getenv("DMX_TREAT_HIVE_COMPLEX_AS_TEXT");
		// Only the exact value "1" turns this on; it is read later by getColumnInformationList
		// when building field properties.
		if (envValueForSupportingHiveComplexTypeAsText != null && envValueForSupportingHiveComplexTypeAsText.equals("1")) {
			treatComplexTypeAsText = true;
		}

	}



	@Override
	public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages) {
		JdbcUtility.addSuccessMessage(messages);
		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
	}

	@Override
	public int getFields(List<FieldProperties> fields, List<ConnectorMessage> messages) {
		// A null output list is rejected with message SSJDBC-100 before anything else is done.
		if ( fields == null){
			JdbcUtility.addPropertyErrorMessage("SSJDBC-100", messages);
			return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		fields.clear();
		int returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		HashMap<String, String> hiveMetadata = null;
		try {
			// Metadata is looked up only once per channel; later calls copy the cached list
			// straight into fields.
			if (currentFieldPropertyList == null) {
				// The key joins table and alias, so the same table read under two aliases gets
				// separate metastore entries.
				String key = getKeyForJDBCMetastore(); 
				hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, messages);
				currentFieldPropertyList	 = jdbcHiveMetaStore.getColumnList(key, schemaName, messages);
				if (currentFieldPropertyList == null) {
					// Off the edge node a metastore miss is an error (SSJDBC-168); only an
					// edge-node invocation may query the database and fill the metastore.
					if ( JdbcHiveMetaStore.isEdgeNodeInvocation() == false ){
						JdbcUtility.addPropertyErrorMessage("SSJDBC-168", objectAlias, messages );
						returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
					} else {
						String databaseNameActual = getActualDbms(messages);
						// Column types come first, so the next call can add usage markers to an
						// existing list instead of building one.
						getColumnInformationList(this.databaseNameInUrl, databaseNameActual, messages);
						hiveMetadata = new HashMap<String, String>();
						getAdditionalInformationForColumns(this.databaseNameInUrl, databaseNameActual, hiveMetadata, messages);
						// Stores what was read so that runs off the edge node find it under the
						// same key.
						jdbcHiveMetaStore.writeMetadata(key, schemaName, 
								currentFieldPropertyList, hiveMetadata, messages);
					}
		
				}
			}
			if (currentFieldPropertyList != null) {
				fields.addAll(currentFieldPropertyList);
				JdbcUtility.addSuccessMessage(messages);
			}
		} catch (Exception sqlException) {
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addErrorMessage(sqlException.getLocalizedMessage(), messages);
			returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}      


		return returnCode;
	}



	@Override
	public int close(List<ConnectorMessage> messages) {
		int statusCode;

		// No additional status was given. See if ERRORs have occured 
		if (messages.isEmpty()) {
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
			JdbcUtility.addSuccessMessage(messages);
		} else {
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
			for (Iterator<ConnectorMessage> iterator = messages.iterator(); iterator.hasNext();) {
				ConnectorMessage message = iterator.next();
				if (message.severity == ConnectorMessage.MessageSeverity.ERROR) {
					statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
				}
			} 
		}

		// The result set is closed whatever status was computed; a failure while closing turns the
		// status into failure.
		try {
			closeResultSet();
		} catch (SQLException e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	@Override
	public int acknowledgeMessage(DataMessage dataMessage, List<ConnectorMessage> errorMessages) {
		return 0;
	}

	/**
	 * This version always throws an SQLException with message "Failure"; it never runs the query.
	 */
	protected void executeSQLQuery(String sqlQuery, List<ConnectorMessage> messages  ) throws SQLException{
		throw new SQLException("Failure");
	}

	/**
	 * Nulling the field after close lets the next getResultSet run the query again instead of
	 * returning a closed set.
	 */
	protected void closeResultSet() throws SQLException {
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
	}

	/**
	 * Runs sqlQuery, or reuses the open result set, and lets dbmsOperations map the requested
	 * names to types; the result set stays open until closeResultSet or close.
	 */
	public DataType[] getfieldDataTypeArray(List<String> fieldNames, List<ConnectorMessage> messages) throws SQLException {
		return dbmsOperations.getfieldDataTypeArray(getResultSet(sqlQuery, getStatement(messages), messages).getMetaData(), fieldNames, messages);
	}

	/**
	 * Same path as getfieldDataTypeArray, but dbmsOperations maps the names to column positions in
	 * the result set metadata.
	 */
	public int[] getfieldIndexArray(List<String> fieldNames, List<ConnectorMessage> messages) throws SQLException {
		return dbmsOperations.getfieldIndexArray(getResultSet(sqlQuery, getStatement(messages), messages).getMetaData(), fieldNames, messages);
	}

	/**
	 * Returns null when a result set is already open; getResultSet then ignores the statement and
	 * returns the cached set.
	 */
	protected Statement getStatement(List<ConnectorMessage> messages) throws SQLException {

		Statement createdStatement = null;
		if (resultSet == null) {
			java.sql.Connection sqlConnection = jdbcConnection.getSQLConnection(messages);
			createdStatement = sqlConnection.createStatement();
		}

		return createdStatement;
	}

	/**
	 * With no cached set, runs the query after the environment hook; a null or empty query throws
	 * SQLException "Failure" rather than touching the statement.
	 */
	protected ResultSet getResultSet(String sqlQuery, Statement createdStatement, List<ConnectorMessage> messages) throws SQLException {
		if (resultSet==null){
			logger.debug("resultSet sqlQuery="+sqlQuery);
			if (sqlQuery != null && !sqlQuery.isEmpty() ){ 
				prepareEnvironmentForExecutingQuery(createdStatement);
				resultSet = createdStatement.executeQuery(sqlQuery);
			} else {
				throw new SQLException("Failure");
			}
		} 

		return resultSet;
	}
  
    public String getSqlQuery() {
		return sqlQuery;
	}

	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this channel.
	 */
	public List<String> getFieldNames() {
		return fieldNames;
	}


	public void setFieldNames(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}


	public Connection.ObjectIdentifierType getTypeOfQuery() {
		return typeOfQuery;
	}


	public void setTypeOfQuery(Connection.ObjectIdentifierType typeOfQuery) {
		this.typeOfQuery = typeOfQuery;
	}


	public List<String> getFieldIndexList() {
		return fieldIndexList;
	}


	public void setFieldIndexList(List<String> fieldIndexList) {
		this.fieldIndexList = fieldIndexList;
	}



	public Properties getConnectionParameter() {
		return connectionParameters;
	}


	public void setConnectionParameter(Properties connectionParameter) {
		this.connectionParameters = connectionParameter;
	}

	/**
	 * For a table the identifier is split into schema and table; for a custom query, internal
	 * SQL-text prefixes are checked case-insensitively, or the schema comes from the URL and the
	 * alias may carry an embedded table name.
	 */
	protected void prepareQueryForIO(String objectIdentifier, String objectAlias, Connection.ObjectIdentifierType typeOfQuery, List<ConnectorMessage> messages) {
		try {
			if (Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT.equals(typeOfQuery)) {
				tableName = objectIdentifier;
				logger.debug("tableName="+tableName);
				getSchemaAndUnqualifiedTableName(objectIdentifier);
			} else if (Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_CUSTOM_QUERY.equals(typeOfQuery)) {
				String objectIdentifierUpperCase = objectIdentifier.toUpperCase();
				// These internal prefixes skip schema and alias parsing; as they do not start with
				// SELECT, such text is also marked non-select below.
				if ( objectIdentifierUpperCase.startsWith("_DMX_CUSTOM_SQL_TARGET_")){
					isInternalTargetSQLText = true;
				} else if ( objectIdentifierUpperCase.startsWith("_DMX_CUSTOM_SQL_SOURCE_")){
					isInternalSourceSQLText = true;
				} else {
					String dbUrl = connectionParameters.getProperty("_DATASOURCENAME");
					String dbms = JdbcUtility.getDataBaseName(dbUrl, messages);
					schemaName = JdbcUtility.getDbScopeSpecFromURL(dbUrl, dbms, "schema");
					unqualifiedTableName = objectIdentifier;
					// Example: alias "ordersAlias_DMX_JDBC_TABLE_NAME_sales.orders" gives
					// tableName "sales.orders" and alias "ordersAlias"; with no marker the alias
					// is kept unchanged.
					int embeddedTableNameMarkerStart = objectAlias.indexOf(objectAliasEmbeddedTableNameMarker);
					if (embeddedTableNameMarkerStart >= 0){
						tableName = objectAlias.substring(embeddedTableNameMarkerStart + objectAliasEmbeddedTableNameMarker.length());
						logger.debug("tableName="+tableName);
						this.objectAlias = objectAlias.substring(0, embeddedTableNameMarkerStart);
					} else {
						this.objectAlias = objectAlias;
					}
				}
				// Only text starting with SELECT, in any case, is treated as a query;
				// getFilterForSQLQuery adds row limits only in that case.
				if ( objectIdentifierUpperCase.startsWith("SELECT")){
					isNonSelectStatement = false;
				} else {
					isNonSelectStatement = true;
				}
			}
			String selecFromKeyword = JdbcUtility.getPropertyValue("selectstatement", connectionParameters, messages);
			// The "selectstatement" property supplies the select keyword text that DbmsUtility
			// uses when it frames the query.
			sqlQuery = DbmsUtility.frameSqlQuery(typeOfQuery, objectIdentifier, fieldIndexList, selecFromKeyword ,databaseNameInUrl);
			// Must come after the URL database name is known, because the factory chooses the
			// operations from it and from the live product name.
			getDbmsOperation(messages);
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
		}

	}

	private void getDbmsOperation(List<ConnectorMessage> messages) {
		String databaseNameActual = getActualDbms(messages);
		dbmsOperations = DbmsFactory.buildDbms(databaseNameInUrl, databaseNameActual);
	}

	/**
	 * Makes a SELECT return zero rows so its metadata can be read cheaply; non-select text and
	 * queries that already limit rows are left alone.
	 */
	private String getFilterForSQLQuery(String sqlQuery, String databaseNameInUrl, String databaseNameActual){
		String updatedSqlQuery = sqlQuery;

		if (!isNonSelectStatement){
			if (JdbcUtility.isLimitClauseSupported(databaseNameInUrl) ){
				// Example: "select a from t" becomes "select a from t limit 0 ".
				if (!sqlQuery.toLowerCase().contains(" limit ")) {
					updatedSqlQuery = sqlQuery + " limit 0 ";
					logger.debug("updatedSqlQuery="+updatedSqlQuery);
				}
			} else if (JdbcUtility.isTopClauseSupported(databaseNameInUrl,databaseNameActual) ){
				if (!sqlQuery.toLowerCase().contains(" top")) {
					int selectClauseStrLength = "select".length();
					// Assumes the query starts with the six letters of select; example: "select a
					// from t" becomes "select top(0)  a from t".
					updatedSqlQuery = sqlQuery.substring(0, selectClauseStrLength) + " top(0) " + sqlQuery.substring(selectClauseStrLength);
					logger.debug("updatedSqlQuery="+updatedSqlQuery);
				}
			}
		}

		return updatedSqlQuery;
	}

	/**
	 * ByteBuffer writes big-endian, so 1 becomes {0,0,0,1}; a null column gives the shared empty
	 * array.
	 */
	static byte[] int2ByteArray(int value, boolean wasNull) {
		if (wasNull) {
			return ZERO_BYTE;
		}

		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * Eight big-endian bytes; the value is ignored when wasNull is set.
	 */
	static byte[] long2ByteArray(long value, boolean wasNull) {
		if (wasNull) {
			return ZERO_BYTE;
		}

		return ByteBuffer.allocate(8).putLong(value).array();
	}

	/**
	 * The double's IEEE 754 bits as eight big-endian bytes, or an empty array for NULL.
	 */
	static byte[] double2ByteArray(double value, boolean wasNull) {
		if (wasNull) {
			return ZERO_BYTE;
		}

		return ByteBuffer.allocate(8).putDouble(value).array();
	}

	/**
	 * The float's IEEE 754 bits as four big-endian bytes, or an empty array for NULL.
	 */
	static byte[] float2ByteArray(float value, boolean wasNull) {
		if (wasNull) {
			return ZERO_BYTE;
		}
		return ByteBuffer.allocate(4).putFloat(value).array();
	}

	/**
	 * A null string maps to the shared empty array rather than to null.
	 */
	static byte[] stringToBytesUTF(String str) throws UnsupportedEncodingException {
		if (str == null) {
			return ZERO_BYTE;
		}
		return str.getBytes("UTF-8");
	}

	/**
	 * Returns the caller's array itself when not null, with no copy made.
	 */
	static byte[] bytes2ByteArray(byte[] value, boolean wasNull) {
		if (wasNull){
			return ZERO_BYTE;
		}
			
		return value;  
	}

	/**
	 * Splits only at the first dot: "sales.orders" gives schema "sales" and table "orders", and
	 * "a.b.c" gives "a" and "b.c"; with no dot the schema comes from the data-source URL.
	 */
	protected void getSchemaAndUnqualifiedTableName(String qualifiedTableName){
		if (qualifiedTableName != null){
			String[] schemaAndTable = qualifiedTableName.split("\\.", 2);
			if (schemaAndTable.length > 1){
				schemaName = schemaAndTable[0];
				unqualifiedTableName = schemaAndTable[1];
			} else {
				String dbUrl = connectionParameters.getProperty("_DATASOURCENAME");
				// Any messages from parsing the URL go into this local list and are not passed
				// back.
				List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
				String dbms = JdbcUtility.getDataBaseName(dbUrl, messages);
				schemaName = JdbcUtility.getDbScopeSpecFromURL(dbUrl, dbms, "schema");
				unqualifiedTableName = qualifiedTableName;
			}
			logger.debug("unqualifiedTableName="+unqualifiedTableName);
			logger.debug("schemaName="+schemaName);
		}
	}


	/**
	 * Uses the alias part after the first dot; example: table "orders" with alias "s.ord" gives
	 * key "orders_ord".
	 */
	protected String getKeyForJDBCMetastore() {
		String key = null;
		String[] schemaAndTableForAlias = objectAlias.split("\\.", 2);
		if (schemaAndTableForAlias.length > 1){
			key = schemaAndTableForAlias[1];
		} else {
			key = objectAlias;
		}
		key = unqualifiedTableName + "_" + key;
		logger.debug("getKeyForJDBCMetastore=" + key);			
		return key;
	}

	/**
	 * Hook run just before executeQuery in getResultSet; this version does nothing.
	 */
	protected void prepareEnvironmentForExecutingQuery(Statement statement) throws SQLException{
		return;
	}

	/**
	 * Any other query type gives an empty string, not null.
	 */
	protected String getTableNameOrAlias(){
		String tableNameOrAlias = "";
		if (Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT.equals(typeOfQuery)) {
			tableNameOrAlias = tableName;
		} else if (Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_CUSTOM_QUERY.equals(typeOfQuery)) {
			tableNameOrAlias = objectAlias;
		}		
		return tableNameOrAlias;
	}



	/**
	 * Fills currentFieldPropertyList from either prepared-statement metadata or a zero-row query,
	 * whichever the configuration and driver allow.
	 */
	private void getColumnInformationList(String databaseNameInUrl, String databaseNameActual,
			List<ConnectorMessage> messages) throws SQLException{
		ResultSetMetaData metaData = null;
		PreparedStatement pstmt = null;
		boolean isPreparedMetadataSupported = JdbcUtility.getConfigGroupBooleanValue(databaseNameInUrl, "ispreparedmetadatasupported");
		boolean isFilteredSQLQuerySupported = JdbcUtility.isLimitClauseSupported(databaseNameInUrl)
				|| JdbcUtility.isTopClauseSupported(databaseNameInUrl,databaseNameActual);
		// The zero-row query is used straight away only when prepared metadata is configured off
		// and a LIMIT or TOP filter exists; in every other case prepared metadata is tried first.
		if (!isPreparedMetadataSupported && isFilteredSQLQuerySupported){
			isPreparedMetadataSupported = false;
		} 
		else {
			java.sql.Connection sqlConnection = jdbcConnection.getSQLConnection(messages);
			try{
				pstmt = sqlConnection.prepareStatement(sqlQuery);
				metaData = pstmt.getMetaData();
				isPreparedMetadataSupported = true;
			} catch (SQLFeatureNotSupportedException e){
				isPreparedMetadataSupported = false;
				JdbcUtility.printStackTraceIfNeeded(e);
			}
		}
		logger.debug("isPreparedMetadataSupported="+ isPreparedMetadataSupported);
		Statement createdStatement = null;
		if (!isPreparedMetadataSupported){
			String query = getFilterForSQLQuery(sqlQuery, databaseNameInUrl, databaseNameActual);
			createdStatement = getStatement(messages);
			// Runs through getResultSet, so an already cached result set would be reused here
			// instead of the filtered query.
			metaData = getResultSet(query, createdStatement, messages).getMetaData();
		}
		// The metadata is read before any statement is closed, because it can depend on that
		// statement staying open.
		currentFieldPropertyList = dbmsOperations.getFieldPropertyList(metaData, treatComplexTypeAsText, fieldIndexList, messages);
		
		if (createdStatement != null){
			// Closes the cached result set as well, so a later getResultSet runs sqlQuery itself
			// and not the zero-row query.
			closeResultSet();
			createdStatement.close();
		} else if (pstmt != null){
			pstmt.close();
		}
	}

	protected void getAdditionalInformationForColumns(String databaseNameInUrl, String databaseNameActual, HashMap<String, String> hiveMetadata,
			List<ConnectorMessage> messages) throws SQLException {
		boolean retrieveColumnProperties = false;
		// When nothing has been loaded yet, an empty list is made and the Hive helper is asked to
		// fill in the column properties too.
		if (currentFieldPropertyList == null) {
			currentFieldPropertyList = new ArrayList<FieldProperties>();
			retrieveColumnProperties = true;
		}
		List<String> partitionColumnList = new ArrayList<String>();
		List<String> primaryColumnList = new ArrayList<String>();
		java.sql.Connection sqlConnection = jdbcConnection.getSQLConnection(messages);
		DatabaseMetaData dbMetadata = sqlConnection.getMetaData();
		// The product name for Azure SQL DW is set directly instead of using what the driver
		// reports.
		if (JdbcUtility.isAzureSQLDWConnection(databaseNameInUrl, databaseNameActual)) {
			hiveMetadata.put("DatabaseProductName:", "Azure Synapse Analytics");
		} else {
			hiveMetadata.put("DatabaseProductName:", dbMetadata.getDatabaseProductName());
		}

		if (JdbcUtility.isUsingHiveMetaStoreConnection(databaseNameInUrl)) {
			JdbcHiveMetaStoreIOChannelHelper.retrieveHiveMetadata(sqlConnection, databaseNameInUrl, tableName, objectAlias, hiveMetadata,
					currentFieldPropertyList, partitionColumnList, primaryColumnList, messages, retrieveColumnProperties);
			setUsageIndicatorForColumns(currentFieldPropertyList, partitionColumnList, primaryColumnList);
		} else if ( JdbcUtility.isSnowflakeConnection(databaseNameInUrl)) {
			JdbcHiveMetaStoreIOChannelHelper.generateStagingTablePrefix(objectAlias, hiveMetadata);

			ResultSet localResultSet;
			// Column 4 of the JDBC getPrimaryKeys result is COLUMN_NAME; names are upper-cased so
			// they match the upper-cased field names in setUsageIndicatorForColumns.
			localResultSet = dbMetadata.getPrimaryKeys(null, schemaName , unqualifiedTableName);
			while (localResultSet.next()){
				String primaryKeyColumn = localResultSet.getString( 4).trim(); // Column 4th Value is COLUMN_NAME
				logger.debug("table: " + tableName + " primary key: " + primaryKeyColumn);
				primaryColumnList.add(JdbcUtility.toUpperCase(primaryKeyColumn));
			}
			localResultSet.close();

			List<String> defaultValueColumnList = new ArrayList<String>();
			List<String> identityColumnList = new ArrayList<String>();
			localResultSet = dbMetadata.getColumns(null,  schemaName, unqualifiedTableName, null);
			while (localResultSet.next()){
				String columnName = localResultSet.getString( 4).trim(); // Column 4th Value is COLUMN_NAME
				String defaultValueColumn = localResultSet.getString( 13); // Column 13th Value is COLUMN_DEF
				logger.debug("table: " + tableName + " default value column: " + defaultValueColumn);
				if (defaultValueColumn != null && (!defaultValueColumn.trim().isEmpty())){
					defaultValueColumnList.add(JdbcUtility.toUpperCase(columnName));
				}
				// Column 23 of the JDBC getColumns result is IS_AUTOINCREMENT; a "YES" value marks
				// an identity column.
				String identityColumnValue = localResultSet.getString(23);
				logger.debug("table: " + tableName + " identity column: " +identityColumnValue);
				if (identityColumnValue != null && identityColumnValue.trim().equalsIgnoreCase("YES")){
					identityColumnList.add(JdbcUtility.toUpperCase(columnName));
				}
			}

			localResultSet.close();
			setUsageIndicatorForColumns(currentFieldPropertyList, partitionColumnList, primaryColumnList,
					defaultValueColumnList, identityColumnList);
		} else if ( JdbcUtility.isAzureSQLDWConnection(databaseNameInUrl, databaseNameActual)) {
			ResultSet localResultSet;
			List<String> defaultValueColumnList = new ArrayList<String>();
			List<String> identityColumnList = new ArrayList<String>();
			// Here schema and table are upper-cased for the lookup, and no primary keys are read,
			// so primaryColumnList stays empty.
			localResultSet = dbMetadata.getColumns(null,  JdbcUtility.toUpperCase(schemaName), JdbcUtility.toUpperCase(unqualifiedTableName), null);
			while (localResultSet.next()){
				String columnName = localResultSet.getString( 4).trim(); // Column 4th Value is COLUMN_NAME
				String defaultValueColumn = localResultSet.getString( 13); // Column 13th Value is COLUMN_DEF
				logger.debug("table: " + tableName + " default value column: " + defaultValueColumn);
				if (defaultValueColumn != null && (!defaultValueColumn.trim().isEmpty())){
					defaultValueColumnList.add(JdbcUtility.toUpperCase(columnName));
				}
				String columnTypeName = localResultSet.getString(6); // Type name column holds the identity
				logger.debug("table: " + tableName + " identity column: " +columnTypeName);
				// Identity is found from the type name text, for example "int identity".
				if (columnTypeName != null && columnTypeName.toLowerCase().contains( " identity")){
					identityColumnList.add(JdbcUtility.toUpperCase(columnName));
				}
			}

			localResultSet.close();
			setUsageIndicatorForColumns(currentFieldPropertyList, partitionColumnList, primaryColumnList,
					defaultValueColumnList, identityColumnList);
		}  else if ( JdbcUtility.isBigQueryConnection(databaseNameInUrl)) {
			JdbcHiveMetaStoreIOChannelHelper.generateStagingTablePrefix(objectAlias, hiveMetadata);
		}

	}


	/**
	 * Each column gets at most one marker: partition (2) is checked before primary key (1), and a
	 * column in neither list keeps its current indicator.
	 */
	protected static void setUsageIndicatorForColumns(List<FieldProperties> fieldPropertyList, List<String> partitionColumnList,
			List<String> primaryColumnList) throws SQLException {
		for (int i = 0; i < fieldPropertyList.size(); i++) {
			String columnName = JdbcUtility.toUpperCase(fieldPropertyList.get(i).getName());
			if (partitionColumnList.contains(columnName) ) {
				fieldPropertyList.get(i).setUsageIndicator(2);
			} else if (primaryColumnList.contains(columnName) ){
				fieldPropertyList.get(i).setUsageIndicator(1);
			}
		}
	}

	/**
	 * Same order of checks, with default-value (16) and then identity (32) added after partition
	 * and primary key, so a primary-key column that also has a default keeps 1.
	 */
	private static void setUsageIndicatorForColumns(List<FieldProperties> fieldPropertyList, List<String> partitionColumnList,
			List<String> primaryColumnList, List<String> defaultValueColumnList, List<String> identityColumnList) throws SQLException{
		for (int i = 0; i < fieldPropertyList.size(); i++) {
			String columnName = JdbcUtility.toUpperCase(fieldPropertyList.get(i).getName());
			if (partitionColumnList.contains(columnName)){
				fieldPropertyList.get(i).setUsageIndicator(2);
			} else if (primaryColumnList.contains(columnName)){
				fieldPropertyList.get(i).setUsageIndicator(1);
			} else if (defaultValueColumnList.contains(columnName)) {
				fieldPropertyList.get(i).setUsageIndicator(16);
			} else if (identityColumnList.contains(columnName)) {
				fieldPropertyList.get(i).setUsageIndicator(32);
			}
		}
	}


	/**
	 * Linear search for the first exact, case-sensitive name match; a missing name throws a
	 * RuntimeException carrying SSJDBC-150.
	 */
	protected int getCurrentFieldIndex(String fieldName) throws Exception {
		boolean isFound = false;
		int numFieldProperties = currentFieldPropertyList.size();
		int foundIndex = -1;
		for (int fieldIndex = 0; fieldIndex < numFieldProperties && !isFound; fieldIndex++) {
			FieldProperties fieldProperty = currentFieldPropertyList.get(fieldIndex);
			if (fieldName.equals(fieldProperty.getName())) {
				foundIndex = fieldIndex;
				isFound = true;
			}
		}
		if (!isFound) {
			throw new RuntimeException((JdbcUtility.getFormmattedErrorMessage("SSJDBC-150", fieldName)));
		}
		return foundIndex;
	}

	/**
	 * Month/day/year with a 24-hour clock in the default time zone; a new formatter is built on
	 * each call.
	 */
	public static String getCurrentTimestamp(){
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()); 
	}

	/**
	 * Only in debug mode: the message text gets the timestamp as argument 0 and the two arguments
	 * as 1 and 2, and line breaks are removed so it stays on one line.
	 */
	protected static void addPropertyInfoMessageIfNeeded(String messageCode, String arg2, String arg3, List<ConnectorMessage> messages){
		if (JdbcUtility.isDebugEnabled()){
			// add timestamp to info message
			String message = null;
			try {
				message = MessageFormat.format(MessageLoader.getSingleInstance().getMessage(messageCode),
						getCurrentTimestamp(), arg2, arg3);
			} catch (IOException e) {
				JdbcUtility.printStackTraceIfNeeded(e);
			} 
			message = message.replaceAll("\\r|\\n", "");
			messages.add(new ConnectorMessage(ConnectorMessage.MessageSeverity.INFORMATIONAL, message ));
		}
	}


	protected String getActualDbms(List<ConnectorMessage> messages){
		if (dbmsNameActual == null){
			dbmsNameActual = jdbcConnection.getDbProductName(messages);
		}
		return dbmsNameActual;
	}


	/**
	 * Adds an optional string parameter whose default is the configured value; nothing is added
	 * when the config group has no such value.
	 */
	protected void getParametersFromIniFile(String parameterKeyword, String configKey, List<ParameterMetadata> parameterMetadata){
		String parameterValue = JdbcUtility.getConfigGroupValue(this.databaseNameInUrl, configKey, "");
		if( !JdbcUtility.isNull(parameterValue)){
			ParameterMetadata parameter = new ParameterMetadata();
			parameter.setDefaultValue(parameterValue);
			parameter.setShortName("");
			parameter.setDescription("");
			parameter.setDtlKeyword(parameterKeyword);
			parameter.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
			parameter.setEnumDescriptions(new ArrayList<>());
			parameter.setRequired(false);
			parameterMetadata.add(parameter);
		}

	}
}
