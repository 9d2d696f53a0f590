/*
 * Writes records into an Impala table, choosing a writer at initialization from the invocation
 * mode and from whether the helper reports primary-key columns in the target's column list. With
 * primary keys in edge-node or cluster modes, records are converted on the caller's thread and
 * handed through a bounded buffer to a separate Kudu writer thread; without them, the inherited
 * native HCat writer is used. In the remaining mode, the writers send each record to standard
 * output. writeRecords and close pick their branch by which writer field is non-null. So
 * initializeIO must run first, and close must follow the last write so the writer thread can
 * drain, join and report row errors.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.kudu.DMXKuduField;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.MemorySegment;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.factory.DbmsUtility;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcImpalaOutputChannelImpl extends JdbcHiveMetaStoreOutputChannelImpl {
	private static final Logger logger = LogManager.getLogger(JdbcImpalaOutputChannelImpl.class);

	/**
	 * Property key whose value, when present on an edge-node run, becomes computeTableQuery.
	 */
	private final String computeTableQueryParameter = "_DMX_TARGET_HIVE_ANALYZE_TABLE_QUERY";
	/**
	 * Keyword under which getParameters publishes the table's "kudu.table_name:" property.
	 */
	private static final String kuduTableNameParameter = "_DMX_KUDU_TABLE_NAME";
	/**
	 * Keyword under which getParameters publishes the table's "kudu.master_addresses:" property.
	 */
	private static final String kuduMasterAddressParameter = "_DMX_KUDU_MASTER_ADDRESS";

	/**
	 * Set in initializeIO on edge-node runs, executed once by computeStatistics and cleared only
	 * after it succeeds.
	 */
	private String computeTableQuery = null;
	/**
	 * Set only in close, for the native HCat path when DMX_IMPALA_TARGET_SKIP_STAGING_EDGENODE is
	 * 1 outside a Hadoop invocation; executed after the parent's close.
	 */
	private String refreshTableQuery = null;

	/**
	 * Built by createKuduFields with one entry per requested field name, in the same order, and
	 * shared with whichever Kudu writer is created.
	 */
	private ArrayList<DMXKuduField> referredKuduFieldInfos;

	/**
	 * Created only in the standard-output mode for tables without primary-key columns;
	 * writeRecords uses it when non-null and otherwise falls back to kuduIOWriter.
	 */
	protected JdbcHiveHCatIOWriter hCatIOWriter = null;
	private JdbcImpalaKuduIOWriter kuduIOWriter = null;
	/**
	 * Supplies the record objects that fillWriteQueue fills; it is created in
	 * startNativeKuduWriter together with bufferManager and given to the writer thread.
	 */
	private RecyclingItemsFactory<JdbcKuduRecordImpl> itemsFactory;
	/**
	 * Queue between this thread, which offers converted records, and the Kudu writer thread, which
	 * takes them; bounded by the inherited start and maximum capacities.
	 */
	private DynamicBufferManager<JdbcKuduRecordImpl> bufferManager;
	/**
	 * Non-null only after startNativeKuduWriter; writeRecords and close test it to select the Kudu
	 * branch.
	 */
	protected JdbcImpalaKuduNativeIOWriter nativeKuduIOWriter = null;

	JdbcImpalaOutputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection,
			Properties connectionParameters, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery, String objectIdentifierAlias,
			List<ConnectorMessage> messages) throws Exception {
		super(jdbcHiveMetaStore, jdbcConnection, connectionParameters, sqlQuery, typeOfQuery, objectIdentifierAlias,
				messages);
	}

	/**
	 * Returns a status code; any exception inside the try becomes a failure status plus an error
	 * message rather than propagating.
	 */
	@Override
	public int initializeIO(List<String> fieldNames, List<String> matchedColumnNames,
			List<String> notmatchedColumnNames, List<String> matchConditionColumnNames, Properties parameters,
			List<ConnectorMessage> messages) {
		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		// Seeds the success counter from a prior row count; this parse runs before the try, so a
		// non-numeric value escapes as NumberFormatException.
		if (parameters.containsKey("_DMX_TARGET_ROWS_INSERTED")) {
			recordsWrittenSuccessfully = Long.valueOf(parameters.getProperty("_DMX_TARGET_ROWS_INSERTED"));
		}

		try {
			// Three modes: edge node, cluster or parallel-ingest runs, and everything else, which
			// writes through the standard-output writers.
			if (JdbcHiveMetaStore.isEdgeNodeInvocation()) {
				if (parameters.containsKey("_DMX_TARGET_HIVE_STAGING_TABLE_NAME")) {
					// switch to Staging Mode
					statusCode = super.initializeIO(fieldNames, matchedColumnNames, notmatchedColumnNames,
							matchConditionColumnNames, parameters, messages);
				} else {
					// Truncation comes before the column lookup and writer start, so no records
					// are queued ahead of it.
					truncateTableIfNeeded(parameters, messages);
					// currentFieldPropertyList must be loaded here because createKuduFields
					// indexes into it by field position.
					String key = getKeyForJDBCMetastore();
					currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, schemaName, messages);
					if (JdbcHiveMetaStoreIOChannelHelper.hasPrimaryKeyColumns(currentFieldPropertyList)) {
						startNativeKuduWriter(fieldNames, matchedColumnNames, notmatchedColumnNames, parameters, messages);
					} else {
						startNativeHCatWriter(fieldNames, messages);
					}
				}
				// In the non-staging branch the status is still success unless an exception jumped
				// to the catch, which skips statistics entirely.
				if (statusCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
					if (parameters.containsKey(computeTableQueryParameter)) {
						this.computeTableQuery = parameters.getProperty(computeTableQueryParameter);
					}
					// A failing statistics query only adds a warning; it never changes statusCode.
					computeStatistics(messages);
				}
			} else if (JdbcHiveMetaStore.isRunningSNEOnCluster() || JdbcHiveMetaStore.isHadoopClusterWrite()
					|| JdbcHiveMetaStore.isDBParallelIngestInvocation()) {

				String key = getKeyForJDBCMetastore();
				currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, schemaName, messages);

				if (JdbcHiveMetaStoreIOChannelHelper.hasPrimaryKeyColumns(currentFieldPropertyList)) {
					startNativeKuduWriter(fieldNames, matchedColumnNames, notmatchedColumnNames, parameters, messages);
				} else {
					startNativeHCatWriter(fieldNames, messages);
				}

			} else {
				String key = getKeyForJDBCMetastore();
				currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, schemaName, messages);

				// A missing property gives Integer.valueOf(null), which throws
				// NumberFormatException and ends as a failure status via the catch.
				String maxRecordLengthString = parameters.getProperty("_DMX_MAX_RECORD_LENGTH");
				int maxRecordLength = Integer.valueOf(maxRecordLengthString);

				if (JdbcHiveMetaStoreIOChannelHelper.hasPrimaryKeyColumns(currentFieldPropertyList)) {
					createKuduFields(fieldNames, parameters);
					kuduIOWriter = new JdbcImpalaKuduIOWriter(maxRecordLength, fieldNames, this.referredKuduFieldInfos);
				} else {
					createHCatFields(fieldNames);
					// Table properties are keyed with a trailing colon, for example "fileFormat:",
					// which supplies the HCat writer's file format.
					HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName,
							messages);
					hCatIOWriter = new JdbcHiveHCatIOWriter(databaseNameInUrl, hiveMetadata.get("fileFormat:"),
							maxRecordLength, fieldNames, referredHCatFieldInfos);
				}
			}
		} catch (Exception e) {
			// Unlike the other handlers in this class, the stack trace is printed on every
			// failure.
			e.printStackTrace();
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	/**
	 * Precondition: currentFieldPropertyList is already loaded, since createKuduFields reads it.
	 * The factory and buffer are created before initializeForWrite because the writer receives
	 * both, and the thread is started only after that setup.
	 */
	private void startNativeKuduWriter(List<String> fieldNames, List<String> matchedColumnNames,
			List<String> notmatchedColumnNames, Properties parameters, List<ConnectorMessage> messages)
			throws Exception {
		createKuduFields(fieldNames, parameters);
		String key = getKeyForJDBCMetastore();
		// The Kudu table name and master addresses for the writer come from these properties; a
		// missing key passes null.
		HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, messages);

		nativeKuduIOWriter = new JdbcImpalaKuduNativeIOWriter();
		itemsFactory = new RecyclingItemsFactory();
		bufferManager = new DynamicBufferManager(BUFFER_MANAGER_START_CAPACITY, BUFFER_MANAGER_MAX_CAPACITY);
		nativeKuduIOWriter.initializeForWrite(hiveMetadata.get("kudu.table_name:"),
				hiveMetadata.get("kudu.master_addresses:"), this.referredKuduFieldInfos, currentFieldPropertyList,
				matchedColumnNames, notmatchedColumnNames,
				parameters.getProperty("_DMX_TARGET_CDC_OPERATION_COLUMN_NAME"),
				parameters.getProperty("_DMX_TARGET_CDC_SEQUENCE_COLUMN_NAME"), itemsFactory, bufferManager);

		// Execute Write thread
		nativeKuduIOWriter.start();

		// register hook to clean up
		Runtime.getRuntime().addShutdownHook(new ImpalaKuduNativeWriteHookHandler(nativeKuduIOWriter));
	}

	/**
	 * When parameterMetadata is non-null, the result is success unless this method throws,
	 * whatever code super returned; with a null list, super's code is returned unchanged.
	 */
	@Override
	public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages) {
		int code = super.getParameters(parameterMetadata, messages);
		if (parameterMetadata != null) {
			try {

				// Nothing is appended when no table name is set, although the status is still
				// reset to success.
				if (tableName != null) {
					String key = getKeyForJDBCMetastore();
					HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, messages);
					// add parameter for query to compute statistics for this table

					ParameterMetadata tableAnalysis = new ParameterMetadata();
					tableAnalysis.setDefaultValue("");
					tableAnalysis.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-173"));
					tableAnalysis.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-174"));
					tableAnalysis.setDtlKeyword("COMPUTETABLESTATISTICS");
					tableAnalysis.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_BOOL);
					tableAnalysis.setEnumDescriptions(new ArrayList<>());
					tableAnalysis.setRequired(false);
					parameterMetadata.add(tableAnalysis);

					ParameterMetadata maximumConcurrency = new ParameterMetadata();
					maximumConcurrency.setDefaultValue("");
					maximumConcurrency.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-129"));
					maximumConcurrency.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-130"));
					maximumConcurrency.setDtlKeyword("MAXPARALLELSTREAMS");
					maximumConcurrency.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_NUMBER);
					maximumConcurrency.setEnumDescriptions(new ArrayList<>());
					maximumConcurrency.setRequired(false);
					parameterMetadata.add(maximumConcurrency);

					ParameterMetadata workCodec = new ParameterMetadata();
					// The default matches codecChoice0, the first of the seven codec choices
					// listed below.
					workCodec.setDefaultValue("uncompressed");
					workCodec.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
					workCodec.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
					workCodec.setDtlKeyword("WORKTABLECODEC");
					workCodec.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_ENUM);

					List<ParameterMetadata.EnumDescription> choiceList1 = new ArrayList<>();
					ParameterMetadata.EnumDescription codecChoice0 = new ParameterMetadata.EnumDescription();
					codecChoice0.setDtlKeyword("uncompressed");
					codecChoice0.setDisplayName("uncompressed");
					choiceList1.add(codecChoice0);
					ParameterMetadata.EnumDescription codecChoice1 = new ParameterMetadata.EnumDescription();
					codecChoice1.setDtlKeyword("bzip2");
					codecChoice1.setDisplayName("bzip2");
					choiceList1.add(codecChoice1);
					ParameterMetadata.EnumDescription codecChoice2 = new ParameterMetadata.EnumDescription();
					codecChoice2.setDtlKeyword("deflate");
					codecChoice2.setDisplayName("deflate");
					choiceList1.add(codecChoice2);
					ParameterMetadata.EnumDescription codecChoice3 = new ParameterMetadata.EnumDescription();
					codecChoice3.setDtlKeyword("gzip");
					codecChoice3.setDisplayName("gzip");
					choiceList1.add(codecChoice3);
					ParameterMetadata.EnumDescription codecChoice4 = new ParameterMetadata.EnumDescription();
					codecChoice4.setDtlKeyword("lz4");
					codecChoice4.setDisplayName("lz4");
					choiceList1.add(codecChoice4);
					ParameterMetadata.EnumDescription codecChoice5 = new ParameterMetadata.EnumDescription();
					codecChoice5.setDtlKeyword("lzo");
					codecChoice5.setDisplayName("lzo");
					choiceList1.add(codecChoice5);
					ParameterMetadata.EnumDescription codecChoice6 = new ParameterMetadata.EnumDescription();
					codecChoice6.setDtlKeyword("snappy");
					codecChoice6.setDisplayName("snappy");
					choiceList1.add(codecChoice6);

					workCodec.setEnumDescriptions(choiceList1);
					workCodec.setRequired(false);
					parameterMetadata.add(workCodec);

					ParameterMetadata workTableLocation = new ParameterMetadata();
					workTableLocation.setDefaultValue("");
					workTableLocation.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-142"));
					workTableLocation.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-143"));
					workTableLocation.setDtlKeyword("WORKTABLEDIRECTORY");
					workTableLocation.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					workTableLocation.setEnumDescriptions(new ArrayList<>());
					workTableLocation.setRequired(false);
					parameterMetadata.add(workTableLocation);

					ParameterMetadata workSchema = new ParameterMetadata();
					workSchema.setDefaultValue("");
					workSchema.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
					workSchema.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-145"));
					workSchema.setDtlKeyword("WORKTABLESCHEMA");
					workSchema.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					workSchema.setEnumDescriptions(new ArrayList<>());
					workSchema.setRequired(false);
					parameterMetadata.add(workSchema);

					// Each call pairs an internal parameter name with its keyword; what gets added
					// is decided by the inherited helper.
					getParametersFromIniFile("_DMX_INTERNAL_MAXWORKFILESIZE", "MAXWORKFILESIZE", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_MAXPARALLELSTREAMS", "MAXPARALLELSTREAMS",
							parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEDIRECTORY", "WORKTABLEDIRECTORY",
							parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLESCHEMA", "WORKTABLESCHEMA", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEENCRYPTION", "WORKTABLEENCRYPTION",
							parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLECODEC", "WORKTABLECODEC", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEYID", "AWSACCESSKEYID", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEY", "AWSACCESSKEY", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AWSTOKEN", "AWSTOKEN", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_IAMROLE", "IAMROLE", parameterMetadata);

					getParametersFromIniFile("_DMX_INTERNAL_GSSERVICEKEYPATH", "GSSERVICEKEYPATH", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AWSSAMLIDPPLUGIN", "AWSSAMLIDPPLUGIN", parameterMetadata);

					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTID", "AZURECLIENTID", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURETENANTID", "AZURETENANTID", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET", "AZURECLIENTSECRET", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET_REPO", "AZURECLIENTSECRET_REPO",
							parameterMetadata);

					// Internal parameters whose defaults are copied from the table properties.
					// Location, staging table, versions, product name and file format are added
					// even when their value is null, while the Kudu and empty-table entries are
					// added only when present.
					if (hiveMetadata != null) {
						ParameterMetadata hiveTableLocation = new ParameterMetadata();
						hiveTableLocation.setDefaultValue(hiveMetadata.get("Location:"));
						hiveTableLocation.setShortName("METADATA_FILE_LOCATION");
						hiveTableLocation.setDescription("METADATA_FILE_LOCATION");
						hiveTableLocation.setDtlKeyword("_DMX_TARGET_HIVE_METADATA_FILE_LOCATION");
						hiveTableLocation.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
						hiveTableLocation.setEnumDescriptions(new ArrayList<>());
						hiveTableLocation.setRequired(false);
						parameterMetadata.add(hiveTableLocation);

						ParameterMetadata stagingTableName = new ParameterMetadata();
						stagingTableName.setDefaultValue(hiveMetadata.get("TargetStagingTable:"));
						stagingTableName.setShortName("TARGET_STAGING_TABLE_NAME");
						stagingTableName.setDescription("TARGET_STAGING_TABLE_NAME");
						stagingTableName.setDtlKeyword("_DMX_TARGET_HIVE_STAGING_TABLE_NAME");
						stagingTableName.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
						stagingTableName.setEnumDescriptions(new ArrayList<>());
						stagingTableName.setRequired(false);
						parameterMetadata.add(stagingTableName);

						ParameterMetadata majorVersion = new ParameterMetadata();
						majorVersion.setDefaultValue(hiveMetadata.get("MajorVersion:"));
						majorVersion.setShortName("SERVER_MAJOR_VERSION");
						majorVersion.setDescription("SERVER_MAJOR_VERSION");
						majorVersion.setDtlKeyword("_DMX_TARGET_HIVE_MAJOR_VERSION");
						majorVersion.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
						majorVersion.setEnumDescriptions(new ArrayList<>());
						majorVersion.setRequired(false);
						parameterMetadata.add(majorVersion);

						ParameterMetadata minorVersion = new ParameterMetadata();
						minorVersion.setDefaultValue(hiveMetadata.get("MinorVersion:"));
						minorVersion.setShortName("SERVER_MINOR_VERSION");
						minorVersion.setDescription("SERVER_MINOR_VERSION");
						minorVersion.setDtlKeyword("_DMX_TARGET_HIVE_MINOR_VERSION");
						minorVersion.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
						minorVersion.setEnumDescriptions(new ArrayList<>());
						minorVersion.setRequired(false);
						parameterMetadata.add(minorVersion);

						ParameterMetadata databaseProductName = new ParameterMetadata();
						databaseProductName.setDefaultValue(hiveMetadata.get("DatabaseProductName:"));
						databaseProductName.setShortName("DATABASE_PRODUCT_NAME");
						databaseProductName.setDescription("DATABASE_PRODUCT_NAME");
						databaseProductName.setDtlKeyword("_DMX_TARGET_HIVE_DATABASE_PRODUCT_NAME");
						databaseProductName.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
						databaseProductName.setEnumDescriptions(new ArrayList<>());
						databaseProductName.setRequired(false);
						parameterMetadata.add(databaseProductName);

						// Only tables with a Kudu master address property get this parameter, so
						// its presence distinguishes Kudu-backed targets.
						String parameterValue = hiveMetadata.get("kudu.master_addresses:");
						if (parameterValue != null) {
							ParameterMetadata kuduMasterAddress = new ParameterMetadata();
							kuduMasterAddress.setDefaultValue(parameterValue);
							kuduMasterAddress.setShortName("KUDU_MASTER_ADDRESS");
							kuduMasterAddress.setDescription("KUDU_MASTER_ADDRESS");
							kuduMasterAddress.setDtlKeyword(kuduMasterAddressParameter);
							kuduMasterAddress.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
							kuduMasterAddress.setEnumDescriptions(new ArrayList<>());
							kuduMasterAddress.setRequired(false);
							parameterMetadata.add(kuduMasterAddress);
						}

						parameterValue = hiveMetadata.get("kudu.table_name:");
						if (parameterValue != null) {
							ParameterMetadata kuduTableName = new ParameterMetadata();
							kuduTableName.setDefaultValue(parameterValue);
							kuduTableName.setShortName("KUDU_TABLE_NAME");
							kuduTableName.setDescription("KUDU_TABLE_NAME");
							kuduTableName.setDtlKeyword(kuduTableNameParameter);
							kuduTableName.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
							kuduTableName.setEnumDescriptions(new ArrayList<>());
							kuduTableName.setRequired(false);
							parameterMetadata.add(kuduTableName);
						}
						ParameterMetadata fileFormat = new ParameterMetadata();
						fileFormat.setDefaultValue(hiveMetadata.get("fileFormat:"));
						fileFormat.setShortName("FILE_FORMAT");
						fileFormat.setDescription("FILE_FORMAT");
						fileFormat.setDtlKeyword("_DMX_HIVEMETASTORE_FILEFORMAT");
						fileFormat.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
						fileFormat.setEnumDescriptions(new ArrayList<>());
						fileFormat.setRequired(false);
						parameterMetadata.add(fileFormat);

						// The flag is passed on as the raw property string, without parsing.
						parameterValue = hiveMetadata.get("isTableEmpty:");
						if (parameterValue != null) {
							ParameterMetadata tableEmptyFlag = new ParameterMetadata();
							tableEmptyFlag.setDefaultValue(parameterValue);
							tableEmptyFlag.setShortName("TABLE_EMPTY_FLAG");
							tableEmptyFlag.setDescription("TABLE_EMPTY_FLAG");
							tableEmptyFlag.setDtlKeyword("_DMX_TARGET_HIVE_TABLE_EMPTY");
							tableEmptyFlag.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
							tableEmptyFlag.setEnumDescriptions(new ArrayList<>());
							tableEmptyFlag.setRequired(false);
							parameterMetadata.add(tableEmptyFlag);
						}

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

	/**
	 * Runs the query at most once per successful execution. After a failure the query stays set,
	 * and only a warning is recorded.
	 */
	private void computeStatistics(List<ConnectorMessage> messages) {
		try {
			if (computeTableQuery != null) {
				JdbcUtility.addPropertyInfoMessage("SSJDBC-171", finalTableName, messages);
				executeSQLQuery(computeTableQuery, messages);
				computeTableQuery = null;
			}
		} catch (Exception sqlException) {
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addPropertyWarningMessage("SSJDBC-172", sqlException.getLocalizedMessage(), messages);
		}
	}

	/**
	 * Failures add an error message, but close does not fold them into its returned status.
	 */
	private void refreshTable(List<ConnectorMessage> messages) {
		try {
			if (refreshTableQuery != null) {
				executeSQLQuery(refreshTableQuery, messages);
				refreshTableQuery = null;
			}
		} catch (Exception sqlException) {
			JdbcUtility.printStackTraceIfNeeded(sqlException);
			JdbcUtility.addErrorMessage(sqlException.getLocalizedMessage(), messages);
		}
	}

	@Override
	protected void prepareEnvironmentForExecutingQuery(Statement statement) throws SQLException {
		// apply Impala specific session settings before the query runs
		JdbcHiveMetaStoreIOChannelHelper.retrieveImpalaEnv(statement);
	}


	/**
	 * Maps each requested field name to its column in currentFieldPropertyList and records type
	 * name, size, column index and a primary-key flag. The list is rebuilt from scratch on every
	 * call.
	 */
	private void createKuduFields(List<String> fieldNames, Properties parameters) throws Exception {
		// CDC columns are added before the loop runs, ahead of the name lookups it performs.
		addDMXCDCColumns(parameters);
		referredKuduFieldInfos = new ArrayList<>();
		for (int i = 0; i < fieldNames.size(); i++) {
			int columnIndex = this.getCurrentFieldIndex(fieldNames.get(i));
			FieldProperties referredField = currentFieldPropertyList.get(columnIndex);
			boolean isPrimaryKey = false;
			// Bit 0 of the usage indicator marks a key column: an indicator of 3 gives 3 & 1 = 1,
			// a key; 2 gives 0, not a key.
			if ((referredField.getUsageIndicator() & 1) != 0) {
				isPrimaryKey = true;
			}
			DMXKuduField kuduFieldInfo = new DMXKuduField(referredField.getNativeTypeName(), referredField.getSize(),
					columnIndex, isPrimaryKey);
			referredKuduFieldInfos.add(kuduFieldInfo);
		}
	}

	/**
	 * The branch order matters: the inherited native HCat writer is checked first, then the Kudu
	 * writer thread, then the standard-output writers. The returned status is that of the last
	 * failing record, or success.
	 */
	@Override
	public int writeRecords(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
			long startRecordNumber, List<ConnectorMessage> messages) {
		int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		if (this.nativeHCatIOWriter != null) {
			return super.writeRecords(writableRecordList, rejectRecordInfo, startRecordNumber, messages);
		} else if (this.nativeKuduIOWriter != null) {
			long recordNumberBeingProcessed = startRecordNumber;
			// A writer-thread error is checked once per batch and thrown, not returned as a
			// status, so this batch is not queued.
			String errorMessageFromWriterThread = this.nativeKuduIOWriter.getLastErrorMessage();
			if (errorMessageFromWriterThread != null) {
				throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-179", errorMessageFromWriterThread));
			}
			for (Record individualRecord : writableRecordList) {
				// The list is cleared for each record, so the messages handed on with a reject
				// belong to that record only. A failure of any record is kept in writeStatus.
				errorMessagesDuringWrite.clear();

				// Pre-increment numbers the first record startRecordNumber + 1; with a start of
				// 100 and three records, they are 101, 102 and 103.
				++recordNumberBeingProcessed;
				int recordStatus = fillWriteQueue(individualRecord, errorMessagesDuringWrite);
				recordStatus = handleRejectedRecords(recordStatus, rejectRecordInfo, recordNumberBeingProcessed,
						messages);
				if (recordStatus != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
					writeStatus = recordStatus;
				}
			}
		} else if (JdbcHiveMetaStore.isHadoopInvocation()) {
			long recordNumberBeingProcessed = startRecordNumber;
			for (Record individualRecord : writableRecordList) {
				errorMessagesDuringWrite.clear();

				++recordNumberBeingProcessed;
				int recordStatus;
				// In this mode exactly one of the two standard-output writers was created by
				// initializeIO, so the else branch relies on kuduIOWriter being set.
				if (this.hCatIOWriter != null) {
					recordStatus = this.hCatIOWriter.writeRecordToStdOut(individualRecord, errorMessagesDuringWrite);
				} else {
					recordStatus = this.kuduIOWriter.writeRecordToStdOut(individualRecord, errorMessagesDuringWrite);
				}
				recordStatus = handleRejectedRecords(recordStatus, rejectRecordInfo, recordNumberBeingProcessed,
						messages);
				if (recordStatus != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
					writeStatus = recordStatus;
				}
			}
		} else {
			assert false : "Unreacheable code";
		}
		return writeStatus;
	}

	/**
	 * Converts one record into a recycled Kudu record and queues it for the writer thread. Every
	 * exception, including the one thrown from the wait loop, is caught here and returned as a
	 * failure status with a message.
	 */
	private int fillWriteQueue(Record individualRecord, List<ConnectorMessage> messages) {
		int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			JdbcKuduRecordImpl jdbcKuduRecord = itemsFactory.getNewItem(JdbcKuduRecordImpl.class);
			// CDC dispositions use a separate conversion, which works with the operation and
			// sequence columns configured at startup.
			if (this.nativeKuduIOWriter.isCDCDisposition()) {
				writeStatus = this.nativeKuduIOWriter.convertDMXCDCRecord2KuduRecord(individualRecord, jdbcKuduRecord,
						messages);
			} else {
				writeStatus = this.nativeKuduIOWriter.convertDMXRecord2KuduRecord(individualRecord, jdbcKuduRecord,
						messages);
			}
			// The loop keeps retrying in 30-second waits until the writer thread makes room, and
			// fails once the writer thread has reported an error or stopped. Only
			// records that converted successfully are queued; a record that failed conversion is
			// never offered to the writer thread.
			if (DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode() == writeStatus) {
				// put this jdbcKuduRecord in queue where it may be picked by writer thread
				while (!bufferManager.offer(jdbcKuduRecord, BUFFER_MANAGER_OFFER_TIMEOUT, TimeUnit.SECONDS)) {
					String errorMessageFromWriterThread = this.nativeKuduIOWriter.getLastErrorMessage();
					// String.valueOf yields "null" when the thread stopped without recording an
					// error, so the message is still built.
					if (errorMessageFromWriterThread != null || !this.nativeKuduIOWriter.isAlive()) {
						throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-179", String.valueOf(errorMessageFromWriterThread)));
					}
				}
			}
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.toString(), messages);
			writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return writeStatus;
	}

	/**
	 * For Kudu, the end-of-queue signal must precede join, or join would wait for a thread still
	 * blocked on the buffer. Errors found here force failure, which is passed both to
	 * processRowErrors and to the parent's close.
	 */
	@Override
	public int close(boolean isSuccessful, AtomicLong additionalRejectedRecords, List<ConnectorMessage> messages) {
		if (this.nativeKuduIOWriter != null) {
			try {
				// send end queue message to writer thread
				this.nativeKuduIOWriter.close();
				// wait for writer thread to end
				this.nativeKuduIOWriter.join();
				String errorMessageFromWriterThread = this.nativeKuduIOWriter.getLastErrorMessage();
				if (errorMessageFromWriterThread != null) {
					isSuccessful = false;
					JdbcUtility.addPropertyErrorMessage("SSJDBC-179", errorMessageFromWriterThread, messages);
				}
				// The row-error count is taken after join, so every queued record has been
				// processed by then.
				this.errorCount = this.nativeKuduIOWriter.processRowErrors(isSuccessful, messages);

			} catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addErrorMessage(e.toString(), messages);
				isSuccessful = false;
			}
		} else if (this.nativeHCatIOWriter != null) {

			// The variable defaults to 0 when unset, so the refresh is issued only when it is
			// explicitly set to 1.
			int envValue = JdbcUtility
					.getIntegralValueOfEnvironmentVariable("DMX_IMPALA_TARGET_SKIP_STAGING_EDGENODE", 0);
			if (envValue == 1 && !JdbcHiveMetaStore.isHadoopInvocation()) {
				// Database and table names are delimited before being joined into the refresh
				// statement.
				this.refreshTableQuery = "refresh "
						+ DbmsUtility.delimitIdentifierName(this.databaseNameInUrl, this.tableName);
			}
		}
		// The parent closes first, so the refresh runs only after its close work has finished.
		int statusCode = super.close(isSuccessful, additionalRejectedRecords, messages);
		refreshTable(messages);
		// A failed writer thread or caught exception overrides whatever status the parent
		// returned.
		if (!isSuccessful) {
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return statusCode;
	}

	/**
	 * Reads the first four bytes of the segment as a big-endian int, so the segment needs at least
	 * four bytes. Out-of-range values are clamped after a warning: 300 becomes 127 and -200
	 * becomes -128.
	 */
	public static byte validateValueForTinyIntColumn(MemorySegment fieldBytesMemSeg, List<ConnectorMessage> messages)
			throws RuntimeException {

		int dmxValueForTI = ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
				fieldBytesMemSeg.getLength()).getInt();
		if ((dmxValueForTI < Byte.MIN_VALUE) || (dmxValueForTI > Byte.MAX_VALUE)) {
			JdbcUtility.addPropertyWarningMessage("SSJDBC-175", String.valueOf(dmxValueForTI), "tinyint", messages);
			// clamp out of range values to the nearest tinyint limit
			if (dmxValueForTI < Byte.MIN_VALUE) {
				dmxValueForTI = Byte.MIN_VALUE;
			} else {
				dmxValueForTI = Byte.MAX_VALUE;
			}
		}
		return (byte) dmxValueForTI;
	}

	/**
	 * Clamps as above, then writes the byte back sign-extended as a four-byte big-endian int into
	 * the target segment, so -5 stays -5.
	 */
	public static void validateValueForTinyIntColumn(com.melrotra.dmexpress.generic.MemorySegment targetMemeSeg,
			MemorySegment sourceMemSeg, List<ConnectorMessage> messages) throws RuntimeException {
		byte dmxValueForTI = validateValueForTinyIntColumn(sourceMemSeg, messages);
		byte[] byteValue = ByteBuffer.allocate(Integer.BYTES).putInt(dmxValueForTI).array();
		targetMemeSeg.set(byteValue, 0, byteValue.length);
	}

	/**
	 * Same four-byte read and clamping for smallint: 40000 becomes 32767 and -40000 becomes
	 * -32768, each with a warning.
	 */
	public static short validateValueForShortIntColumn(MemorySegment fieldBytesMemSeg, List<ConnectorMessage> messages)
			throws RuntimeException {
		int dmxValueForSI = ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
				fieldBytesMemSeg.getLength()).getInt();
		if ((dmxValueForSI < Short.MIN_VALUE) || (dmxValueForSI > Short.MAX_VALUE)) {
			JdbcUtility.addPropertyWarningMessage("SSJDBC-175", String.valueOf(dmxValueForSI), "smallint", messages);
			// clamp out of range values to the nearest smallint limit
			if (dmxValueForSI < Short.MIN_VALUE) {
				dmxValueForSI = Short.MIN_VALUE;
			} else {
				dmxValueForSI = Short.MAX_VALUE;
			}
		}
		return (short) dmxValueForSI;
	}

	/**
	 * The clamped short is re-encoded as a four-byte big-endian int, not as two bytes.
	 */
	public static void validateValueForShortIntColumn(com.melrotra.dmexpress.generic.MemorySegment targetMemeSeg,
			MemorySegment sourceMemSeg, List<ConnectorMessage> messages) throws RuntimeException {
		short dmxValueForSI = validateValueForShortIntColumn(sourceMemSeg, messages);
		byte[] byteValue = ByteBuffer.allocate(Integer.BYTES).putInt(dmxValueForSI).array();
		targetMemeSeg.set(byteValue, 0, byteValue.length);
	}

	/**
	 * Shutdown-hook thread registered per startNativeKuduWriter call; at JVM exit it calls close
	 * on the writer, even when close already ran during normal shutdown.
	 */
	static class ImpalaKuduNativeWriteHookHandler extends Thread {

		private JdbcImpalaKuduNativeIOWriter nativeKuduIOWriter;

		public ImpalaKuduNativeWriteHookHandler(JdbcImpalaKuduNativeIOWriter nativeKuduIOWriter) {
			this.nativeKuduIOWriter = nativeKuduIOWriter;
		}

		@Override
		public void run() {
			try {
				nativeKuduIOWriter.close();
			} catch (Exception e) {
				// Exceptions during shutdown are only printed, because no message list exists at
				// this point.
				e.printStackTrace();
			}
		}
	}

}
