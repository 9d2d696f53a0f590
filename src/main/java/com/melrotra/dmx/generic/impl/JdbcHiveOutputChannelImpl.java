/*
 * Writes rows into a Hive table over a JDBC connection, choosing one of three write paths from the
 * static run-mode checks on JdbcHiveMetaStore. getParameters lists the output options and, from
 * the table's metastore properties, entries such as the staging table name under _DMX_TARGET_HIVE_
 * keywords; initializeIO reads that same staging keyword back from its parameters to choose its
 * edge-node setup. initializeIO must run before writeRecords, because writeRecords sends records
 * to the parent when nativeHCatIOWriter is set and otherwise to the hCatIOWriter that the plain
 * cluster path builds. The static helpers range-check four-byte integers for tinyint and smallint
 * columns.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.ParameterMetadata.EnumDescription;
import com.melrotra.dmx.connector.ParameterMetadata.ParameterType;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The shared state used here (tableName, schemaName, jdbcHiveMetaStore, the writer fields and the
 * record counters) is not declared in this class; it overrides setup, parameter listing, query
 * preparation and record writing on top of the metastore output channel.
 */
public class JdbcHiveOutputChannelImpl extends JdbcHiveMetaStoreOutputChannelImpl {

	private static final Logger logger = LogManager.getLogger(JdbcHiveOutputChannelImpl.class);

	/**
	 * Adds no state of its own; every argument goes to the parent constructor unchanged, and any
	 * exception from it propagates to the caller.
	 */
	public JdbcHiveOutputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection,
			Properties connectionParameters, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery,
			String objectIdentifierAlias, List<ConnectorMessage> messages) throws Exception {
		super(jdbcHiveMetaStore, jdbcConnection, connectionParameters, sqlQuery, typeOfQuery, objectIdentifierAlias,
				messages);
	}

	@Override
	public int initializeIO(List<String> fieldNames, List<String> matchedColumnNames, List<String> notmatchedColumnNames,
			List<String> matchConditionColumnNames, Properties parameters, List<ConnectorMessage> messages) {
		// Starts as success and changes only through a delegated parent call or an exception, so
		// the edge-node path without a staging table and the plain cluster path report success
		// unless something throws.
		int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		// Seeds the written-row counter from a count supplied by the caller. This parse sits
		// before the try, so a non-numeric value throws NumberFormatException out of this method
		// instead of becoming a failure status.
		if (parameters.containsKey("_DMX_TARGET_ROWS_INSERTED")) {
			recordsWrittenSuccessfully = Long.valueOf(parameters.getProperty(
					"_DMX_TARGET_ROWS_INSERTED"));
		}

		try {
			//
			// RUNNING ON EDGE NODE
			//
			if (JdbcHiveMetaStore.isEdgeNodeInvocation()) {
				// The same keyword is advertised by getParameters with its default taken from the
				// table's TargetStagingTable: property. With it, the parent does the setup;
				// without it, the target is truncated if requested, its columns are loaded and a
				// native writer is started here.
				if (parameters.containsKey("_DMX_TARGET_HIVE_STAGING_TABLE_NAME")) {
					statusCode = super.initializeIO(fieldNames, matchedColumnNames, notmatchedColumnNames,
							matchConditionColumnNames, parameters, messages);
				} else {
					truncateTableIfNeeded(parameters, messages);
					String key = getKeyForJDBCMetastore();
					// The column list goes into the shared currentFieldPropertyList, keyed by
					// table key and schema, before startNativeHCatWriter runs.
					currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, schemaName, messages);
					startNativeHCatWriter(fieldNames, messages);
				}
				// Statistics queries are recorded and run only when setup succeeded, so a failed
				// parent initialization skips analyzeStatistics. Each query is taken only when its
				// key is present; otherwise the field keeps the value it already had.
				if (statusCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
					if (parameters.containsKey("_DMX_TARGET_HIVE_ANALYZE_TABLE_QUERY")) {
						analyzeTableQuery = parameters.getProperty("_DMX_TARGET_HIVE_ANALYZE_TABLE_QUERY");
					}
					if (parameters.containsKey("_DMX_TARGET_HIVE_ANALYZE_COLUMNS_QUERY")) {
						analyzeColumnsQuery = parameters.getProperty("_DMX_TARGET_HIVE_ANALYZE_COLUMNS_QUERY");
					}
					analyzeStatistics(messages);
				}
			}
			//
			// RUNNING ON CLUSTER NODE
			//
			else if (JdbcHiveMetaStore.isRunningSNEOnCluster() || JdbcHiveMetaStore.isHadoopClusterWrite()
					|| JdbcHiveMetaStore.isDBParallelIngestInvocation()) {
				// Cluster runs that write through the parent's path skip the HCat writer setup
				// below entirely.
				statusCode = super.initializeIO(fieldNames, matchedColumnNames, notmatchedColumnNames,
						matchConditionColumnNames, parameters, messages);
			}
			//
			// RUNNING ON CLUSTER NODE
			//
			else {
				//
				// Extract the maximum record length from the connection properties
				//
				String maxRecordLengthString = parameters.getProperty("_DMX_MAX_RECORD_LENGTH");
				// A missing or non-numeric _DMX_MAX_RECORD_LENGTH throws here; the catch below
				// turns that into a failure status with the exception text as the error message.
				int maxRecordLength = Integer.valueOf(maxRecordLengthString);

				//
				// Collect the field names and information
				//
				String key = getKeyForJDBCMetastore();
				// The column list and createHCatFields both run before the writer is constructed
				// from fieldNames and referredHCatFieldInfos.
				currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, schemaName, messages);
				createHCatFields(fieldNames);

				//
				// Create the HCat Data Writer ...
				//
				HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, messages);
				// The file format comes from the table property stored under fileFormat:, colon
				// included. Unlike getParameters, nothing here checks hiveMetadata for null, so a
				// missing property map throws and ends as a failure status.
				hCatIOWriter = new JdbcHiveHCatIOWriter(databaseNameInUrl, hiveMetadata.get("fileFormat:"),
						maxRecordLength, fieldNames, referredHCatFieldInfos);
			}

		} catch (Exception e) {
			// Any exception from the three paths ends here: the trace goes to standard error, the
			// localized text is added to messages, and the method returns failure instead of
			// throwing.
			e.printStackTrace();
			JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
			statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}

		return statusCode;
	}

	@Override
	public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages) {
		// The parent's parameters come first and this method appends to the same list. When
		// parameterMetadata is null, the parent's code is returned unchanged.
		int code = super.getParameters(parameterMetadata, messages);

		if (parameterMetadata != null) {
			try {
				// Without a table name nothing is appended, yet the code below still becomes
				// success.
				if (tableName != null) {
					String key = getKeyForJDBCMetastore();
					// Fetched once and used only for the metadata-derived entries at the end; a
					// null map skips just those.
					HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName,
							messages);

					//
					// Table Stats
					//
					ParameterMetadata tableAnalysis = new ParameterMetadata();
					// The table and column statistics switches are booleans with an empty default
					// and no enum choices; their labels come from the property message catalog.
					tableAnalysis.setDefaultValue("");
					tableAnalysis.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-155"));
					tableAnalysis.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-156"));
					tableAnalysis.setDtlKeyword("ANALYZETABLESTATISTICS");
					tableAnalysis.setParameterType(ParameterType.PARAMETER_TYPE_BOOL);
					tableAnalysis.setEnumDescriptions(new ArrayList<EnumDescription>());
					tableAnalysis.setRequired(false);
					parameterMetadata.add(tableAnalysis);

					//
					// Column Stats
					//
					ParameterMetadata columnAnalysis = new ParameterMetadata();
					columnAnalysis.setDefaultValue("");
					columnAnalysis.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-157"));
					columnAnalysis.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-158"));
					columnAnalysis.setDtlKeyword("ANALYZECOLUMNSTATISTICS");
					columnAnalysis.setParameterType(ParameterType.PARAMETER_TYPE_BOOL);
					columnAnalysis.setEnumDescriptions(new ArrayList<EnumDescription>());
					columnAnalysis.setRequired(false);
					parameterMetadata.add(columnAnalysis);

					//
					// Maximum Concurrency
					//
					ParameterMetadata maximumConcurrency = new ParameterMetadata();
					// Declared as a number; the same keyword MAXPARALLELSTREAMS is also passed to
					// getParametersFromIniFile below.
					maximumConcurrency.setDefaultValue("");
					maximumConcurrency.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-129"));
					maximumConcurrency.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-130"));
					maximumConcurrency.setDtlKeyword("MAXPARALLELSTREAMS");
					maximumConcurrency.setParameterType(ParameterType.PARAMETER_TYPE_NUMBER);
					maximumConcurrency.setEnumDescriptions(new ArrayList<EnumDescription>());
					maximumConcurrency.setRequired(false);
					parameterMetadata.add(maximumConcurrency);

				 	//
					// Compression Codec for Work Table
					//
					ParameterMetadata workCodec = new ParameterMetadata();
					// An enumerated choice of seven codecs; the default uncompressed matches the
					// first choice's keyword, so the default is one of the offered values.
					workCodec.setDefaultValue("uncompressed");
					workCodec.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
					workCodec.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
					workCodec.setDtlKeyword("WORKTABLECODEC");
					workCodec.setParameterType(ParameterType.PARAMETER_TYPE_ENUM);
					List<EnumDescription> choiceList1 = new ArrayList<EnumDescription>();
					EnumDescription codecChoice0 = new EnumDescription();
					codecChoice0.setDtlKeyword("uncompressed");
					codecChoice0.setDisplayName("uncompressed");
					choiceList1.add(codecChoice0);
					EnumDescription codecChoice1 = new EnumDescription();
					codecChoice1.setDtlKeyword("bzip2");
					codecChoice1.setDisplayName("bzip2");
					choiceList1.add(codecChoice1);
					EnumDescription codecChoice2 = new EnumDescription();
					codecChoice2.setDtlKeyword("deflate");
					codecChoice2.setDisplayName("deflate");
					choiceList1.add(codecChoice2);
					EnumDescription codecChoice3 = new EnumDescription();
					codecChoice3.setDtlKeyword("gzip");
					codecChoice3.setDisplayName("gzip");
					choiceList1.add(codecChoice3);
					EnumDescription codecChoice4 = new EnumDescription();
					codecChoice4.setDtlKeyword("lz4");
					codecChoice4.setDisplayName("lz4");
					choiceList1.add(codecChoice4);
					EnumDescription codecChoice5 = new EnumDescription();
					codecChoice5.setDtlKeyword("lzo");
					codecChoice5.setDisplayName("lzo");
					choiceList1.add(codecChoice5);
					EnumDescription codecChoice6 = new EnumDescription();
					codecChoice6.setDtlKeyword("snappy");
					codecChoice6.setDisplayName("snappy");
					choiceList1.add(codecChoice6);
					workCodec.setEnumDescriptions(choiceList1);
					workCodec.setRequired(false);
					parameterMetadata.add(workCodec);

					//
					// Work Table Directory
					//
					ParameterMetadata workTableLocation = new ParameterMetadata();
					// Work table directory and schema are free-text strings with empty defaults;
					// both keywords are also passed to getParametersFromIniFile below.
					workTableLocation.setDefaultValue("");
					workTableLocation.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-142"));
					workTableLocation.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-143"));
					workTableLocation.setDtlKeyword("WORKTABLEDIRECTORY");
					workTableLocation.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
					workTableLocation.setEnumDescriptions(new ArrayList<EnumDescription>());
					workTableLocation.setRequired(false);
					parameterMetadata.add(workTableLocation);

					//
					// Work Table Schema
					//
					ParameterMetadata workSchema = new ParameterMetadata();
					workSchema.setDefaultValue("");
					workSchema.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
					workSchema.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-145"));
					workSchema.setDtlKeyword("WORKTABLESCHEMA");
					workSchema.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
					workSchema.setEnumDescriptions(new ArrayList<EnumDescription>());
					workSchema.setRequired(false);
					parameterMetadata.add(workSchema);

					// Each call pairs an internal _DMX_INTERNAL_ name with a keyword and passes
					// the shared list; several keywords repeat options declared above
					// (MAXPARALLELSTREAMS, WORKTABLEDIRECTORY, WORKTABLESCHEMA, WORKTABLECODEC).
					getParametersFromIniFile("_DMX_INTERNAL_MAXWORKFILESIZE", "MAXWORKFILESIZE", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_MAXPARALLELSTREAMS", "MAXPARALLELSTREAMS", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEDIRECTORY", "WORKTABLEDIRECTORY", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLESCHEMA", "WORKTABLESCHEMA", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEENCRYPTION", "WORKTABLEENCRYPTION",parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLECODEC", "WORKTABLECODEC",parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEYID", "AWSACCESSKEYID", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEY", "AWSACCESSKEY", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AWSTOKEN", "AWSTOKEN", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_IAMROLE","IAMROLE", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_GSSERVICEKEYPATH","GSSERVICEKEYPATH", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AWSSAMLIDPPLUGIN", "AWSSAMLIDPPLUGIN", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTID","AZURECLIENTID", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURETENANTID","AZURETENANTID", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET","AZURECLIENTSECRET", parameterMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET_REPO","AZURECLIENTSECRET_REPO", parameterMetadata);

					//
					// TARGET HIVE METADATA TABLE LOCATION
					//
					if (hiveMetadata != null) {
						// These entries carry table facts rather than user choices: each default
						// is the metastore property under a colon-suffixed key, and each keyword
						// has the _DMX_TARGET_HIVE_ prefix. Location, staging table, versions and
						// product name are added even when the property is absent, with a null
						// default.
						ParameterMetadata hiveTableLocation = new ParameterMetadata();
						hiveTableLocation.setDefaultValue(hiveMetadata.get("Location:"));
						hiveTableLocation.setShortName("METADATA_FILE_LOCATION");
						hiveTableLocation.setDescription("METADATA_FILE_LOCATION");
						hiveTableLocation.setDtlKeyword("_DMX_TARGET_HIVE_METADATA_FILE_LOCATION");
						hiveTableLocation.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
						hiveTableLocation.setEnumDescriptions(new ArrayList<EnumDescription>());
						hiveTableLocation.setRequired(false);
						parameterMetadata.add(hiveTableLocation);

						//
						// TARGET STAGING TABLE NAME
						//
						ParameterMetadata stagingTableName = new ParameterMetadata();
						// initializeIO checks for this keyword to choose the parent's staging
						// setup on the edge node.
						stagingTableName.setDefaultValue(hiveMetadata.get("TargetStagingTable:"));
						stagingTableName.setShortName("TARGET_STAGING_TABLE_NAME");
						stagingTableName.setDescription("TARGET_STAGING_TABLE_NAME");
						stagingTableName.setDtlKeyword("_DMX_TARGET_HIVE_STAGING_TABLE_NAME");
						stagingTableName.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
						stagingTableName.setEnumDescriptions(new ArrayList<EnumDescription>());
						stagingTableName.setRequired(false);
						parameterMetadata.add(stagingTableName);

						//
						// SERVER MAJOR VERSION
						//
						ParameterMetadata majorVersion = new ParameterMetadata();
						majorVersion.setDefaultValue(hiveMetadata.get("MajorVersion:"));
						majorVersion.setShortName("SERVER_MAJOR_VERSION");
						majorVersion.setDescription("SERVER_MAJOR_VERSION");
						majorVersion.setDtlKeyword("_DMX_TARGET_HIVE_MAJOR_VERSION");
						majorVersion.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
						majorVersion.setEnumDescriptions(new ArrayList<EnumDescription>());
						majorVersion.setRequired(false);
						parameterMetadata.add(majorVersion);

						//
						// SERVER MINOR VERSION
						//
						ParameterMetadata minorVersion = new ParameterMetadata();
						minorVersion.setDefaultValue(hiveMetadata.get("MinorVersion:"));
						minorVersion.setShortName("SERVER_MINOR_VERSION");
						minorVersion.setDescription("SERVER_MINOR_VERSION");
						minorVersion.setDtlKeyword("_DMX_TARGET_HIVE_MINOR_VERSION");
						minorVersion.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
						minorVersion.setEnumDescriptions(new ArrayList<EnumDescription>());
						minorVersion.setRequired(false);
						parameterMetadata.add(minorVersion);

						//
						// DATABASE PRODUCT NAME
						//
						ParameterMetadata databaseProductName = new ParameterMetadata();
						databaseProductName.setDefaultValue(hiveMetadata.get("DatabaseProductName:"));
						databaseProductName.setShortName("DATABASE_PRODUCT_NAME");
						databaseProductName.setDescription("DATABASE_PRODUCT_NAME");
						databaseProductName.setDtlKeyword("_DMX_TARGET_HIVE_DATABASE_PRODUCT_NAME");
						databaseProductName.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
						databaseProductName.setEnumDescriptions(new ArrayList<EnumDescription>());
						databaseProductName.setRequired(false);
						parameterMetadata.add(databaseProductName);

						//
						// TRANSACTIONAL
						//
						String parameterValue = hiveMetadata.get("Transactional:");
						// Unlike the entries above, the transactional and table-empty flags are
						// appended only when the property exists, so an absent property leaves no
						// parameter at all.
						if (parameterValue != null) {
							ParameterMetadata transactionalFlag = new ParameterMetadata();
							transactionalFlag.setDefaultValue(parameterValue);
							transactionalFlag.setShortName("TRANSACTION_FLAG");
							transactionalFlag.setDescription("TRANSACTION_FLAG");
							transactionalFlag.setDtlKeyword("_DMX_TARGET_HIVE_TRANSACTIONAL_FLAG");
							transactionalFlag.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
							transactionalFlag.setEnumDescriptions(new ArrayList<EnumDescription>());
							transactionalFlag.setRequired(false);
							parameterMetadata.add(transactionalFlag);
						}

						//
						// TABLE EMPTY FLAG
						//
						parameterValue = hiveMetadata.get("isTableEmpty:");
						if (parameterValue != null) {
							ParameterMetadata tableEmptyFlag = new ParameterMetadata();
							tableEmptyFlag.setDefaultValue(parameterValue);
							tableEmptyFlag.setShortName("TABLE_EMPTY_FLAG");
							tableEmptyFlag.setDescription("TABLE_EMPTY_FLAG");
							tableEmptyFlag.setDtlKeyword("_DMX_TARGET_HIVE_TABLE_EMPTY");
							tableEmptyFlag.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
							tableEmptyFlag.setEnumDescriptions(new ArrayList<EnumDescription>());
							tableEmptyFlag.setRequired(false);
							parameterMetadata.add(tableEmptyFlag);
						}
					}
				}
				// Reached once the appends finish, including when tableName is null, so the
				// parent's code is replaced by success.
				code = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

			} catch (Exception ex) {
				// Entries appended before the exception stay in the list; the method reports
				// failure with the exception text.
				JdbcUtility.printStackTraceIfNeeded(ex);
				JdbcUtility.addErrorMessage(ex.getLocalizedMessage(), messages);
				code = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}
		}
		return code;
	}

	/*
	 ********************************************************************************************************************************
	 *
	 * METHODS SPECIFIC TO THE ABSTRACT BASE CLASS OF JDBC CONNECTOR IMPLEMENTATION
	 *
	 ********************************************************************************************************************************
	 */

	@Override
	protected void prepareEnvironmentForExecutingQuery(Statement statement) throws SQLException {
		//
		// RETRIEVE THE VALUES OF MANDATORY HIVE ENVIRONMENTS
		//
		JdbcHiveMetaStoreIOChannelHelper.retrieveHiveEnv(statement);
	}

	@Override
	public int writeRecords(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
			long startRecordNumber, List<ConnectorMessage> messages) {
		// Replaced by the parent's result or by a failing record's status; an empty list on the
		// Hadoop path leaves it at success.
		int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		// A native writer takes precedence over the run-mode check; the parent writes the whole
		// batch.
		if (nativeHCatIOWriter != null) {
			writeStatus =  super.writeRecords(writableRecordList, rejectRecordInfo, startRecordNumber, messages);
		} else if (JdbcHiveMetaStore.isHadoopInvocation()) {
			// The counter is incremented before each write, so records are numbered from
			// startRecordNumber + 1: with startRecordNumber 100 and three records, rejects are
			// keyed 101, 102 and 103.
			long recordNumberBeingProcessed = startRecordNumber;
			/*
			 ****************************************************************************************************************************
			 * THIS IS NORMAL WRITE OPERATION WHEN RUNNING ON THE HADOOP CLUSTER PROCESSING EACH RECORD AND WRITING OUT A HIVE
			 * RECORD
			 *****************************************************************************************************************************
			 */
			for (Record individualRecord : writableRecordList) {
				// Cleared per record so each write starts with an empty error list rather than
				// messages left over from the previous record.
				errorMessagesDuringWrite.clear();
				recordNumberBeingProcessed++;
				int recordStatus = hCatIOWriter.writeRecordToStdOut(individualRecord, errorMessagesDuringWrite);
				// A failure of any record is kept in writeStatus; each reject is also recorded in
				// rejectRecordInfo.
				recordStatus = handleRejectedRecords(recordStatus, rejectRecordInfo,
						recordNumberBeingProcessed, messages);
				if (recordStatus != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
					// When records fail with different codes, the last failing one is the status
					// returned.
					writeStatus = recordStatus;
				}
			}
		} else {
			assert (false) : "Unreacheable code";
		}

		return (writeStatus);
	}

	/**
	 * Reads a 4-byte integer from the segment and returns it as a Byte; returns null and adds a warning
	 * when the value is outside the tinyint range.
	 */
	public static Byte validateValueForTinyIntColumn(com.melrotra.dmx.connector.MemorySegment fieldBytesMemSeg,
			List<ConnectorMessage> messages) throws RuntimeException {
		// ByteBuffer reads four big-endian bytes at the segment's offset; a segment shorter than
		// four bytes throws BufferUnderflowException. Bytes 00 00 00 7F give 127, which fits; 00
		// 00 00 80 give 128, which is out of range.
		int dmxValueForTI = java.nio.ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
				fieldBytesMemSeg.getLength()).getInt();
		if ((dmxValueForTI >= Byte.MIN_VALUE) && (dmxValueForTI <= Byte.MAX_VALUE)) {
			return (new Byte((byte) dmxValueForTI));
		}
		// The warning carries the rejected value and the type name under message SSJDBC-175; the
		// caller gets null instead of an exception.
		JdbcUtility.addPropertyWarningMessage("SSJDBC-175", String.valueOf(dmxValueForTI), "tinyint", messages);
		return null;
	}

	/**
	 * Validates the source value as a tinyint and stores it in the target segment as a 4-byte integer.
	 */
	public static void validateValueForTinyIntColumn(com.melrotra.dmexpress.generic.MemorySegment targetMemeSeg,
			com.melrotra.dmx.connector.MemorySegment sourceMemSeg, List<ConnectorMessage> messages)
			throws RuntimeException {
		Byte dmxValueForTI = validateValueForTinyIntColumn(sourceMemSeg, messages);
		// The value is widened back to int with sign extension, so -5 is stored as FF FF FF FB. An
		// out-of-range source returns null above, so only the warning is added and a null is
		// stored.
		if (dmxValueForTI == null) {
			targetMemeSeg.set(null, 0, 0);
			return;
		}
		// The target gets a newly allocated four-byte array, not the source segment's buffer.
		byte[] byteValue = java.nio.ByteBuffer.allocate(4).putInt(dmxValueForTI.byteValue()).array();
		targetMemeSeg.set(byteValue, 0, byteValue.length);
	}

	/**
	 * Reads a 4-byte integer from the segment and returns it as a Short; returns null and adds a warning
	 * when the value is outside the smallint range.
	 */
	public static Short validateValueForShortIntColumn(com.melrotra.dmx.connector.MemorySegment fieldBytesMemSeg,
			List<ConnectorMessage> messages) throws RuntimeException {
		// Same four-byte big-endian read as the tinyint check: 00 00 7F FF (32767) passes and 00
		// 00 80 00 (32768) is rejected.
		int dmxValueForSI = java.nio.ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
				fieldBytesMemSeg.getLength()).getInt();
		if ((dmxValueForSI >= Short.MIN_VALUE) && (dmxValueForSI <= Short.MAX_VALUE)) {
			return (new Short((short) dmxValueForSI));
		}
		// Uses the same SSJDBC-175 warning as the tinyint check, with smallint as the type name.
		JdbcUtility.addPropertyWarningMessage("SSJDBC-175", String.valueOf(dmxValueForSI), "smallint", messages);
		return null;
	}

	/**
	 * Validates the source value as a smallint and stores it in the target segment as a 4-byte integer.
	 */
	public static void validateValueForShortIntColumn(com.melrotra.dmexpress.generic.MemorySegment targetMemeSeg,
			com.melrotra.dmx.connector.MemorySegment sourceMemSeg, List<ConnectorMessage> messages)
			throws RuntimeException {
		Short dmxValueForSI = validateValueForShortIntColumn(sourceMemSeg, messages);
		// Same layout as the tinyint case: 300 is stored as 00 00 01 2C. A value outside
		// -32768..32767 comes back as null, so only the warning is added and a null is stored.
		if (dmxValueForSI == null) {
			targetMemeSeg.set(null, 0, 0);
			return;
		}
		// As in the tinyint case, a new four-byte array is built rather than reusing the source
		// segment's buffer.
		byte[] byteValue = java.nio.ByteBuffer.allocate(4).putInt(dmxValueForSI.shortValue()).array();
		targetMemeSeg.set(byteValue, 0, byteValue.length);
	}
}
