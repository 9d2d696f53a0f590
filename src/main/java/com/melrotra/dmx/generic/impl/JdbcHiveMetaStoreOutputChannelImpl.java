/*
 * Writes records into a Hive table known to a Hive metastore, along one of two paths chosen in
 * initializeIO. On an edge-node invocation, SQL text passed in the parameters either creates a
 * staging table, or moves staged rows into the final table with an insert, merge or CDC-apply
 * query and then drops the staging table. Otherwise the table's columns are read from the
 * metastore and a native HCatalog writer thread is started. writeRecords converts each record and
 * queues it in a bounded buffer that this thread drains, and close(boolean, ...) stops and joins
 * the thread, then commits or aborts. The counters recordsWrittenSuccessfully and errorCount carry
 * over from the write calls to close, which reports rejects from them.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXHCatalogField;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEvent;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalOutputChannel;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.factory.DbmsUtility;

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

public abstract class JdbcHiveMetaStoreOutputChannelImpl extends JdbcOutputChannelImpl implements InternalOutputChannel {

    private static final Logger logger = LogManager.getLogger(JdbcHiveMetaStoreOutputChannelImpl.class);

    /**
     * Set from _DMX_TARGET_HIVE_DROP_QUERY, and null when there is nothing to drop.
     * dropStagingTable resets it to null after a successful drop, so the later call from close
     * does not drop a second time.
     */
    protected String dropTableQuery = null;
    /**
     * Stays empty unless _DMX_TARGET_HIVE_TABLE_NAME is supplied; in this class it only fills in
     * the info, warning and error messages.
     */
    protected String finalTableName = "";
    protected final String serverMajorVersion = "_DMX_TARGET_HIVE_MAJOR_VERSION";
    protected final String serverMinorVersion = "_DMX_TARGET_HIVE_MINOR_VERSION";
    protected final String internalParameterPrefix = "_DMX_TARGET_";
    protected final String tableNameParameter = "_DMX_TARGET_HIVE_TABLE_NAME";
    protected final String maxRecordLengthParameter = "_DMX_MAX_RECORD_LENGTH";
    protected final String tableEmptyParameter = "_DMX_TARGET_HIVE_TABLE_EMPTY";
    protected final String fileFormatParameter = "_DMX_HIVEMETASTORE_FILEFORMAT";
    /**
     * One entry per requested field, in the order of fieldNames; createHCatFields builds it and
     * startNativeHCatWriter hands it to the writer.
     */
    protected ArrayList<DMXHCatalogField> referredHCatFieldInfos;
    protected JdbcHiveHCatIOWriter hCatIOWriter = null;
    /**
     * Non-null from startNativeHCatWriter until close(boolean, ...) clears it; writeRecords does
     * its work only while this is set.
     */
    protected JdbcHiveHCatNativeIOWriter nativeHCatIOWriter = null;

    /**
     * Supplies the record objects that fillWriteQueue fills. The same instance is passed to the
     * writer at initialization.
     */
    private RecyclingItemsFactory<JdbcHCatRecordImpl> itemsFactory;
    /**
     * The queue between the thread calling writeRecords, which offers records, and the writer
     * thread, which drains them.
     */
    private DynamicBufferManager<JdbcHCatRecordImpl> bufferManager;
    
    public static final long BUFFER_MANAGER_POOL_TIMEOUT = 1L;
    /**
     * The buffer starts at 1000 entries and may grow to 20000, so a slow writer makes offers wait
     * instead of letting memory grow without limit.
     */
    public static final int BUFFER_MANAGER_START_CAPACITY = 1000;
    public static final int BUFFER_MANAGER_MAX_CAPACITY = 20000;
    /**
     * Seconds each offer waits in fillWriteQueue before it checks the writer's health and tries
     * again.
     */
    public static final long BUFFER_MANAGER_OFFER_TIMEOUT = 30L;

    /**
     * Collects the messages for the one record being written; writeRecords clears it before each
     * record.
     */
    protected List<ConnectorMessage> errorMessagesDuringWrite = new ArrayList<ConnectorMessage>();
    /**
     * Counts records that were converted and queued without failure, not records committed; on
     * failure it becomes the reject count.
     */
    protected long recordsWrittenSuccessfully = 0;
    /**
     * Zero means no reject count has been set yet; in this class it is only ever set by copying
     * recordsWrittenSuccessfully.
     */
    protected long errorCount = 0;

    protected final String analyzeTableQueryParameter = "_DMX_TARGET_HIVE_ANALYZE_TABLE_QUERY";
    protected final String analyzeColumnsQueryParameter = "_DMX_TARGET_HIVE_ANALYZE_COLUMNS_QUERY";
    /**
     * Both analyze queries are null when there is nothing to run; analyzeStatistics sets each back
     * to null once it succeeds.
     */
    protected String analyzeTableQuery = null;
    protected String analyzeColumnsQuery = null;

    public JdbcHiveMetaStoreOutputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection, Properties connectionParameters,
        String sqlQuery, Connection.ObjectIdentifierType typeOfQuery, String objectIdentifierAlias, List<ConnectorMessage> messages) throws Exception {
        super(jdbcHiveMetaStore, jdbcConnection, connectionParameters, sqlQuery, typeOfQuery, objectIdentifierAlias, messages);
        // When the inherited flag is set, the SQL text runs during construction. An empty text or
        // a failing statement therefore throws out of the constructor.
        if (isInternalTargetSQLText) {
            executeSQLQuery(this.sqlQuery, messages);
        }
    }

    /**
     * Of the initializeIO overloads, only the six-argument one is supported; the others throw
     * UnsupportedOperationException.
     */
    @Override
    public int initializeIO(List<String> fieldNames, Map<String, String> parameters, List<ConnectorMessage> messages) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int initializeIO(List<String> fieldNames, Properties ioProperties, List<ConnectorMessage> messages) {
        throw new UnsupportedOperationException();
    }

    public int initializeIO(List<InternalTableMetadata> targetTableMetadataList, List<ConnectorMessage> messages) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns success unless an exception escapes. The staging, load and CDC helpers catch their
     * own SQL failures and return a failure code, which becomes the result here.
     */
    public int initializeIO(List<String> fieldNames, List<String> matchedColumnNames, List<String> notmatchedColumnNames,
        List<String> matchConditionColumnNames, Properties parameters, List<ConnectorMessage> messages) {
        int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        try {
            if (JdbcHiveMetaStore.isEdgeNodeInvocation()) {
                stagingTableName = parameters.getProperty("_DMX_TARGET_HIVE_STAGING_TABLE_NAME");
                // A create query ends the edge-node work for this call: no drop is registered and
                // no load runs.
                if (parameters.containsKey("_DMX_TARGET_HIVE_CREATE_QUERY")) {
                    statusCode = createStagingTable(parameters.getProperty("_DMX_TARGET_HIVE_CREATE_QUERY"),
                        stagingTableName, messages);
                } else {
                    if (parameters.containsKey("_DMX_TARGET_HIVE_DROP_QUERY")) {
                        // Kept in the field so that dropStagingTable here and close can run it
                        // later.
                        dropTableQuery = parameters.getProperty("_DMX_TARGET_HIVE_DROP_QUERY");
                        // Add shutdown hook for dropping the staging table
                        JdbcHiveMetaStoreIOChannelHelper.addShutdownHookForDropTable(dropTableQuery, connectionParameters);
                    }
                    if (parameters.containsKey("_DMX_TARGET_HIVE_TABLE_NAME")) {
                        finalTableName = parameters.getProperty("_DMX_TARGET_HIVE_TABLE_NAME");
                    }
                    // Only the first key found among insert, upsert and CDC-apply is run, in that
                    // order. With none of them present, the staging table is simply dropped.
                    if (parameters.containsKey("_DMX_TARGET_HIVE_INSERT_QUERY")) {
                        statusCode = loadDataUsingInsertSelectQuery(parameters.getProperty("_DMX_TARGET_HIVE_INSERT_QUERY"), messages);
                    } else if (parameters.containsKey("_DMX_TARGET_HIVE_UPSERT_QUERY")) {
                        statusCode = loadDataUsingMergeQuery(parameters.getProperty("_DMX_TARGET_HIVE_UPSERT_QUERY"), messages);
                    } else if (parameters.containsKey("_DMX_TARGET_HIVE_APPLYCDC_QUERY")) {
                        statusCode = applyCDCDataQuery(parameters.getProperty("_DMX_TARGET_HIVE_APPLYCDC_QUERY"), messages);
                    }
                    // Runs whatever the load status, so a failed load still drops the staging
                    // table. A failed drop only adds a warning and leaves the query set for close
                    // to retry.
                    dropStagingTable(messages);
                }
            } else { //jdbc when metastore used
                // The column list must be loaded before startNativeHCatWriter, because
                // createHCatFields looks up each field in currentFieldPropertyList.
                String key = getKeyForJDBCMetastore();
                currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, schemaName, messages);
                startNativeHCatWriter(fieldNames, messages);
            }
        } catch (Exception e) {
            // Any exception from either branch becomes one error message and a failure status;
            // nothing is rethrown to the caller.
            e.printStackTrace();
            JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
            statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }

        return statusCode;
    }

    /**
     * Per-table processing and event registration are not supported on this channel and throw.
     */
    public int beginDataProcessingForTable(String tableName, List<ConnectorMessage> messages) {
        throw new UnsupportedOperationException();
    }

    public int endDataProcessingForTable(String tableName, ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
        List<ConnectorMessage> messages) {
        throw new UnsupportedOperationException();
    }

    public void registerEvent(ConnectorEvent event) {
        throw new UnsupportedOperationException();
    }

    public void unregisterEvent(ConnectorEvent event) {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the field descriptions the native writer needs: for each name, its column index,
     * native type name, size and primary-key flag. For example, a usage indicator of 3 gives 3 & 1
     * = 1, a key column, and 2 gives 0, not a key.
     */
    protected void createHCatFields(List<String> fieldNames) throws Exception {
        referredHCatFieldInfos = new ArrayList<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            // The column position is stored in the field info next to the type, linking each
            // requested field to its entry in currentFieldPropertyList.
            int columnIndex = getCurrentFieldIndex(fieldNames.get(i));
            FieldProperties referredField = currentFieldPropertyList.get(columnIndex);
            boolean isPrimaryKey = false;
            // Bit 1 of the usage indicator marks a primary key column
            if ((referredField.getUsageIndicator() & 1) != 0) {
                isPrimaryKey = true;
            }
            DMXHCatalogField hCatFieldInfo =
                new DMXHCatalogField(referredField.getNativeTypeName(), referredField.getSize(), columnIndex, isPrimaryKey);
            referredHCatFieldInfos.add(hCatFieldInfo);
        }
    }

    /**
     * Expects currentFieldPropertyList to be loaded already. After this call, the writer thread is
     * running and consuming from bufferManager.
     */
    protected void startNativeHCatWriter(List<String> fieldNames, List<ConnectorMessage> messages) throws Exception {
        String key = getKeyForJDBCMetastore();
        createHCatFields(fieldNames);
        HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, messages);
        nativeHCatIOWriter = new JdbcHiveHCatNativeIOWriter();
        itemsFactory = new RecyclingItemsFactory<JdbcHCatRecordImpl>();
        bufferManager = new DynamicBufferManager<JdbcHCatRecordImpl>(BUFFER_MANAGER_START_CAPACITY, BUFFER_MANAGER_MAX_CAPACITY);

        // The file format is read from the metadata entry keyed "fileFormat:"; when that entry is
        // missing, null is passed.
        nativeHCatIOWriter.initializeForWrite(databaseNameInUrl, hiveMetadata.get("fileFormat:"), schemaName, unqualifiedTableName, referredHCatFieldInfos,
            currentFieldPropertyList, itemsFactory, bufferManager);
        // The thread must be started before any writeRecords call, or offers would only fill the
        // buffer until it reached capacity.
        nativeHCatIOWriter.start();
        // If the JVM exits while the process is still running, the hook closes and aborts this
        // writer. One hook is registered for each writer started.
        Runtime.getRuntime().addShutdownHook(new HiveHCatNativeWriteHookHandler(nativeHCatIOWriter));
    }

    /**
     * Runs the create statement and returns a status instead of throwing; the staging table name
     * appears only in the error message.
     */
    private int createStagingTable(String createTableQuery, String stagingTableName, List<ConnectorMessage> messages) {
        int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        try {
            executeSQLQuery(createTableQuery, messages);
        } catch (Exception sqlException) {
            // set, only if it failed to create the table.
            errorCount = recordsWrittenSuccessfully;
            JdbcUtility.printStackTraceIfNeeded(sqlException);
            JdbcUtility.addPropertyErrorMessage("SSJDBC-126", stagingTableName, sqlException.getLocalizedMessage(), messages);
            statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }
        return statusCode;
    }

    @Override
    public int writeRecord(Record record, List<ConnectorMessage> messages) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the insert-select that copies staged rows into the final table. The closing info
     * message is added only if the query returned, so a failure leaves only the start message and
     * the SSJDBC-127 error.
     */
    private int loadDataUsingInsertSelectQuery(String insertTableQuery, List<ConnectorMessage> messages) {
        int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        try {
            addPropertyInfoMessageIfNeeded("SSJDBC-189", stagingTableName, finalTableName, messages);
            executeSQLQuery(insertTableQuery, messages);
            addPropertyInfoMessageIfNeeded("SSJDBC-190", stagingTableName, finalTableName, messages);
        } catch (Exception sqlException) {
            // errorCount set, only if it failed to insert the rows.
            errorCount = recordsWrittenSuccessfully;
            JdbcUtility.printStackTraceIfNeeded(sqlException);
            JdbcUtility.addPropertyErrorMessage("SSJDBC-127", finalTableName, sqlException.getLocalizedMessage(), messages);
            statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }
        return statusCode;
    }

    /**
     * Same pattern as the insert load, with the merge query and its own message codes; on failure
     * it reports SSJDBC-169.
     */
    private int loadDataUsingMergeQuery(String upsertTableQuery, List<ConnectorMessage> messages) {
        int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        try {
            addPropertyInfoMessageIfNeeded("SSJDBC-191", stagingTableName, finalTableName, messages);
            executeSQLQuery(upsertTableQuery, messages);
            addPropertyInfoMessageIfNeeded("SSJDBC-192", stagingTableName, finalTableName, messages);
        } catch (Exception sqlException) {
            // errorCount set, only if it failed to insert the rows.
            errorCount = recordsWrittenSuccessfully;
            JdbcUtility.printStackTraceIfNeeded(sqlException);
            JdbcUtility.addPropertyErrorMessage("SSJDBC-169", finalTableName, sqlException.getLocalizedMessage(), messages);
            statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }
        return statusCode;
    }

    /**
     * Same pattern as the insert load, for the CDC-apply query; on failure it reports SSJDBC-170.
     */
    private int applyCDCDataQuery(String applyCDCDataQuery, List<ConnectorMessage> messages) {
        int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        try {
            addPropertyInfoMessageIfNeeded("SSJDBC-193", stagingTableName, finalTableName, messages);
            executeSQLQuery(applyCDCDataQuery, messages);
            addPropertyInfoMessageIfNeeded("SSJDBC-194", stagingTableName, finalTableName, messages);
        } catch (Exception sqlException) {
            // errorCount set, only if it failed to insert the rows.
            errorCount = recordsWrittenSuccessfully;
            JdbcUtility.printStackTraceIfNeeded(sqlException);
            JdbcUtility.addPropertyErrorMessage("SSJDBC-170", finalTableName, sqlException.getLocalizedMessage(), messages);
            statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }
        return statusCode;
    }

    /**
     * Each query runs at most once, since it is set to null after it succeeds. If the table query
     * fails, the column query is skipped in this call. Both stay set, and the failure only adds
     * the SSJDBC-154 warning.
     */
    protected void analyzeStatistics(List<ConnectorMessage> messages) {
        try {
            if (analyzeTableQuery != null) {
                JdbcUtility.addPropertyInfoMessage("SSJDBC-152", finalTableName, messages);
                executeSQLQuery(analyzeTableQuery, messages);
                analyzeTableQuery = null;
            }
            if (analyzeColumnsQuery != null) {
                JdbcUtility.addPropertyInfoMessage("SSJDBC-153", finalTableName, messages);
                executeSQLQuery(analyzeColumnsQuery, messages);
                analyzeColumnsQuery = null;
            }
        } catch (Exception sqlException) {
            JdbcUtility.printStackTraceIfNeeded(sqlException);
            JdbcUtility.addPropertyWarningMessage("SSJDBC-154", sqlException.getLocalizedMessage(), messages);
        }
    }

    /**
     * Safe to call repeatedly: after one successful drop the query is null and later calls do
     * nothing. A failure leaves the query set and adds only a warning.
     */
    protected void dropStagingTable(List<ConnectorMessage> messages) {
        try {
            if (dropTableQuery != null) {
                executeSQLQuery(dropTableQuery, messages);
                dropTableQuery = null;
            }
        } catch (Exception sqlException) {
            JdbcUtility.printStackTraceIfNeeded(sqlException);
            JdbcUtility.addPropertyWarningMessage("SSJDBC-128", getTableNameOrAlias(), sqlException.getLocalizedMessage(), messages);
        }
    }

    /**
     * Truncate table if the disposition is TRUNCATE
     *
     * @param parameters the connection parameters
     * @param messages the list collecting connector messages
     * @throws Exception In case of any errors
     */
    protected void truncateTableIfNeeded(Properties parameters, List<ConnectorMessage> messages) throws Exception {
        String disposition = parameters.getProperty("_DISPOSITION");
        // A missing disposition gives null, which does not match, so nothing is truncated. The
        // match ignores case, so "truncate" also triggers the truncate.
        if ("TRUNCATE".equalsIgnoreCase(disposition)) {
            // The table name is delimited together with databaseNameInUrl before it is put into
            // the statement text.
            String truncateTableQuery = "truncate table " + DbmsUtility.delimitIdentifierName(databaseNameInUrl, tableName);
            executeSQLQuery(truncateTableQuery, messages);
        }
    }

    /**
     * Drops any staging table still pending before the inherited close runs; close(boolean, ...)
     * ends through this method.
     */
    @Override
    public int close(List<ConnectorMessage> messages) {
        dropStagingTable(messages);
        return super.close(messages);
    }

    @Override
    protected void executeSQLQuery(String sqlQuery, List<ConnectorMessage> messages) throws SQLException {

        // A null or empty query is not run; it raises SQLException("Failure"), which callers here
        // turn into a failure status or a warning.
        if ((sqlQuery != null) && (!sqlQuery.isEmpty())) {
            logger.debug("executeSQLQuery =" + sqlQuery);
            java.sql.Connection sqlConnection = jdbcConnection.getSQLConnection(messages);
            if (sqlConnection != null) {
                // Execute the query
                Statement statement = sqlConnection.createStatement();
                // The statement is prepared first. The helper then splits the text into separate
                // statements and runs them all on this one Statement.
                prepareEnvironmentForExecutingQuery(statement);
                JdbcHiveMetaStoreIOChannelHelper.parseMultipleStatementsAndExecute(sqlQuery, statement, connectionParameters);
                statement.close();
                return;
            } else {
                // With no SQL connection available, this throws an unchecked exception carrying
                // the SSJDBC-102 message, not an SQLException.
                throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-102"));
            }
        } else {
            throw (new SQLException("Failure"));
        }
    }

    /**
     * Feeds a batch to the writer thread one record at a time. Rejected records go into
     * rejectRecordInfo, keyed by record number, and the method returns success unless some
     * record's status stayed non-success after handleRejectedRecords.
     */
    public int writeRecords(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo, long startRecordNumber,
        List<ConnectorMessage> messages) {

        int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        // Numbers start after startRecordNumber: with a start of 100 and three records, they are
        // numbered 101, 102 and 103.
        long recordNumberBeingProcessed = startRecordNumber;
        if (nativeHCatIOWriter != null) {
            // An error already reported by the writer thread fails the whole batch with an
            // exception before any record is queued.
            String errorMessageFromWriterThread = nativeHCatIOWriter.getLastErrorMessage();
            if (errorMessageFromWriterThread != null) {
                throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-177", errorMessageFromWriterThread));
            }
            for (Record individualRecord : writableRecordList) {
                recordNumberBeingProcessed++;
                errorMessagesDuringWrite.clear(); // reset the previous error messages, else the error info will be wrongly set.
                // errorMessagesDuringWrite is passed as the message list, so conversion and
                // queueing errors are attached to this record alone.
                int recordStatus = fillWriteQueue(individualRecord, errorMessagesDuringWrite);
                // Handle return code and exception details.
                recordStatus = handleRejectedRecords(recordStatus, rejectRecordInfo, recordNumberBeingProcessed, messages);
                if (recordStatus != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
                    writeStatus = recordStatus;
                }
            }
        } else {
            assert (false) : "Unreacheable code";
        }
        // A failure status of any record handled is kept, so later successes do not overwrite it.
        return writeStatus;
    }

    public int writeRecordsWait(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
        Map<String, Exception> exceptionList, ConcurrentMap<String, Boolean> returnCodes, long startRecordNumber,
        List<ConnectorMessage> messages) {

        throw new UnsupportedOperationException();
    }

    public int writeRecordsWait(List<Record> writableRecordList, ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
        List<ConnectorMessage> messages) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes an item from the factory, converts the record into it, and queues it only when the
     * conversion succeeded. Any exception, including a dead writer, becomes a failure status plus
     * a message in the per-record list.
     */
    private int fillWriteQueue(Record individualRecord, List<ConnectorMessage> messages) {
        int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        try {
            JdbcHCatRecordImpl jdbcHCatRecord = itemsFactory.getNewItem(JdbcHCatRecordImpl.class);
            writeStatus = nativeHCatIOWriter.convertDMXRecord2HCatRecord(individualRecord, jdbcHCatRecord, messages);
            // The offer waits up to BUFFER_MANAGER_OFFER_TIMEOUT seconds per attempt and is
            // repeated until the writer thread frees space in the buffer, and fails once the
            // writer thread has reported an error or stopped.
            if (DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode() == writeStatus) {
                // Retry the offer until the record is queued.
                while (!bufferManager.offer(jdbcHCatRecord, BUFFER_MANAGER_OFFER_TIMEOUT, TimeUnit.SECONDS)) {
                    String errorMessageFromWriterThread = nativeHCatIOWriter.getLastErrorMessage();
                    if (errorMessageFromWriterThread != null || !nativeHCatIOWriter.isAlive()) {
                        // When the thread has stopped without an error message, String.valueOf
                        // makes the message text "null".
                        throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-177", String.valueOf(errorMessageFromWriterThread)));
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
     * On failure, stores the record's messages under its number. For example, record 102 failing
     * with one message gives an entry 102 mapped to a one-element list. Any other status counts
     * the record as written and passes its messages on.
     */
    protected int handleRejectedRecords(int writeStatus, Map<Long, List<ConnectorMessage>> rejectRecordInfo, long recordNumberBeingProcessed,
        List<ConnectorMessage> messages) {
        if (DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode() == writeStatus) {
            // A copy is needed because errorMessagesDuringWrite is cleared for the next record;
            // storing the list itself would leave every entry empty.
            rejectRecordInfo.put(recordNumberBeingProcessed, new ArrayList<>(errorMessagesDuringWrite));
            if (!JdbcHiveMetaStore.isHadoopInvocation()) {
                // Outside a Hadoop invocation, a rejected record does not fail the batch; only
                // under Hadoop does the failure code reach writeRecords.
                writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
            }
        } else {
            recordsWrittenSuccessfully++;
            // Messages from a record that did not fail, such as conversion warnings, go into the
            // caller's list.
            messages.addAll(errorMessagesDuringWrite);
        }
        return writeStatus;
    }

    /**
     * Needs no extra setup on this channel and reports success without reading its arguments.
     */
    public int additionalInitializeIO(List<FieldProperties> layout, Map<String, String> parameters, List<ConnectorMessage> messages) {
        return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    }

    /**
     * Order matters: the writer is closed and joined, so every queued record is drained, before
     * its error state is read and it is committed or aborted. The reject count is published and
     * close(messages) drops any staging table.
     */
    public int close(boolean isSuccessful, AtomicLong additionalRejectedRecords, List<ConnectorMessage> messages) {
        if (nativeHCatIOWriter != null) {
            try {
                nativeHCatIOWriter.close();
                // join waits for the writer thread to finish, so the error check and the commit
                // see its final state.
                nativeHCatIOWriter.join();
                String errorMessageFromWriterThread = nativeHCatIOWriter.getLastErrorMessage();
                if (errorMessageFromWriterThread != null) {
                    isSuccessful = false;
                    JdbcUtility.addPropertyErrorMessage("SSJDBC-177", errorMessageFromWriterThread, messages);
                }
                if (isSuccessful)
                    nativeHCatIOWriter.commit(messages);
                else
                    nativeHCatIOWriter.abort();
                // An aborted writer makes the outcome a failure and counts every record written so
                // far as rejected.
                if (nativeHCatIOWriter.isAborted()) {
                    isSuccessful = false;
                    errorCount = recordsWrittenSuccessfully;
                }
            } catch (Exception e) {
                JdbcUtility.printStackTraceIfNeeded(e);
                JdbcUtility.addErrorMessage(e.toString(), messages);
                isSuccessful = false;
            } finally {
                // Cleared even when an exception occurs, so a second call skips this block and the
                // shutdown-hook writer is no longer referenced here.
                nativeHCatIOWriter = null;
            }
        }
        if (!isSuccessful) {
            // For example, 500 records queued and a failed commit with no earlier count give
            // errorCount 500. An earlier nonzero count is kept as it is.
            if (errorCount == 0) {
                // no error count set yet, so every written record counts as rejected.
                errorCount = recordsWrittenSuccessfully;
            }
        }
        additionalRejectedRecords.set(errorCount);
        // Runs on success and on failure, so the staging drop and the inherited close are not
        // skipped; a failure overrides its status.
        int statusCode = close(messages);
        if (!isSuccessful) {
            statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }

        return statusCode;
    }

    /**
     * The JVM shutdown hook registered by startNativeHCatWriter. It keeps its own reference to the
     * writer, so it still reaches the writer after close(boolean, ...) has cleared the field.
     */
    static class HiveHCatNativeWriteHookHandler extends Thread {
        private JdbcHiveHCatNativeIOWriter nativeHCatIOWriter;

        public HiveHCatNativeWriteHookHandler(JdbcHiveHCatNativeIOWriter nativeHCatIOWriter) {
            this.nativeHCatIOWriter = nativeHCatIOWriter;
        }

        @Override
        public void run() {
            try {
                // The writer is closed before it is aborted, the same order close(boolean, ...)
                // uses; exceptions are only printed, since nothing can report them at shutdown.
                nativeHCatIOWriter.close();
                nativeHCatIOWriter.abort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changing IO properties after initialization is not supported on this channel.
     */
    public void updateIOProperties(Properties ioProperties) {
        throw new UnsupportedOperationException();
    }

}
