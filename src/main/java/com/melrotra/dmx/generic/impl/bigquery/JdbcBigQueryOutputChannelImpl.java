package com.melrotra.dmx.generic.impl.bigquery;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.TableId;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEvent;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalOutputChannel;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.impl.JdbcConnectionImpl;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;
import com.melrotra.dmx.generic.impl.JdbcOutputChannelImpl;

import java.io.FileInputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The implementation of Google BigQuery Connector's output channel for writing to a
 * Google Big Query Table using JDBC Driver or the native BigQuery streaming writer.
 */
public class JdbcBigQueryOutputChannelImpl extends JdbcOutputChannelImpl implements InternalOutputChannel {
	private static final Logger logger = LogManager.getLogger(JdbcBigQueryOutputChannelImpl.class);
	/**
	 * On the staging-table path this is taken from _DMX_TARGET_ROWS_INSERTED. On the streaming
	 * path it is counted one record at a time.
	 */
	private long recordsWrittenSuccessfully = 0; // Does not include rejected records
	private long errorCount = 0;
	/**
	 * Holds the row count of the last INSERT or MERGE statement, and is reset to 0 when a load
	 * fails.
	 */
	private long rowsAffected = 0;
	private ArrayList<DMXBigQueryField> referredBigQueryFieldInfos;

	private JdbcBigQueryStreamingWriter nativeBigQueryStreamWriter = null;
	private RecyclingItemsFactory<JdbcBigQueryRecord> itemsFactory;
	private DynamicBufferManager<JdbcBigQueryRecord> bufferManager;
	private List<ConnectorMessage> errorMessagesDuringWrite = new ArrayList<ConnectorMessage>();

	private String dropTableQuery = null;

	/**
	 * Instantiates a new Google BigQuery Connector's output channel object with the
	 * given parameters
	 * 
	 * @param jdbcHiveMetaStore
	 *            the Google BigQuery metastore object
	 * @param jdbcConnection
	 *            the Google BigQuery connection object
	 * @param connectionParameters
	 *            the connection parameters to detrmine connection properties and
	 *            parsing properties
	 * @param sqlQuery
	 *            the object identifier such as table or view name
	 * @param typeOfQuery
	 *            the Object identifier type such as table or query.
	 * @param objectIdentifierAlias
	 *            optional object identifier alias
	 * @param messages
	 *            is used for listing warnings/errors encountered by the connector
	 */
	public JdbcBigQueryOutputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection,
			Properties connectionParameters, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery,
			String objectIdentifierAlias, List<ConnectorMessage> messages) throws Exception {
		super(jdbcHiveMetaStore, jdbcConnection, connectionParameters, sqlQuery, typeOfQuery, objectIdentifierAlias,
				messages);
	}

	/**
	 * Initializes I/O for processes that have input specified by multiple streams.
	 * Not supported by this connector.
	 * 
	 * @param targetTableMetadataList
	 *            not relevant for this connector.
	 * 
	 * @param messages
	 *            is used for listing warnings/errors encountered by the connector
	 *            to be reported to the user
	 * @return returns SUCCESS or FAILURE depending on the result.
	 */
	public int initializeIO(List<InternalTableMetadata> targetTableMetadataList, List<ConnectorMessage> messages) {
		// Only the six-argument initializeIO is supported.
		throw new UnsupportedOperationException();
	}

	/**
	 * Initializes I/O. Not supported by this connector.
	 * 
	 * @param fieldNames
	 *            not relevant for this connector.
	 * 
	 * @param messages
	 *            is used for listing warnings/errors encountered by the connector
	 *            to be reported to the user
	 * @return returns SUCCESS or FAILURE depending on the result.
	 */
	@Override
	public int initializeIO(List<String> fieldNames, Properties ioProperties, List<ConnectorMessage> messages) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Initializes I/O. Either runs the staging table queries passed in the
	 * parameters or starts the native BigQuery streaming writer.
	 * 
	 * @param fieldNames
	 *            is the list of field names extracted from ACL layout
	 * @param matchedColumnNames
	 *            not relevant for this connector.
	 * @param notmatchedColumnNames
	 *            not relevant for this connector.
	 * @param matchConditionColumnNames
	 *            not relevant for this connector.
	 * 
	 * @param messages
	 *            is used for listing warnings/errors encountered by the connector
	 *            to be report to the user
	 * @return returns SUCCESS or FAILURE depending on the result.
	 */
	public int initializeIO(List<String> fieldNames, List<String> matchedColumnNames,
			List<String> notmatchedColumnNames, List<String> matchConditionColumnNames, Properties parameters,
			List<ConnectorMessage> messages) {

		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			/*
			 * When a staging table name is passed, create the staging table and run the
			 * insert, merge or apply CDC query passed in the parameters. Otherwise write
			 * directly using the native BigQuery streaming API.
			 */
			this.stagingTableName = parameters.getProperty("_DMX_TARGET_HIVE_STAGING_TABLE_NAME");
			if (this.stagingTableName != null) {
				// If this property is missing, Long.valueOf(null) throws NumberFormatException.
				// The catch below then turns that into FAILURE before anything runs.
				this.recordsWrittenSuccessfully = Long.valueOf(parameters.getProperty("_DMX_TARGET_ROWS_INSERTED"));
				if (parameters.containsKey("_DMX_TARGET_HIVE_CREATE_QUERY")) {
					statusCode = createStagingTable(
							parameters.getProperty("_DMX_TARGET_HIVE_CREATE_QUERY"),
							this.stagingTableName, messages);
				}
				if (statusCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
					if (parameters.containsKey("_DMX_TARGET_HIVE_DROP_QUERY")) {
						this.dropTableQuery = parameters.getProperty("_DMX_TARGET_HIVE_DROP_QUERY");
						// Registered before the load runs, so it is in place for the whole load
						// and the drop below.
						JdbcHiveMetaStoreIOChannelHelper.addShutdownHookForDropTable(this.dropTableQuery,
								this.connectionParameters);
					}
					if (parameters.containsKey("_DMX_TARGET_HIVE_INSERT_QUERY")) {
						statusCode = loadDataUsingInsertSelectQuery(
								parameters.getProperty(
										"_DMX_TARGET_HIVE_INSERT_QUERY"),
								messages);
						// Only the insert path updates errorCount. After a merge or apply CDC it
						// stays 0, so close() reports no extra rejected rows.
						updateErrorCount(this.recordsWrittenSuccessfully);
					} else if (parameters.containsKey("_DMX_TARGET_HIVE_UPSERT_QUERY")) {
						statusCode = loadDataUsingMergeQuery(
								parameters
										.getProperty("_DMX_TARGET_HIVE_UPSERT_QUERY"),
								messages);
					} else if (parameters.containsKey("_DMX_TARGET_HIVE_APPLYCDC_QUERY")) {
						statusCode = applyCDCDataQuery(
								parameters.getProperty(
										"_DMX_TARGET_HIVE_APPLYCDC_QUERY"),
								messages);
					}
					// Runs whatever the load status was. On success dropTableQuery becomes null,
					// so the dropStagingTable call in close() does nothing.
					dropStagingTable(messages);
				} else {
					// The staging table could not be created; rowsAffected is still 0 here, so
					// every staged row is counted as rejected.
					updateErrorCount(this.recordsWrittenSuccessfully);
				}
			} else {
				startNativeBigQueryStreamingWriter(fieldNames, parameters, messages);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JdbcUtility.addErrorMessage(e.toString(), messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		return statusCode;
	}

	@Override
	public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages) {
		/* Add the parameters related to the BigQuery connector */
		int code = super.getParameters(parameterMetadata, messages);
		if (parameterMetadata != null) {
			try {
				// Nothing BigQuery-specific is added when no table name is set.
				if (this.tableName != null) {
					String key = getKeyForJDBCMetastore();
					HashMap<String, String> tableMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName,
							messages);
					ParameterMetadata maximumConcurrency = new ParameterMetadata();
					maximumConcurrency.setDefaultValue("");
					maximumConcurrency.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-129"));
					maximumConcurrency.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-130"));
					maximumConcurrency
							.setDtlKeyword("MAXPARALLELSTREAMS");
					maximumConcurrency.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_NUMBER);
					maximumConcurrency.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
					maximumConcurrency.setRequired(false);
					parameterMetadata.add(maximumConcurrency);

					ParameterMetadata s3Connection = new ParameterMetadata();
					s3Connection.setDefaultValue("");
					s3Connection.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-184"));
					s3Connection.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-185"));
					s3Connection.setDtlKeyword("WORKDIRECTORYCONNECTION");
					s3Connection.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					s3Connection.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
					s3Connection.setRequired(false);
					parameterMetadata.add(s3Connection);

					ParameterMetadata workCodec = new ParameterMetadata();
					workCodec.setDefaultValue("uncompressed");
					workCodec.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
					workCodec.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
					workCodec.setDtlKeyword("WORKTABLECODEC");
					workCodec.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_ENUM);
					List<ParameterMetadata.EnumDescription> choiceList1 = new ArrayList<ParameterMetadata.EnumDescription>();
					ParameterMetadata.EnumDescription codecChoice0 = new ParameterMetadata.EnumDescription();
					codecChoice0.setDtlKeyword("uncompressed");
					codecChoice0.setDisplayName("uncompressed");
					choiceList1.add(codecChoice0);
					ParameterMetadata.EnumDescription codecChoice3 = new ParameterMetadata.EnumDescription();
					codecChoice3.setDtlKeyword("gzip");
					codecChoice3.setDisplayName("gzip");
					choiceList1.add(codecChoice3);
					workCodec.setEnumDescriptions(choiceList1);
					workCodec.setRequired(false);
					parameterMetadata.add(workCodec);

					ParameterMetadata workTableLocation = new ParameterMetadata();
					workTableLocation.setDefaultValue("");
					workTableLocation.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-142"));
					workTableLocation.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-143"));
					workTableLocation.setDtlKeyword("WORKTABLEDIRECTORY");
					workTableLocation.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					workTableLocation.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
					workTableLocation.setRequired(false);
					parameterMetadata.add(workTableLocation);

					ParameterMetadata workSchema = new ParameterMetadata();
					workSchema.setDefaultValue("");
					workSchema.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
					workSchema.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-145"));
					workSchema.setDtlKeyword("WORKTABLESCHEMA");
					workSchema.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					workSchema.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
					workSchema.setRequired(false);
					parameterMetadata.add(workSchema);
					
					
					// The user-facing parameters above are added first, then the same keywords are
					// read from the ini file under their _DMX_INTERNAL_ names.
					getParametersFromIniFile(
							"_DMX_INTERNAL_MAXPARALLELSTREAMS",
							"MAXPARALLELSTREAMS", parameterMetadata);
					
					getParametersFromIniFile(
							"_DMX_INTERNAL_WORKTABLEDIRECTORY",
							"WORKTABLEDIRECTORY", parameterMetadata);
					getParametersFromIniFile(
							"_DMX_INTERNAL_WORKTABLESCHEMA",
							"WORKTABLESCHEMA", parameterMetadata);
					getParametersFromIniFile(
							"_DMX_INTERNAL_WORKTABLECODEC",
							"WORKTABLECODEC", parameterMetadata);
					getParametersFromIniFile(
							"_DMX_INTERNAL_GSSERVICEKEYPATH",
							"GSSERVICEKEYPATH", parameterMetadata);
					getParametersFromIniFile(
							"_DMX_INTERNAL_ABORTIFREJECTEDRECORD",
							"ABORTIFREJECTEDRECORD", parameterMetadata);
					if (tableMetadata != null) {

						/* Add the parameters needed by BigQuery */

						ParameterMetadata databaseProductName = new ParameterMetadata();
						// The metastore property keys include a trailing colon.
						databaseProductName.setDefaultValue(tableMetadata.get("DatabaseProductName:"));
						databaseProductName.setShortName("DATABASE_PRODUCT_NAME");
						databaseProductName.setDescription("DATABASE_PRODUCT_NAME");
						databaseProductName.setDtlKeyword("_DMX_TARGET_HIVE_DATABASE_PRODUCT_NAME");
						databaseProductName.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
						databaseProductName.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
						databaseProductName.setRequired(false);
						parameterMetadata.add(databaseProductName);

						// Its keyword is the property that initializeIO reads to choose between
						// the staging-table path and streaming, and the metastore value becomes
						// its default.
						ParameterMetadata stagingTableName = new ParameterMetadata();
						stagingTableName.setDefaultValue(tableMetadata.get("TargetStagingTable:"));
						stagingTableName.setShortName("TARGET_STAGING_TABLE_NAME");
						stagingTableName.setDescription("TARGET_STAGING_TABLE_NAME");
						stagingTableName.setDtlKeyword("_DMX_TARGET_HIVE_STAGING_TABLE_NAME");
						stagingTableName.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
						stagingTableName.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
						stagingTableName.setRequired(false);
						parameterMetadata.add(stagingTableName);

					}
				}
				code = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
			} catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
				code = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}
		}
		return code;
	}
	
	
	protected void createBigQueryFields(List<String> fieldNames)	throws Exception {
		
		/* Tracks the list of fields referred in the query*/
		this.referredBigQueryFieldInfos = new ArrayList<DMXBigQueryField>();

		// The entries follow the order of fieldNames, not the table column order, and each one
		// keeps the column index it was found at.
		for (int i = 0; i < fieldNames.size(); i++) {
			int columnIndex = getCurrentFieldIndex(fieldNames.get(i));
			FieldProperties referredField = this.currentFieldPropertyList.get(columnIndex);
			String nativeTypeName = referredField.getNativeTypeName();
			DMXBigQueryField bqFieldInfo = new DMXBigQueryField(nativeTypeName, referredField.getSize(), columnIndex,
					fieldNames.get(i));
			this.referredBigQueryFieldInfos.add(bqFieldInfo);
		}

	}
	
	
	/**
	 * Start native BigQuery Streaming writer and the thread responsible for writing
	 * to BigQuery
	 * 
	 * @param fieldNames
	 *            The property names received from DMX based on ACL
	 * @param parameters
	 *            The properties such as the Google service key path
	 * @param messages
	 *            Warning/error messages is reported back
	 * @throws Exception
	 *             Exception during startup is reported back
	 */
	protected void startNativeBigQueryStreamingWriter(List<String> fieldNames, Properties parameters,
			List<ConnectorMessage> messages) throws Exception {
		String key = getKeyForJDBCMetastore();
		this.currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, schemaName,
				messages);
		// Must follow getColumnList, because createBigQueryFields looks field names up in
		// currentFieldPropertyList.
		createBigQueryFields(fieldNames);
		jdbcHiveMetaStore.getTableProperty(key,
				schemaName, messages);
		java.sql.Connection sqlConnection = jdbcConnection.getSQLConnection(messages);
		nativeBigQueryStreamWriter = new JdbcBigQueryStreamingWriter();
		itemsFactory = new RecyclingItemsFactory<JdbcBigQueryRecord>();
		bufferManager = new DynamicBufferManager<JdbcBigQueryRecord>(1000, 20000);
		// The JDBC connection's catalog is used as the BigQuery project, together with the schema
		// as the dataset and the unqualified table name.
		nativeBigQueryStreamWriter.initializeForWrite(
				getBigQueryClient(parameters.getProperty("_DMX_INTERNAL_GSSERVICEKEYPATH")),
				TableId.of(sqlConnection.getCatalog(), schemaName, unqualifiedTableName),
				this.referredBigQueryFieldInfos, currentFieldPropertyList, null, null, null, null,
				itemsFactory, bufferManager);
		nativeBigQueryStreamWriter.start();
		// The hook keeps its own reference to the writer. Setting the field to null in close()
		// therefore does not remove it; it still calls close() and then abort() when the JVM shuts
		// down.
		Runtime.getRuntime().addShutdownHook(new JdbcBigQueryStreamingWriterHookHandler(nativeBigQueryStreamWriter));

	}

	@Override
	public int writeRecord(Record record, List<ConnectorMessage> messages) {
		// Records are written through writeRecords instead
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates a staging table.
	 * 
	 * @param createTableQuery
	 *            is the query creating the staging table
	 * @param stagingTableName
	 *            is the name of the staging table
	 * @param messages
	 *            is used for reporting errors and warnings
	 * @return returns SUCCESS or FAILURE depending on the result
	 */
	private int createStagingTable(String createTableQuery, String stagingTableName,
			List<ConnectorMessage> messages) {
		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			executeSQLQuery(createTableQuery, messages);
		} catch (Exception sqlException) {
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-126", stagingTableName, sqlException.getLocalizedMessage(),
					messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	private int loadDataUsingInsertSelectQuery(String insertTableQuery, List<ConnectorMessage> messages) {
		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		try {
			addPropertyInfoMessageIfNeeded("SSJDBC-189", this.stagingTableName, this.tableName, messages);
			executeSQLQuery(insertTableQuery, messages);
			addPropertyInfoMessageIfNeeded("SSJDBC-190", this.stagingTableName, this.tableName, messages);
		} catch (Exception sqlException) {
			// Reset so that updateErrorCount counts every staged row as rejected after a failed
			// insert.
			this.rowsAffected = 0;
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-127", this.tableName, sqlException.getLocalizedMessage(),
					messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	private int loadDataUsingMergeQuery(String upsertTableQuery, List<ConnectorMessage> messages) {
		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		try {
			addPropertyInfoMessageIfNeeded("SSJDBC-191", this.stagingTableName, this.tableName, messages);
			executeSQLQuery(upsertTableQuery, messages);
			addPropertyInfoMessageIfNeeded("SSJDBC-192", this.stagingTableName, this.tableName, messages);
		} catch (Exception sqlException) {
			this.rowsAffected = 0;
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-169", this.tableName, sqlException.getLocalizedMessage(),
					messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	private int applyCDCDataQuery(String applyCDCDataQuery, List<ConnectorMessage> messages) {
		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			addPropertyInfoMessageIfNeeded("SSJDBC-193", this.stagingTableName, this.tableName, messages);
			executeSQLQuery(applyCDCDataQuery, messages);
			addPropertyInfoMessageIfNeeded("SSJDBC-194", this.stagingTableName, this.tableName, messages);
		} catch (Exception sqlException) {
			this.rowsAffected = 0;
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-170", this.tableName, sqlException.getLocalizedMessage(),
					messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	protected void dropStagingTable(List<ConnectorMessage> messages) {
		try {
			// Non-null means the staging table still has to be dropped. It is cleared only after a
			// drop succeeds, so a failed drop is tried again when close() runs.
			if (this.dropTableQuery != null) {
				executeSQLQuery(this.dropTableQuery, messages);
				this.dropTableQuery = null;
			}
		} catch (Exception sqlException) {
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			// A failed drop is reported as a warning and does not change the status of the caller.
			JdbcUtility.addPropertyWarningMessage("SSJDBC-128", getTableNameOrAlias(),
					sqlException.getLocalizedMessage(), messages);
		}
	}

	/**
	 * Releases database resources.
	 * 
	 * @param messages
	 *            is used for reporting errors and warnings
	 * @return returns SUCCESS or FAILURE depending on the result of the method call
	 */
	@Override
	public int close(List<ConnectorMessage> messages) {
		dropStagingTable(messages);
		return super.close(messages);
	}

	/**
	 * Executes SQL statement using Statement object.
	 * 
	 * @param sqlQuery
	 *            is the SQL Query to be executed
	 * @param messages
	 *            is used for reporting errors and warnings
	 * @throws SQLException
	 *             throws on sql execution errors
	 */
	@Override
	protected void executeSQLQuery(String sqlQuery, List<ConnectorMessage> messages) throws SQLException {
		// A null or empty query throws SQLException, so every caller counts it as a failure. A
		// missing connection throws a RuntimeException with SSJDBC-102 instead.
		if (sqlQuery != null && !sqlQuery.isEmpty()) {
			logger.debug("executeSQLQuery=" + sqlQuery);
			java.sql.Connection sqlConnection = jdbcConnection.getSQLConnection(messages);
			if (sqlConnection != null) {
				Statement statement = sqlConnection.createStatement();
				parseMultipleStatementsAndExecute(sqlQuery, statement);
				statement.close();
			} else {
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-102"));
			}
		} else {
			throw new SQLException("Failure");
		}
	}

	/**
	 * This internal method executes a compound statement consists multiple
	 * statements joined by a semicolon
	 * 
	 * @param sqlQuery
	 *            is the SQL Query to be executed
	 * @param sqlStatement
	 *            is the statement used to execute the queries
	 * @throws SQLException
	 *             throws on sql execution errors
	 */

	public void parseMultipleStatementsAndExecute(String sqlQuery, Statement sqlStatement) throws SQLException {
		if (sqlQuery != null) {
			/*
			 * Split the compound statement on semicolons and execute each part. INSERT and
			 * MERGE statements record the number of affected rows.
			 */

			String[] statements = sqlQuery.trim().split(";");
			for (int i = 0; i < statements.length; i++) {
				String query = statements[i].trim();
				logger.debug("queryToExecute=" + query);
				// The prefix test is case-sensitive, so a lowercase "insert" or "merge" runs
				// through execute() and leaves rowsAffected unchanged. rowsAffected holds only the
				// count of the last INSERT or MERGE run, not a sum: 40 and then 60 leaves 60.
				if (!query.startsWith("INSERT") && !query.startsWith("MERGE")) {
					sqlStatement.execute(query);
				} else {
					this.rowsAffected = sqlStatement.executeUpdate(query);
				}
			}
		}
	}

	/**
	 * 
	 * Additional {@inheritDoc}
	 */
	public int additionalInitializeIO(List<FieldProperties> layout, Map<String, String> parameters,
			List<ConnectorMessage> messages) {
		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
	}

	/**
	 * Write Records to the native BigQuery streaming writer
	 * 
	 * @param writableRecordList
	 *            The list of records
	 * @param rejectRecordInfo
	 *            collects the messages of rejected records by record number
	 * @param startRecordNumber
	 *            the number preceding the first record of the list
	 * @param messages
	 *            Warning/error messages is reported back
	 * @return write status
	 */
	public int writeRecords(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
			long startRecordNumber, List<ConnectorMessage> messages) {
		int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		if (nativeBigQueryStreamWriter != null) {

			long recordNumberBeingProcessed = startRecordNumber;
			// The writer thread's error is checked once per batch, before any record is queued,
			// and is raised as an exception rather than returned as a status.
			String errorMessageFromWriterThread = nativeBigQueryStreamWriter.getLastErrorMessage();
			if (errorMessageFromWriterThread != null) {
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-179", errorMessageFromWriterThread));
			}
			for (Record individualRecord : writableRecordList) {
				errorMessagesDuringWrite.clear();
				// startRecordNumber precedes the first record, so with a start of 100, three
				// records are numbered 101, 102 and 103.
				recordNumberBeingProcessed = recordNumberBeingProcessed + 1;
				writeStatus = fillWriteQueue(individualRecord, errorMessagesDuringWrite);
				writeStatus = handleRejectedRecords(writeStatus, rejectRecordInfo, recordNumberBeingProcessed,
						messages);
			}
		} else {
			// Reached when initializeIO took the staging-table path or close() has already cleared
			// the writer. With assertions disabled this returns SUCCESS without queuing anything.
			assert (false) : "Unreacheable code";

		}
		return writeStatus;
	}

	/**
	 * Converts a record and puts it into the write queue.
	 * 
	 * @param individualRecord
	 * @param messages
	 * @return write status
	 */
	private int fillWriteQueue(Record individualRecord, List<ConnectorMessage> messages) {
		int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			JdbcBigQueryRecord bqRecord = itemsFactory.getNewItem(JdbcBigQueryRecord.class);
			writeStatus = nativeBigQueryStreamWriter.convertDMXRecord2BQRecord(individualRecord, bqRecord, messages);
			// Only records that converted successfully are queued; a failed conversion leaves its
			// messages in the list for handleRejectedRecords.
			if (DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode() == writeStatus) {
				/* Wait until buffers are available to consume */
				while (true) {
					if (this.bufferManager.offer(bqRecord, 30, TimeUnit.SECONDS)) {
						break;
					}
				}
			}
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
			writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return writeStatus;
	}

	/**
	 * Detect the errors occur while writing and handle rejected records
	 * @param writeStatus
	 * @param rejectRecordInfo
	 * @param recordNumberBeingProcessed
	 * @param messages
	 * @return write status
	 */
	protected int handleRejectedRecords(int writeStatus, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
			long recordNumberBeingProcessed, List<ConnectorMessage> messages) {
		if (DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode() == writeStatus) {
			// Copied because errorMessagesDuringWrite is cleared and refilled for the next record;
			// storing the shared list itself would leave every reject entry holding only the last
			// record's messages. A rejected record does not fail the batch: it is recorded here
			// and the status goes back to SUCCESS.
			rejectRecordInfo.put(recordNumberBeingProcessed, new ArrayList<ConnectorMessage>(errorMessagesDuringWrite));
			writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		} else {
			recordsWrittenSuccessfully++;
			// A record that was written still passes on any warnings raised during conversion.
			messages.addAll(errorMessagesDuringWrite);
		}
		return writeStatus;
	}

	/**
	 * Closes staging table , stops native BigQuery streaming thread
	 * 
	 * @param isSuccessful
	 *            indicates the status of the streaming record write so far
	 * @param additionalRejectedRecords
	 *            is an outer parameter returning the number of rejected records
	 *            while BigQuery writer reports the final status of the writes
	 * @return returns SUCCESS or FAILURE depending on the result of the method call
	 */
	public int close(boolean isSuccessful, AtomicLong additionalRejectedRecords, List<ConnectorMessage> messages) {
		if (nativeBigQueryStreamWriter != null) {
			try {
				// Order matters. close() ends the input, join() waits until the writer thread has
				// drained the queue, and only then are the thread's last error, the commit and the
				// rejected count read.
				nativeBigQueryStreamWriter.close();
				nativeBigQueryStreamWriter.join();
				String errorMessageFromWriterThread = nativeBigQueryStreamWriter.getLastErrorMessage();
				if (errorMessageFromWriterThread != null) {
					isSuccessful = false;
					JdbcUtility.addPropertyErrorMessage("SSJDBC-179", errorMessageFromWriterThread,
							messages);
				}
				// Runs even when the writer thread reported an error. isAborted() is checked
				// afterwards, so an abort during commit also marks the close as failed.
				nativeBigQueryStreamWriter.commit(messages);
				if(nativeBigQueryStreamWriter.isAborted()){
					isSuccessful = false;
				}
				additionalRejectedRecords.set(nativeBigQueryStreamWriter.getRejectedRecordsCount(messages));
			} catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addErrorMessage(e.toString(), messages);
				isSuccessful = false;
			} finally {
				// Cleared even on failure, so a second close skips this block and reports
				// errorCount instead.
				nativeBigQueryStreamWriter = null;
			}
		} else {
			// Staging-table path: the extra rejected rows are those computed by updateErrorCount.
			additionalRejectedRecords.set(this.errorCount);
		}
		int statusCode = close(messages);
		// The staging table is dropped and the base channel closed in either case; a streaming
		// failure only overrides the returned status.
		if (isSuccessful == false) {
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	/**
	 * Error count is set here
	 * 
	 * @param rowsInserted is the records inserted by the connector
	 */
	private void updateErrorCount(long rowsInserted) {
		// Rows that reached the staging table but not the target count as rejected. For example,
		// 1000 inserted and 990 affected gives 10. A negative result, such as 1000 inserted and
		// 1005 affected, is replaced by rowsInserted.
		this.errorCount = rowsInserted - this.rowsAffected;
		if (this.errorCount < 0) {
			// Wrong error count obtained from JDBC driver. Fallback to rowsInserted number
			this.errorCount = rowsInserted;

		}
	}


	public int writeRecordsWait(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
			Map<String, Exception> exceptionList, ConcurrentMap<String, Boolean> returnCodes, long startRecordNumber,
			List<ConnectorMessage> messages) {
		throw new UnsupportedOperationException();
	}

	public int writeRecordsWait(List<Record> writableRecordList,
			ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, List<ConnectorMessage> messages) {
		throw new UnsupportedOperationException();

	}

	public int beginDataProcessingForTable(String tableName, List<ConnectorMessage> messages) {
		throw new UnsupportedOperationException();

	}

	public int endDataProcessingForTable(String tableName,
			ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, List<ConnectorMessage> messages) {
		throw new UnsupportedOperationException();
	}

	public void registerEvent(ConnectorEvent e) {
		throw new UnsupportedOperationException();

	}

	public void unregisterEvent(ConnectorEvent e) {
		throw new UnsupportedOperationException();

	}
	
	private BigQuery getBigQueryClient(String sericeKeyPath) throws Exception{
		// With no key path the default BigQuery service and its default credentials are used;
		// otherwise the service account key file is read.
		if(sericeKeyPath == null || sericeKeyPath.isEmpty()) {
			return BigQueryOptions.getDefaultInstance().getService();
		}else {
			return BigQueryOptions.newBuilder().setCredentials(ServiceAccountCredentials
					.fromStream(new FileInputStream(sericeKeyPath))).build().getService();
		}
	}

	public void updateIOProperties(Properties ioProperties) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Shutdown hook that closes and then aborts the streaming writer. Any exception is ignored,
	 * because nothing can be reported during JVM shutdown.
	 */
	static class JdbcBigQueryStreamingWriterHookHandler extends Thread {

		private JdbcBigQueryStreamingWriter nativeBigQueryStreamWriter;

		public JdbcBigQueryStreamingWriterHookHandler(
				JdbcBigQueryStreamingWriter nativeBigQueryStreamWriter) {

			this.nativeBigQueryStreamWriter = nativeBigQueryStreamWriter;
		}

		/*
		 * Close the BigQuery Streaming writer thread / freeup resources linked to this
		 * writer
		 */
		@Override
		public void run() {
			try {
				if(this.nativeBigQueryStreamWriter != null) {
					this.nativeBigQueryStreamWriter.close();
					this.nativeBigQueryStreamWriter.abort();
				}
			} catch (Exception e) {

			}
		}
	}


}
