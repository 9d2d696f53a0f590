/*
 * Loads a target table on Azure SQL DW (Azure Synapse) through set-based SQL run against a staging
 * table, instead of writing records one at a time: the record-level and event methods either throw
 * UnsupportedOperationException or do nothing. The six-argument initializeIO reads runtime
 * properties to optionally create the staging table, then runs at most one of an insert, upsert or
 * apply-CDC query, then drops the stage. executeSQLQuery splits each query on ';' and stores the
 * update count of the last INSERT, MERGE or COPY in rowsAffected. updateErrorCount turns that
 * count into errorCount, which close(boolean, AtomicLong, msgs) reports as extra rejected records.
 * getParameters adds Azure work-table and credential settings to the parent's parameter list.
 */
package com.melrotra.dmx.generic.impl.AzureSQLDW;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.ParameterMetadata.EnumDescription;
import com.melrotra.dmx.connector.ParameterMetadata.ParameterType;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEvent;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalOutputChannel;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.impl.JdbcConnectionImpl;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;
import com.melrotra.dmx.generic.impl.JdbcOutputChannelImpl;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcAzureSQLDWOutputChannelImpl extends JdbcOutputChannelImpl
		implements InternalOutputChannel {
	private static final Logger logger = LogManager.getLogger(JdbcAzureSQLDWOutputChannelImpl.class);
	/**
	 * Set from _DMX_TARGET_HIVE_DROP_QUERY and cleared only after the drop succeeds, so the
	 * dropStage call in close does nothing once initializeIO has dropped the stage.
	 */
	protected String dropTableQuery = null;
	/**
	 * Row count that the caller reports as written to the staging table, parsed from
	 * _DMX_TARGET_ROWS_INSERTED; compared with rowsAffected to derive errorCount.
	 */
	private long recordsWrittenSuccessfully = 0;
	/**
	 * Rows counted as rejected by updateErrorCount; stays 0 unless the insert path or a failed
	 * stage creation calls updateErrorCount.
	 */
	private long errorCount = 0;
	/**
	 * Update count of the most recent INSERT, MERGE or COPY statement; each such statement
	 * overwrites it.
	 */
	private long rowsAffected = 0;
	
	public JdbcAzureSQLDWOutputChannelImpl(JdbcHiveMetaStore metaStore,
			JdbcConnectionImpl jdbcConnection, Properties connectionProperties,
			String sqlQueryOrTableName, Connection.ObjectIdentifierType typeOfQuery,
			String configSpecifiedTableName, List<ConnectorMessage> msgs)
			throws Exception {
		super(metaStore, jdbcConnection, connectionProperties,
				sqlQueryOrTableName, typeOfQuery, configSpecifiedTableName,
				msgs);
	}

	/**
	 * Only the six-argument overload does any work; this one and the three-argument one always
	 * throw.
	 */
	public int initializeIO(List<InternalTableMetadata> tablesMetadata, List<ConnectorMessage> msgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int initializeIO(List<String> fieldNames,
			Properties runtimeParameters, List<ConnectorMessage> msgs) {
		throw new UnsupportedOperationException();
	}
	public int initializeIO(List<String> fieldNames,
			List<String> matchedColumnNames,
			List<String> notmatchedColumnNames,
			List<String> matchConditionColumnNames,
			Properties runtimeParameters, List<ConnectorMessage> msgs) {
		int responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			// A missing or non-numeric _DMX_TARGET_ROWS_INSERTED makes Long.valueOf throw
			// NumberFormatException, which the catch below turns into a failure code before
			// anything is executed.
			this.recordsWrittenSuccessfully = Long
					.valueOf(runtimeParameters
							.getProperty("_DMX_TARGET_ROWS_INSERTED"));
			this.stagingTableName = runtimeParameters.getProperty("_DMX_TARGET_HIVE_STAGING_TABLE_NAME");
			if (runtimeParameters
					.containsKey("_DMX_TARGET_HIVE_DROP_QUERY")) {
				dropTableQuery = runtimeParameters
						.getProperty("_DMX_TARGET_HIVE_DROP_QUERY");
				// The drop query is registered before the create query runs, so it is already
				// known even if creation or loading fails afterwards.
				JdbcHiveMetaStoreIOChannelHelper.addShutdownHookForDropTable(dropTableQuery, connectionParameters);
			}
			if (runtimeParameters
					.containsKey("_DMX_TARGET_HIVE_CREATE_QUERY")) {
				// A failed create leaves a failure code, so the branch below skips every load
				// query.
				responseCode = createStage(
						runtimeParameters
								.getProperty("_DMX_TARGET_HIVE_CREATE_QUERY"),
						stagingTableName, msgs);
			}
			// Only one load query runs, checked in the order insert, upsert, apply-CDC; if none of
			// the three keys is present, nothing is loaded and the result stays success.
			if (responseCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
				if (runtimeParameters
						.containsKey("_DMX_TARGET_HIVE_INSERT_QUERY")) {
					responseCode = loadDataUsingInsertSelectQuery(runtimeParameters
							.getProperty("_DMX_TARGET_HIVE_INSERT_QUERY"), msgs);
					// Only the insert path recomputes errorCount; after an upsert or apply-CDC
					// query errorCount keeps its earlier value. Example: 1000 rows reported,
					// INSERT affects 990, so errorCount is 10.
					updateErrorCount(recordsWrittenSuccessfully);
				}
				else if (runtimeParameters
						.containsKey("_DMX_TARGET_HIVE_UPSERT_QUERY")) {
					responseCode = loadDataUsingMergeQuery(
							runtimeParameters
									.getProperty("_DMX_TARGET_HIVE_UPSERT_QUERY"), msgs);
				}
				else if (runtimeParameters
						.containsKey("_DMX_TARGET_HIVE_APPLYCDC_QUERY")) {
					responseCode = applyCDCDataQuery(
							runtimeParameters
									.getProperty("_DMX_TARGET_HIVE_APPLYCDC_QUERY"), msgs);
				}				
			} else {
				// If no INSERT, MERGE or COPY has run yet, rowsAffected is 0 and every reported
				// row counts as an error.
				updateErrorCount(recordsWrittenSuccessfully);
			}
			// Runs whether the load succeeded or failed; an exception thrown earlier skips it,
			// leaving the drop to close.
			dropStage(msgs);
		} catch (Exception e) {
			// Any exception, including a bad row count, becomes a failure code plus a message in
			// msgs instead of propagating.
			e.printStackTrace();
			JdbcUtility.addErrorMessage(e.toString(), msgs);
			responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
		}
		return responseCode;
	}
	
	@Override
	public int getParameters(List<ParameterMetadata> parametersMetadata, List<ConnectorMessage> msgs) {
		// With a null list the parent's status is returned unchanged and nothing is added.
		int status = super.getParameters(parametersMetadata, msgs);
		if (parametersMetadata != null) {
			try {
				// The Azure-specific parameters are added only once a target table name is known.
				if (tableName != null) {
					String key = getKeyForJDBCMetastore();
					// May return null; the product-name parameter below falls back to a fixed
					// default in that case.
					HashMap<String,String> metadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, msgs);
					
					// The four declared settings are optional: parallel stream count, work-table
					// codec, directory and schema.
					ParameterMetadata parameterL = new ParameterMetadata();
					parameterL.setDefaultValue("");
					parameterL.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-129"));
					parameterL.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-130"));
					parameterL.setDtlKeyword("MAXPARALLELSTREAMS");
					parameterL.setParameterType(ParameterType.PARAMETER_TYPE_NUMBER);
					parameterL.setEnumDescriptions(new ArrayList<EnumDescription>());
					parameterL.setRequired(false);
					parametersMetadata.add(parameterL);
					
					parameterL = new ParameterMetadata();
					// Codec is an enum limited to gzip and uncompressed, with gzip as the default.
					parameterL.setDefaultValue("gzip");
					parameterL.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
					parameterL.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
					parameterL.setDtlKeyword("WORKTABLECODEC");
					parameterL.setParameterType(ParameterType.PARAMETER_TYPE_ENUM);
					List<EnumDescription> list1 = new ArrayList<ParameterMetadata.EnumDescription>();
					EnumDescription enumDesc1 = new EnumDescription();
					enumDesc1.setDtlKeyword("gzip");
					enumDesc1.setDisplayName("gzip");
					list1.add(enumDesc1);
					enumDesc1 = new EnumDescription();
					enumDesc1.setDtlKeyword("uncompressed");
					enumDesc1.setDisplayName("uncompressed");
					list1.add(enumDesc1);
					parameterL.setEnumDescriptions(list1);
					parameterL.setRequired(false);
					parametersMetadata.add(parameterL);
					
					parameterL = new ParameterMetadata();
					parameterL.setDefaultValue("");
					parameterL.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-142"));
					parameterL.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-200"));
					parameterL.setDtlKeyword("WORKTABLEDIRECTORY");
					parameterL.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
					parameterL.setEnumDescriptions(new ArrayList<EnumDescription>());
					parameterL.setRequired(false);
					parametersMetadata.add(parameterL);
					
					parameterL = new ParameterMetadata();
					parameterL.setDefaultValue("");
					parameterL.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
					parameterL.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-145"));
					parameterL.setDtlKeyword("WORKTABLESCHEMA");
					parameterL.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
					parameterL.setEnumDescriptions(new ArrayList<EnumDescription>());
					parameterL.setRequired(false);
					parametersMetadata.add(parameterL);
					
					getParametersFromIniFile("_DMX_INTERNAL_MAXPARALLELSTREAMS", "MAXPARALLELSTREAMS",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEDIRECTORY", "WORKTABLEDIRECTORY",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLESCHEMA", "WORKTABLESCHEMA",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_WORKTABLECODEC", "WORKTABLECODEC",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGEACCESSKEY", "AZURESTORAGEACCESSKEY",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGESASTOKEN", "AZURESTORAGESASTOKEN",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTID", "AZURECLIENTID",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURETENANTID", "AZURETENANTID",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET", "AZURECLIENTSECRET",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET_REPO", "AZURECLIENTSECRET_REPO",parametersMetadata);
					getParametersFromIniFile("_DMX_INTERNAL_ABORTIFREJECTEDRECORD", "ABORTIFREJECTEDRECORD", parametersMetadata);
					
					parameterL = new ParameterMetadata();
					// Uses the metastore value under the key "DatabaseProductName:" (trailing
					// colon included); if that key is absent the default becomes null.
					if(metadata != null) {
						parameterL.setDefaultValue(metadata.get("DatabaseProductName:"));
					}else {
						parameterL.setDefaultValue("Azure Synapse Analytics");
					}
					parameterL.setShortName("DATABASE_PRODUCT_NAME");
					parameterL.setDescription("DATABASE_PRODUCT_NAME");
					parameterL.setDtlKeyword("_DMX_TARGET_HIVE_DATABASE_PRODUCT_NAME");
					parameterL.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
					parameterL.setEnumDescriptions(new ArrayList<EnumDescription>());
					parameterL.setRequired(false);
					parametersMetadata.add(parameterL);
				}
				// Overwrites the parent's status with success whenever the added entries were
				// built without an exception.
				status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS
						.getCode();
			} catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addErrorMessage(e.getLocalizedMessage(), msgs);
				status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE
						.getCode();
			}
		}
		return status;
	}

	/**
	 * Reports a failed create as SSJDBC-126 with the staging table name and returns a failure code
	 * instead of throwing.
	 */
	private int createStage(String query, String tableName, List<ConnectorMessage> msgs) {
		int responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			executeSQLQuery(query, msgs);
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-126",
					tableName, e.getLocalizedMessage(), msgs);
			responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE
					.getCode();
		}
		return responseCode;
	}

	@Override
	public int writeRecord(Record record, List<ConnectorMessage> msgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The second info message is added only if the query finished without an exception; a failure
	 * yields SSJDBC-127 and a failure code.
	 */
	private int loadDataUsingInsertSelectQuery(String query, List<ConnectorMessage> msgs) {
		int responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			addPropertyInfoMessageIfNeeded("SSJDBC-189", stagingTableName, tableName, msgs);
			executeSQLQuery(query, msgs);
			addPropertyInfoMessageIfNeeded("SSJDBC-190", stagingTableName, tableName, msgs);
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-127", tableName,
					e.getLocalizedMessage(), msgs);
			responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE
					.getCode();
		}
		return responseCode;
	}

	/**
	 * Same pattern as the insert load, with its own before/after info messages and SSJDBC-169 on
	 * failure.
	 */
	private int loadDataUsingMergeQuery(String query, List<ConnectorMessage> msgs) {
		int responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			addPropertyInfoMessageIfNeeded("SSJDBC-191", stagingTableName, tableName, msgs);
			executeSQLQuery(query, msgs);
			addPropertyInfoMessageIfNeeded("SSJDBC-192", stagingTableName, tableName, msgs);
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-169", tableName,
					e.getLocalizedMessage(), msgs);
			responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE
					.getCode();
		}
		return responseCode;
	}
	
	/**
	 * Same pattern again for the apply-CDC query, reporting SSJDBC-170 on failure.
	 */
	private int applyCDCDataQuery(String query, List<ConnectorMessage> msgs) {
		int responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		try {
			addPropertyInfoMessageIfNeeded("SSJDBC-193", stagingTableName, tableName, msgs);
			executeSQLQuery(query, msgs);
			addPropertyInfoMessageIfNeeded("SSJDBC-194", stagingTableName, tableName, msgs);
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-170", tableName,
					e.getLocalizedMessage(), msgs);
			responseCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE
					.getCode();
		}
		return responseCode;
	}
	/*
	 * Drops the staging table, if a drop query is pending
	 */
	private void dropStage(List<ConnectorMessage> msgs) {
		try {
			if (dropTableQuery != null) {
				executeSQLQuery(dropTableQuery, msgs);
				// Cleared only after a successful drop, so a failed drop is attempted again from
				// close.
				dropTableQuery = null;
			}
		} catch (Exception e) {
			// Drop errors are only reported in msgs; they never change initializeIO's result.
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addPropertyErrorMessage("SSJDBC-128",
					getTableNameOrAlias(), e.getLocalizedMessage(), msgs);
		}
	}
	
	@Override
	public int close(List<ConnectorMessage> msgs) {
		// Runs any still-pending drop before delegating to the parent close.
		dropStage(msgs);
		return super.close(msgs);
	}
	
	private void updateErrorCount(long recordsWrittenSuccessfully) {
		// Example: 500 rows reported and 480 affected gives 20. If more rows are affected than
		// reported, the negative difference is replaced by the full reported count.
		errorCount = recordsWrittenSuccessfully - rowsAffected;
		if ((errorCount < 0)) {
			errorCount = recordsWrittenSuccessfully;
		}
	}
	
	/**
	 * Executes the given query, which may hold several statements
	 * separated by ';', on the database.
	 * 
	 * @param query
	 *            - The query to be executed
	 * @throws SQLException
	 */
	@Override
	protected void executeSQLQuery(final String query,
			List<ConnectorMessage> msgs) throws SQLException {
		// Null or empty queries throw, and the load helpers catch this as a failure for their
		// step.
		if (query == null || query.isEmpty()) {
			throw new SQLException("Failure");
		} else {
			logger.debug("executeSQLQuery="+query);
			// A null connection raises a RuntimeException carrying the SSJDBC-102 message instead
			// of an SQLException.
			java.sql.Connection sqlConn = jdbcConnection.getSQLConnection(msgs);
			if (sqlConn != null) {
				Statement dbStatement = sqlConn.createStatement();
				/**
				 *  Handling for multiple queries 
				 */
				parseMultipleStatementsAndExecute(query, dbStatement);
				dbStatement.close();
			} else {
				throw new RuntimeException(
						JdbcUtility.getPropertyMessage("SSJDBC-102"));
			}
		}
	}
	
	public void parseMultipleStatementsAndExecute(String query,Statement statement) throws SQLException{
		if(query != null){
			// Splits on every ';'; String.split drops trailing empty pieces, so "CREATE ...;
			// INSERT ...;" yields exactly two statements.
			String []queryStmts = query.trim().split(";");
			for(int numSt = 0; numSt < queryStmts.length; numSt++){
				String queryToExecute = queryStmts[numSt].trim();
				logger.debug("queryToExecute="+queryToExecute);
				// startsWith is case-sensitive, so a lowercase "insert" goes through execute and
				// leaves rowsAffected unchanged.
				if (queryToExecute.startsWith("INSERT") ||
					queryToExecute.startsWith("MERGE") ||
					queryToExecute.startsWith("COPY") ) {
					// The separator removed by split is re-appended, and the update count replaces
					// rowsAffected, so only the last such statement's count remains.
					rowsAffected = statement.executeUpdate(queryToExecute+";");
				} else {
					statement.execute(queryToExecute);
				}
			}
		}
		return;
	}

	public int writeRecords(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo, long startRecordNumber,
			List<ConnectorMessage> msgs) {
		int iReturnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS
				.getCode();
		// With assertions disabled this returns success without writing anything.
		assert false : "Unreacheable code";
		return iReturnCode;
	}

	public int writeRecordsWait(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
			Map<String, Exception> exceptionList, ConcurrentMap<String, Boolean> returnCodes, long startRecordNumber,
			List<ConnectorMessage> msgs) {
		throw new UnsupportedOperationException();
	}

	public int writeRecordsWait(List<Record> writableRecordList, ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
			List<ConnectorMessage> msgs) {
		throw new UnsupportedOperationException();
	}

	public int beginDataProcessingForTable(String tableName, List<ConnectorMessage> msgs) {
		throw new UnsupportedOperationException();
	}

	public int endDataProcessingForTable(String tableName, ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
			List<ConnectorMessage> msgs) {
		throw new UnsupportedOperationException();
	}

	public void registerEvent(ConnectorEvent event) {
		throw new UnsupportedOperationException();
	}

	public void unregisterEvent(ConnectorEvent event) {
		throw new UnsupportedOperationException();
	}

	/**
	 * isSuccessful is not consulted; the errorCount from the last updateErrorCount call is handed
	 * back before the normal close runs.
	 */
	public int close(boolean isSuccessful, AtomicLong additionalRejectedRecords,
			List<ConnectorMessage> msgs) {
		additionalRejectedRecords.set(errorCount);
		return close(msgs);
	}

	/**
	 * Accepts the layout and parameters without using them and always reports success.
	 */
	public int additionalInitializeIO(List<FieldProperties> layout, Map<String, String> parameters,
			List<ConnectorMessage> msgs) {
		return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
	}

	/**
	 * Intentionally empty; IO properties are not applied by this channel.
	 */
	public void updateIOProperties(Properties ioProperties) {
	}

}
