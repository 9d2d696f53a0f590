/*
 * Writes connector records into a Spark SQL table described by a Hive metastore, picking one of
 * three write paths when the record-based initializeIO runs. An edge-node run delegates to the
 * parent class when a staging table is named, then runs the statistics queries. A cluster or
 * parallel-ingest run starts a background JdbcSparkNativeWriter fed through a shared
 * DynamicBufferManager, and any other run builds a JdbcSparkIOWriter that writes each record to
 * standard output. writeRecords sends each record to whichever writer exists, and the
 * three-argument close ends, commits or aborts the native writer before the parent's close runs.
 * The table-metadata initializeIO instead creates a JdbcCloudDWReplicationImpl, which the table,
 * event and CDC write calls forward to, so that initializeIO must run before them.
 */
package com.melrotra.dmx.generic.impl.sparksql;

import com.melrotra.dmexpress.spark.ConnectSparkField;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.ParameterMetadata.EnumDescription;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEvent;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.impl.JdbcConnectionImpl;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreOutputChannelImpl;
import com.melrotra.dmx.generic.impl.JdbcSparkIOWriter;
import com.melrotra.dmx.generic.impl.JdbcSparkNativeWriter;
import com.melrotra.dmx.generic.impl.JdbcSparkRecord;
import com.melrotra.dmx.generic.impl.cloudDWReplication.JdbcCloudDWReplicationImpl;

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
 * Extends the Hive metastore output channel and reads or writes state inherited from it, such as
 * tableName, schemaName, currentFieldPropertyList, recordsWrittenSuccessfully, errorCount and
 * errorMessagesDuringWrite.
 */
public class JdbcSparkSQLOutputChannelImpl extends JdbcHiveMetaStoreOutputChannelImpl {

    private static final Logger logger = LogManager.getLogger(JdbcSparkSQLOutputChannelImpl.class);

    /**
     * Set only by the table-metadata initializeIO and null otherwise; the forwarding methods that
     * do not test it for null need that initializeIO to have run first.
     */
    private JdbcCloudDWReplicationImpl m_replicationOutputChannel = null;
    /**
     * One ConnectSparkField per entry of fieldNames, in the same order, rebuilt by
     * createSparkFields and handed to whichever writer is created.
     */
    private ArrayList<ConnectSparkField> referredSparkFieldInfos;
    /**
     * Created only on the standard-output path; writeRecords uses it when no native writer exists
     * and the run is a Hadoop invocation.
     */
    private JdbcSparkIOWriter sparkIOWriter = null;
    /**
     * Non-null from startNativeSparkWriter until the three-argument close sets it back to null;
     * writeRecords tests it first, so while it is set the queue path always wins.
     */
    private JdbcSparkNativeWriter nativeSparkWriter = null;
    /**
     * Both this and bufferManager are created together in startNativeSparkWriter and passed to the
     * writer, so they are shared between the calling thread, which fills and offers records, and
     * the writer thread.
     */
    private RecyclingItemsFactory<JdbcSparkRecord> itemsFactory;
    /**
     * Sized by BUFFER_MANAGER_START_CAPACITY and BUFFER_MANAGER_MAX_CAPACITY; a timed offer that
     * returns false is treated by fillWriteQueue as not yet accepted, which holds writeRecords
     * back to the writer's pace.
     */
    private DynamicBufferManager<JdbcSparkRecord> bufferManager;

    /**
     * All setup is done by the parent; no writer exists until an initializeIO call creates one.
     */
    public JdbcSparkSQLOutputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection, Properties connectionParameters, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery, String objectIdentifierAlias, List<ConnectorMessage> messages) throws Exception {
        super(jdbcHiveMetaStore, jdbcConnection, connectionParameters, sqlQuery, typeOfQuery, objectIdentifierAlias, messages);
    }

    /**
     * Chooses the write path from static invocation flags on JdbcHiveMetaStore, tested in the
     * order edge node, then cluster or parallel ingest, then anything else. An exception inside
     * the try, such as a missing _DMX_MAX_RECORD_LENGTH, is reported as a message plus a failure
     * code instead of being thrown.
     */
    @Override
    public int initializeIO(List<String> fieldNames, List<String> matchedColumnNames, List<String> notmatchedColumnNames,
            List<String> matchConditionColumnNames, Properties parameters, List<ConnectorMessage> messages) {
        int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

        // This parse sits outside the try block, so a non-numeric value throws
        // NumberFormatException out of this method rather than producing a failure code.
        if (parameters.containsKey("_DMX_TARGET_ROWS_INSERTED")) {
            recordsWrittenSuccessfully = Long.valueOf(parameters.getProperty("_DMX_TARGET_ROWS_INSERTED"));
        }

        try {
            if (JdbcHiveMetaStore.isEdgeNodeInvocation()) {

                // Without a staging table name the parent initializeIO is skipped and statusCode
                // stays at success, so the statistics step below still runs.
                if (parameters.containsKey("_DMX_TARGET_HIVE_STAGING_TABLE_NAME")) {
                    statusCode = super.initializeIO(fieldNames, matchedColumnNames, notmatchedColumnNames,
                            matchConditionColumnNames, parameters, messages);
                }

                if (statusCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
                    // Each analyze query is stored only when its parameter is present;
                    // analyzeStatistics then runs whether or not either was supplied, as long as
                    // the parent step succeeded or was skipped.
                    if (parameters.containsKey("_DMX_TARGET_HIVE_ANALYZE_TABLE_QUERY")) {
                        this.analyzeTableQuery = parameters.getProperty("_DMX_TARGET_HIVE_ANALYZE_TABLE_QUERY");
                    }
                    if (parameters.containsKey("_DMX_TARGET_HIVE_ANALYZE_COLUMNS_QUERY")) {
                        this.analyzeColumnsQuery = parameters.getProperty("_DMX_TARGET_HIVE_ANALYZE_COLUMNS_QUERY");
                    }

                    this.analyzeStatistics(messages);
                }
            } else if (JdbcHiveMetaStore.isRunningSNEOnCluster() || JdbcHiveMetaStore.isHadoopClusterWrite() || JdbcHiveMetaStore.isDBParallelIngestInvocation()) {
                assert false : "Unreacheable code";
                String key = this.getKeyForJDBCMetastore();
                // Column metadata has to be loaded before startNativeSparkWriter, because
                // createSparkFields looks up each field in currentFieldPropertyList by index.
                this.currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, this.schemaName, messages);
                startNativeSparkWriter(fieldNames, matchedColumnNames, notmatchedColumnNames, parameters, messages);
            } else {
                String key = this.getKeyForJDBCMetastore();
                this.currentFieldPropertyList = jdbcHiveMetaStore.getColumnList(key, this.schemaName, messages);
                // Integer.valueOf throws NumberFormatException when this property is absent or not
                // numeric, and the catch below turns that into a failure code.
                String maxRecordLengthString = parameters.getProperty("_DMX_MAX_RECORD_LENGTH");
                int maxRecordLength = Integer.valueOf(maxRecordLengthString).intValue();
                createSparkFields(fieldNames, parameters);
                // Created after createSparkFields because it takes referredSparkFieldInfos along
                // with the field names and maximum record length.
                sparkIOWriter = new JdbcSparkIOWriter(maxRecordLength, fieldNames, referredSparkFieldInfos);
            }
        } catch (Exception e) {
            // The stack trace is always printed on this path, and the exception's message, which
            // can be null, becomes the error message.
            e.printStackTrace();
            JdbcUtility.addErrorMessage(e.getMessage(), messages);
            statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }
        return statusCode;
    }

    /**
     * Maps each incoming field name to its column in the metastore column list and records the
     * native type name, size, scale and column index plus two key flags. addDMXCDCColumns runs
     * before the loop, so its work on the column state is done before any lookup. Bit 0 of the
     * usage indicator marks a primary key and bit 1 a partition column: an indicator of 3 sets
     * both, 2 sets only the partition flag, and 0 sets neither.
     */
    private void createSparkFields(List<String> fieldNames, Properties parameters) throws Exception {
        addDMXCDCColumns(parameters);

        // A new list on every call, so running this twice replaces the earlier field list instead
        // of appending to it.
        this.referredSparkFieldInfos = new ArrayList<ConnectSparkField>();
        for (int i = 0; i < fieldNames.size(); i++) {
            // If the index returned is outside currentFieldPropertyList, get throws
            // IndexOutOfBoundsException and the calling initializeIO reports failure.
            int columnIndex = getCurrentFieldIndex(fieldNames.get(i));
            FieldProperties referredField = currentFieldPropertyList.get(columnIndex);

            //set PrimaryKey & PartitionKey information
            boolean isPrimaryKey = false;
            if ((referredField.getUsageIndicator() & 1) != 0x00) {
                isPrimaryKey = true;
            }

            boolean isPartition = false;
            if ((referredField.getUsageIndicator() & 2) != 0x00) {
                isPartition = true;
            }
            ConnectSparkField sparkFieldInfo = new ConnectSparkField(fieldNames.get(i), referredField.getNativeTypeName(),
                    referredField.getSize(), referredField.getScale(), columnIndex, isPrimaryKey, isPartition);
            referredSparkFieldInfos.add(sparkFieldInfo);
        }
    }

    /**
     * Builds the field list, reads the table properties, creates the shared record pool and
     * buffer, then configures and starts the writer thread. initializeForWrite needs
     * referredSparkFieldInfos and both shared objects, so they are built first, and start follows
     * it so the thread begins with its configuration in place.
     */
    protected void startNativeSparkWriter(List<String> fieldNames, List<String> matchedColumnNames,
                                          List<String> notmatchedColumnNames, Properties parameters,
                                          List<ConnectorMessage> messages) throws Exception {
        String key = this.getKeyForJDBCMetastore();
        createSparkFields(fieldNames, parameters);
        HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, this.schemaName, messages);
        nativeSparkWriter = new JdbcSparkNativeWriter();
        itemsFactory = new RecyclingItemsFactory<JdbcSparkRecord>();
        bufferManager = new DynamicBufferManager<JdbcSparkRecord>(BUFFER_MANAGER_START_CAPACITY, BUFFER_MANAGER_MAX_CAPACITY);

        // The table property map uses keys ending in a colon, so "fileFormat:" with the colon
        // selects the storage format; the CDC operation and sequence column names may be null when
        // those parameters are absent.
        nativeSparkWriter.initializeForWrite(this.tableName, hiveMetadata.get("fileFormat:"),
                referredSparkFieldInfos, this.currentFieldPropertyList, matchedColumnNames, notmatchedColumnNames,
                parameters.getProperty("_DMX_TARGET_CDC_OPERATION_COLUMN_NAME"),
                parameters.getProperty("_DMX_TARGET_CDC_SEQUENCE_COLUMN_NAME"),
                itemsFactory, bufferManager);
        nativeSparkWriter.start();
        // Registered on every call with the writer captured at that moment; this class never
        // removes it, so at JVM exit it also acts on a writer that close has already finished.
        Runtime.getRuntime().addShutdownHook(new SparkNativeWriteHookHandler(nativeSparkWriter));
    }

    /**
     * Replication path: builds the helper from the table list and the database name in the URL,
     * and returns the status of its job and task generation unchanged.
     */
    @Override
    public int initializeIO(List<InternalTableMetadata> targetTableMetadataList,
                              List<ConnectorMessage> messages) {
        int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

        m_replicationOutputChannel = new JdbcCloudDWReplicationImpl(jdbcHiveMetaStore, connectionParameters, targetTableMetadataList, databaseNameInUrl);
        status = m_replicationOutputChannel.generateDMXJobsAndTasks(messages);
        return status;
    }

    /**
     * Forwards to the replication helper, as do the table end, event and CDC write methods below;
     * none of them tests the helper for null.
     */
    @Override
    public int beginDataProcessingForTable(String tableName, List<ConnectorMessage> messages) {
        return m_replicationOutputChannel.beginDataProcessingForTable(tableName, messages);
    }

    @Override
    public int endDataProcessingForTable(String tableName, ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus,
            List<ConnectorMessage> messages) {
        return m_replicationOutputChannel.endDataProcessingForTable(tableName, completionStatus, messages);
    }

    @Override
    public void registerEvent(ConnectorEvent e) {
        m_replicationOutputChannel.registerEvent(e);
    }

    @Override
    public void unregisterEvent(ConnectorEvent e) {
        m_replicationOutputChannel.unregisterEvent(e);
    }

    /**
     * The one forwarder that tests for the helper, so on the record path it does nothing.
     */
    @Override
    public void updateIOProperties(Properties ioProperties) {
        if (m_replicationOutputChannel != null)
            m_replicationOutputChannel.updateIOProperties(ioProperties);
    }

    /**
     * Starts from the parent's list and code, then appends this channel's parameters only when a
     * list is given and a table is set. With a null list the parent's code is returned as is;
     * otherwise the code is replaced by success or failure from this block alone, which also
     * replaces a failure code the parent returned.
     */
    @Override
    public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages) {
        int code = super.getParameters(parameterMetadata, messages);

        if (parameterMetadata != null) {
            try {
                if (this.tableName != null) {
                    String key = this.getKeyForJDBCMetastore();
                    // Fetched before anything is added, so a failed lookup jumps to the catch
                    // before this method appends any parameter.
                    HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, this.schemaName, messages);

                    ParameterMetadata analyzeTableParam = new ParameterMetadata();
                    // Every description below follows the same pattern: a default, a short name
                    // and description taken from the message table, a DTL keyword, a type, an enum
                    // choice list that is empty except for the codec, and not required.
                    analyzeTableParam.setDefaultValue("");
                    analyzeTableParam.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-155"));
                    analyzeTableParam.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-156"));
                    analyzeTableParam.setDtlKeyword("ANALYZETABLESTATISTICS");
                    analyzeTableParam.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_BOOL);
                    analyzeTableParam.setEnumDescriptions(new ArrayList<EnumDescription>());
                    analyzeTableParam.setRequired(false);
                    parameterMetadata.add(analyzeTableParam);

                    ParameterMetadata analyzeColumnsParam = new ParameterMetadata();
                    analyzeColumnsParam.setDefaultValue("");
                    analyzeColumnsParam.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-157"));
                    analyzeColumnsParam.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-158"));
                    analyzeColumnsParam.setDtlKeyword("ANALYZECOLUMNSTATISTICS");
                    analyzeColumnsParam.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_BOOL);
                    analyzeColumnsParam.setEnumDescriptions(new ArrayList<EnumDescription>());
                    analyzeColumnsParam.setRequired(false);
                    parameterMetadata.add(analyzeColumnsParam);

                    // The same MAXPARALLELSTREAMS keyword is passed again to
                    // getParametersFromIniFile further down.
                    ParameterMetadata maximumConcurrency = new ParameterMetadata();
                    maximumConcurrency.setDefaultValue("");
                    maximumConcurrency.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-129"));
                    maximumConcurrency.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-130"));
                    maximumConcurrency.setDtlKeyword("MAXPARALLELSTREAMS");
                    maximumConcurrency.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_NUMBER);
                    maximumConcurrency.setEnumDescriptions(new ArrayList<EnumDescription>());
                    maximumConcurrency.setRequired(false);
                    parameterMetadata.add(maximumConcurrency);

                    //Work table: codec
                    ParameterMetadata workCodec = new ParameterMetadata();
                    // The only fixed parameter with a non-empty default, and that default equals
                    // the first of the seven codec choices.
                    workCodec.setDefaultValue("uncompressed");
                    workCodec.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
                    workCodec.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
                    workCodec.setDtlKeyword("WORKTABLECODEC");
                    workCodec.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_ENUM);

                    // Choices appear in this order, and each choice uses the same text as its DTL
                    // keyword and its display name.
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

                    //Work table: location
                    ParameterMetadata workTableLocation = new ParameterMetadata();
                    workTableLocation.setDefaultValue("");
                    workTableLocation.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-142"));
                    workTableLocation.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-143"));
                    workTableLocation.setDtlKeyword("WORKTABLEDIRECTORY");
                    workTableLocation.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
                    workTableLocation.setEnumDescriptions(new ArrayList<EnumDescription>());
                    workTableLocation.setRequired(false);
                    parameterMetadata.add(workTableLocation);

                    //Work table: schema
                    ParameterMetadata workSchema = new ParameterMetadata();
                    workSchema.setDefaultValue("");
                    workSchema.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
                    workSchema.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-145"));
                    workSchema.setDtlKeyword("WORKTABLESCHEMA");
                    workSchema.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
                    workSchema.setEnumDescriptions(new ArrayList<EnumDescription>());
                    workSchema.setRequired(false);
                    parameterMetadata.add(workSchema);

                    // Each call pairs a _DMX_INTERNAL_ name with a DTL keyword and passes the same
                    // list, so whatever these calls add lands after the fixed parameters above, in
                    // call order.
                    getParametersFromIniFile("_DMX_INTERNAL_MAXWORKFILESIZE",
                            "MAXWORKFILESIZE", parameterMetadata);

                    getParametersFromIniFile("_DMX_INTERNAL_MAXPARALLELSTREAMS",
                            "MAXPARALLELSTREAMS", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEDIRECTORY",
                            "WORKTABLEDIRECTORY", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_WORKTABLESCHEMA",
                            "WORKTABLESCHEMA", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEENCRYPTION",
                            "WORKTABLEENCRYPTION", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_WORKTABLECODEC",
                            "WORKTABLECODEC", parameterMetadata);

                    getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEYID",
                            "AWSACCESSKEYID", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEY",
                            "AWSACCESSKEY", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_AWSTOKEN",
                            "AWSTOKEN", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_IAMROLE",
                            "IAMROLE", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_AWSSAMLIDPPLUGIN",
                            "AWSSAMLIDPPLUGIN", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_DBFSMOUNTPOINT",
                            "DBFSMOUNTPOINT", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_LOADVIADBFS",
                            "LOADVIADBFS", parameterMetadata);

                    getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGEACCESSKEY",
                            "AZURESTORAGEACCESSKEY", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGESASTOKEN",
                            "AZURESTORAGESASTOKEN", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTID",
                            "AZURECLIENTID", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_AZURETENANTID",
                            "AZURETENANTID", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET",
                            "AZURECLIENTSECRET", parameterMetadata);
                    getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET_REPO",
                            "AZURECLIENTSECRET_REPO", parameterMetadata);

                    getParametersFromIniFile("_DMX_INTERNAL_GSSERVICEKEYPATH",
                            "GSSERVICEKEYPATH", parameterMetadata);

                    // The rest exposes table properties as parameters, carrying each value in the
                    // default value; a null map adds none of them.
                    if(hiveMetadata!=null){
                        ParameterMetadata tmpParameterMetadata = new ParameterMetadata();
                        // Location, staging table, product name and file format are added even
                        // when the map lacks the key, giving a null default, while Transactional
                        // and isTableEmpty are added only when present.
                        tmpParameterMetadata.setDefaultValue(hiveMetadata.get("Location:"));
                        tmpParameterMetadata.setShortName("METADATA_FILE_LOCATION");
                        tmpParameterMetadata.setDescription("METADATA_FILE_LOCATION");
                        tmpParameterMetadata.setDtlKeyword("_DMX_TARGET_HIVE_METADATA_FILE_LOCATION");
                        tmpParameterMetadata.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
                        tmpParameterMetadata.setEnumDescriptions(new ArrayList<EnumDescription>());
                        tmpParameterMetadata.setRequired(false);
                        parameterMetadata.add(tmpParameterMetadata);

                        tmpParameterMetadata = new ParameterMetadata();
                        tmpParameterMetadata.setDefaultValue(hiveMetadata.
                                get("TargetStagingTable:"));
                        tmpParameterMetadata.setShortName("TARGET_STAGING_TABLE_NAME");
                        tmpParameterMetadata.setDescription("TARGET_STAGING_TABLE_NAME");
                        // The staging table is published under the same keyword that the edge-node
                        // branch of initializeIO tests for.
                        tmpParameterMetadata.setDtlKeyword("_DMX_TARGET_HIVE_STAGING_TABLE_NAME");
                        tmpParameterMetadata.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
                        tmpParameterMetadata.setEnumDescriptions(new ArrayList<EnumDescription>());
                        tmpParameterMetadata.setRequired(false);
                        parameterMetadata.add(tmpParameterMetadata);

                        tmpParameterMetadata = new ParameterMetadata();
                        tmpParameterMetadata.setDefaultValue(hiveMetadata.
                                get("DatabaseProductName:"));
                        tmpParameterMetadata.setShortName("DATABASE_PRODUCT_NAME");
                        tmpParameterMetadata.setDescription("DATABASE_PRODUCT_NAME");
                        tmpParameterMetadata.setDtlKeyword("_DMX_TARGET_HIVE_DATABASE_PRODUCT_NAME");
                        tmpParameterMetadata.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
                        tmpParameterMetadata.setEnumDescriptions(new ArrayList<EnumDescription>());
                        tmpParameterMetadata.setRequired(false);
                        parameterMetadata.add(tmpParameterMetadata);

                        String parameterValue = hiveMetadata.get("Transactional:");
                        if (parameterValue != null) {
                            tmpParameterMetadata = new ParameterMetadata();
                            tmpParameterMetadata.setDefaultValue(parameterValue);
                            tmpParameterMetadata.setShortName("TRANSACTION_FLAG");
                            tmpParameterMetadata.setDescription("TRANSACTION_FLAG");
                            tmpParameterMetadata.setDtlKeyword("_DMX_TARGET_HIVE_TRANSACTIONAL_FLAG");
                            tmpParameterMetadata.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
                            tmpParameterMetadata.setEnumDescriptions(new ArrayList<EnumDescription>());
                            tmpParameterMetadata.setRequired(false);
                            parameterMetadata.add(tmpParameterMetadata);
                        }

                        parameterValue = hiveMetadata.get("isTableEmpty:");
                        if (parameterValue != null) {
                            tmpParameterMetadata = new ParameterMetadata();
                            tmpParameterMetadata.setDefaultValue(parameterValue);
                            tmpParameterMetadata.setShortName("TABLE_EMPTY_FLAG");
                            tmpParameterMetadata.setDescription("TABLE_EMPTY_FLAG");
                            tmpParameterMetadata.setDtlKeyword("_DMX_TARGET_HIVE_TABLE_EMPTY");
                            tmpParameterMetadata.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
                            tmpParameterMetadata.setEnumDescriptions(new ArrayList<EnumDescription>());
                            tmpParameterMetadata.setRequired(false);
                            parameterMetadata.add(tmpParameterMetadata);
                        }

                        // Show file format in metadata
                        tmpParameterMetadata = new ParameterMetadata();
                        tmpParameterMetadata.setDefaultValue(hiveMetadata.get("fileFormat:"));
                        tmpParameterMetadata.setShortName("FILE_FORMAT");
                        tmpParameterMetadata.setDescription("FILE_FORMAT");
                        tmpParameterMetadata.setDtlKeyword("_DMX_HIVEMETASTORE_FILEFORMAT");
                        tmpParameterMetadata.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
                        tmpParameterMetadata.setEnumDescriptions(new ArrayList<EnumDescription>());
                        tmpParameterMetadata.setRequired(false);
                        parameterMetadata.add(tmpParameterMetadata);
                    }
                }

                // Also reached when tableName is null, in which case success is reported with only
                // the parent's entries in the list.
                code = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
            } catch (Exception e) {
                // Unlike initializeIO, the stack trace is printed only when the utility decides it
                // is needed.
                JdbcUtility.printStackTraceIfNeeded(e);
                JdbcUtility.addErrorMessage(e.getMessage(), messages);
                code = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
            }
        }
        return code;
    }

    /**
     * Overrides the parent's preparation entirely: the Hive environment is read through the helper
     * from the statement before a query runs.
     */
    @Override
    protected void prepareEnvironmentForExecutingQuery(Statement statement) throws SQLException {
        JdbcHiveMetaStoreIOChannelHelper.retrieveHiveEnv(statement);
    }
    /**
     * The reject-info variant of the waiting write is not supported here; only the CDC completion
     * variant below is.
     */
    @Override
    public int writeRecordsWait(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
            Map<String, Exception> exceptionList, ConcurrentMap<String, Boolean> returnCodes, long startRecordNumber,
            List<ConnectorMessage> messages) {
        throw new UnsupportedOperationException();
    }

    /**
     * Forwards the whole list to the replication helper, which reports per-table completion
     * through completionStatus.
     */
    @Override
    public int writeRecordsWait(List<Record> writableRecordList,
            ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, List<ConnectorMessage> messages) {
        assert (m_replicationOutputChannel != null) : "replicationOutputChannel is not initialized";
        return m_replicationOutputChannel.writeRecordsWait(writableRecordList, completionStatus, messages);
    }

    /**
     * Records are numbered from startRecordNumber + 1: with startRecordNumber 100 and three
     * records, handleRejectedRecords sees 101, 102 and 103. An error already recorded by the
     * writer thread throws RuntimeException before any record is handled, while a failure on one
     * record only changes the returned status and the loop goes on with the next.
     */
    @Override
    public int writeRecords(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo,
            long startRecordNumber, List<ConnectorMessage> messages) {
        int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        long recordNumberBeingProcessed = startRecordNumber;

        if (nativeSparkWriter != null) {
            String errorMessageFromWriterThread = nativeSparkWriter.getLastErrorMessage();
            if (errorMessageFromWriterThread != null) {
                throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-177", errorMessageFromWriterThread));
            }

            for (Record individualRecord : writableRecordList) {
                recordNumberBeingProcessed++;
                // The shared message list is cleared for each record, so it holds only the current
                // record's messages when handleRejectedRecords runs.
                errorMessagesDuringWrite.clear();
                int recordStatus = fillWriteQueue(individualRecord, errorMessagesDuringWrite);
                recordStatus = handleRejectedRecords(recordStatus, rejectRecordInfo, recordNumberBeingProcessed, messages);
                if (recordStatus != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
                    writeStatus = recordStatus;
                }
            }
        } else if (JdbcHiveMetaStore.isHadoopInvocation()) {
            for (Record individualRecord : writableRecordList) {
                errorMessagesDuringWrite.clear();
                recordNumberBeingProcessed++;
                // Standard-output path: each record is written synchronously inside the call, with
                // the same reject handling as the queue path.
                int recordStatus = sparkIOWriter.writeRecordToStdOut(individualRecord, errorMessagesDuringWrite);
                recordStatus = handleRejectedRecords(recordStatus, rejectRecordInfo, recordNumberBeingProcessed, messages);
                if (recordStatus != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
                    writeStatus = recordStatus;
                }
            }
        } else {
            assert false : "Unreacheable code";
        }
        // A failure that handleRejectedRecords gave for any record is returned. An empty list
        // returns success.
        return writeStatus;
    }

    /**
     * Converts one connector record into a pooled JdbcSparkRecord, using the CDC conversion when
     * the writer has a CDC disposition and the plain one otherwise, then queues it. Every
     * exception, including the RuntimeException thrown in the retry loop, is caught here and
     * becomes a message and a failure code, so writeRecords carries on with the next record.
     */
    private int fillWriteQueue(Record individualRecord, List<ConnectorMessage> messages) {
        int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
        try {
            // Taken from the shared factory before conversion, so an item is taken even when
            // conversion then fails and the item is not offered.
            JdbcSparkRecord jdbcSparkRecord = itemsFactory.getNewItem(JdbcSparkRecord.class);
            if (this.nativeSparkWriter.isCDCDisposition()) {
                writeStatus = nativeSparkWriter.convertDMXCDCRecord2SparkRecord(individualRecord, jdbcSparkRecord, messages);
            } else {
                writeStatus = nativeSparkWriter.convertDMXRecord2SparkRecord(individualRecord, jdbcSparkRecord, messages);
            }
            // Only a record that converted successfully is queued. The offer is retried every 30
            // seconds until the writer thread takes from the buffer, and fails once the writer
            // thread has reported an error or stopped. A record whose conversion failed is never
            // offered and is left to handleRejectedRecords.
            if (DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode() == writeStatus) {
                //we have to keep trying offering until the item is accepted
                while (!bufferManager.offer(jdbcSparkRecord, BUFFER_MANAGER_OFFER_TIMEOUT, TimeUnit.SECONDS)) {
                    // After each timed-out offer the writer thread is checked; String.valueOf
                    // turns a missing message into the text null when the thread has stopped
                    // without reporting an error.
                    String errorMessageFromWriterThread = nativeSparkWriter.getLastErrorMessage();
                    if (errorMessageFromWriterThread != null || !nativeSparkWriter.isAlive()) {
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
     * Closes the replication helper first when there is one, ignoring its return code, then
     * returns the parent's result.
     */
    @Override
    public int close(List<ConnectorMessage> messages) {
        if (m_replicationOutputChannel != null) {
            m_replicationOutputChannel.close(messages);
        }
        return super.close(messages);
    }

    /**
     * close followed by join waits for the writer thread to end, and only then is its error read,
     * so an error raised during that final phase still counts. The writer commits only when the
     * caller reported success and the thread reported no error, and aborts otherwise. If it ends
     * up aborted, even after a commit attempt, every row counted as written is moved into
     * errorCount.
     */
    @Override
    public int close(boolean isSuccessful, AtomicLong additionalRejectedRecords, List<ConnectorMessage> messages) {
        if (nativeSparkWriter != null) {
            try {
                nativeSparkWriter.close();
                nativeSparkWriter.join();
                String errorMessageFromWriterThread = nativeSparkWriter.getLastErrorMessage();

                if (errorMessageFromWriterThread != null) {
                    isSuccessful = false;
                    JdbcUtility.addPropertyErrorMessage("SSJDBC-177", errorMessageFromWriterThread, messages);
                }
                if (isSuccessful) {
                    nativeSparkWriter.commit(messages);
                } else {
                    nativeSparkWriter.abort();
                }
                if (nativeSparkWriter.isAborted()) {
                    isSuccessful = false;
                    this.errorCount = this.recordsWrittenSuccessfully;
                }
            } catch (Exception e) {
                JdbcUtility.printStackTraceIfNeeded(e);
                JdbcUtility.addErrorMessage(e.toString(), messages);
                isSuccessful = false;
            } finally {
                // Cleared in finally, so a second call skips this block and writeRecords no longer
                // takes the queue path.
                nativeSparkWriter = null;
            }
        }

        // The parent close always runs with the adjusted flag, and a false flag forces a failure
        // code whatever the parent returns.
        int statusCode = super.close(isSuccessful, additionalRejectedRecords, messages);
        if (!isSuccessful) {
            statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        }
        return statusCode;
    }

    /**
     * Shutdown-hook thread holding the writer captured at registration; on JVM exit it closes and
     * then aborts that writer, printing any exception instead of passing it on.
     */
    static class SparkNativeWriteHookHandler extends Thread {
        private JdbcSparkNativeWriter nativeSparkWriter;

        public SparkNativeWriteHookHandler(JdbcSparkNativeWriter nativeSparkWriter) {
            this.nativeSparkWriter = nativeSparkWriter;
        }

        @Override
        public void run() {
            try {
                nativeSparkWriter.close();
                nativeSparkWriter.abort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
