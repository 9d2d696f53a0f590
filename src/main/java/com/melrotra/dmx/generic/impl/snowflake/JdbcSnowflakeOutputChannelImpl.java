/*
 * Loads Snowflake targets by running SQL on the JDBC connection rather than writing records one at
 * a time, and also hands replication work to a JdbcCloudDWReplicationImpl. In the SQL path,
 * initializeIO reads its queries from the parameters, creates a staging table, runs one load
 * query, optionally saves rejected rows into an error table, then drops the stage. Every query
 * goes through executeSQLQuery, which sets up the Snowflake environment on a Statement and runs
 * each semicolon-separated piece in turn. The update count of COPY and MERGE pieces is kept in
 * rowsAffected, and updateErrorCount turns it into the rejected-row count that the three-argument
 * close reports. In the replication path, the list-based initializeIO must run before the
 * per-table, event and wait methods, because they all forward to the channel it creates.
 */
package com.melrotra.dmx.generic.impl.snowflake;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEvent;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalOutputChannel;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.factory.DbmsUtility;
import com.melrotra.dmx.generic.impl.JdbcConnectionImpl;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;
import com.melrotra.dmx.generic.impl.JdbcOutputChannelImpl;
import com.melrotra.dmx.generic.impl.cloudDWReplication.JdbcCloudDWReplicationImpl;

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

/**
 * The record-by-record write methods throw UnsupportedOperationException or do nothing, so data
 * reaches the target only through SQL statements or the replication channel.
 */
public class JdbcSnowflakeOutputChannelImpl extends JdbcOutputChannelImpl implements InternalOutputChannel
{
  private static final Logger logger = LogManager.getLogger(JdbcSnowflakeOutputChannelImpl.class);

  /**
   * Drop statement for the staging table that has not been run yet; dropStage sets it back to null
   * once it has run, and null means there is nothing left to drop.
   */
  protected String dropTableQuery = null;
  /**
   * Rows rejected by the last insert load, as computed by updateErrorCount; close passes it on to
   * the caller's rejected-record counter.
   */
  private long errorCount = 0;
  /**
   * Update count of the most recent COPY or MERGE statement run by
   * parseMultipleStatementsAndExecute; each later such statement overwrites it.
   */
  private long rowsAffected = 0;
  /**
   * Set only after createErrorTable succeeds, so a non-null value means an error table really
   * exists for close to report.
   */
  private String errorTableName = null;
  
  /**
   * Replication channel used by the list-based initializeIO and by every method that forwards to
   * it; remains null until that initializeIO runs.
   */
  private JdbcCloudDWReplicationImpl m_replicationOutputChannel = null;

  public JdbcSnowflakeOutputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection, Properties connectionParameters,
                                        String sqlQuery, Connection.ObjectIdentifierType targetObjectIdentifierType,
                                        String internalSQLTargetTableAlias, List<ConnectorMessage> messages)
      throws Exception
  {
    // The field initializers of this class run after this call returns, so rowsAffected is already
    // 0 before the statement below can set it.
    super(jdbcHiveMetaStore, jdbcConnection, connectionParameters, sqlQuery, targetObjectIdentifierType, internalSQLTargetTableAlias, messages);

    // When the inherited flag marks the target as internal SQL text, the query runs at once
    // through this class's executeSQLQuery, so Snowflake environment setup and the COPY/MERGE row
    // count apply to it too.
    if (isInternalTargetSQLText)
      executeSQLQuery(this.sqlQuery, messages);
  }

  /**
   * Only the table-metadata and property-driven initializeIO overloads below are supported; this
   * one throws.
   */
  @Override
  public int initializeIO(List<String> fieldNames, Map<String, String> parameters, List<ConnectorMessage> messages)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int initializeIO(List<String> fieldNames, Properties ioProperties, List<ConnectorMessage> messages)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Sets up replication for a list of target tables and returns the status of
   * generateDMXJobsAndTasks. Any channel left by an earlier call is closed first, so calling this
   * again replaces the channel instead of leaving the old one open.
   */
  public int initializeIO(List<InternalTableMetadata> targetTableMetadataList, List<ConnectorMessage> messages)
  {
    int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

    if (m_replicationOutputChannel != null)
      m_replicationOutputChannel.close(messages);

    m_replicationOutputChannel = new JdbcCloudDWReplicationImpl(jdbcHiveMetaStore, connectionParameters, targetTableMetadataList, databaseNameInUrl);

    status = m_replicationOutputChannel.generateDMXJobsAndTasks(messages);

    return status;
  }

  /**
   * Runs the SQL load described by the _DMX_TARGET_HIVE_* properties in a fixed order: create the
   * stage, arrange the drop, run one load query, then drop the stage. Only an edge-node invocation
   * does any of this; otherwise success is returned with no SQL run. Any exception, including a
   * failed stage drop or a parse error, is caught here and turned into an error message plus a
   * failure code.
   */
  public int initializeIO(List<String> fieldNames, List<String> matchedColumnNames, List<String> notmatchedColumnNames, List<String> matchConditionColumnNames, Properties parameters, List<ConnectorMessage> messages)
  {
    int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

    try
    {
      // The rows-inserted count is required. If the property is missing or not numeric,
      // Long.valueOf throws NumberFormatException, and the catch below returns failure before any
      // SQL runs.
      long rowsInserted = Long.valueOf(parameters.getProperty("_DMX_TARGET_ROWS_INSERTED"));

      if (JdbcHiveMetaStore.isEdgeNodeInvocation())
      {
        // Without a create query, no stage is created and statusCode stays at success, so loading
        // goes ahead against an existing staging table.
        if (parameters.containsKey("_DMX_TARGET_HIVE_CREATE_QUERY"))
        {
          this.stagingTableName = parameters.getProperty("_DMX_TARGET_HIVE_STAGING_TABLE_NAME");
          statusCode = createStage(parameters.getProperty("_DMX_TARGET_HIVE_CREATE_QUERY"), this.stagingTableName, messages);
        }

        if (statusCode == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
        {
          // The drop query is stored before the load runs, so dropStage below and close() can both
          // find it. It is also handed to the shutdown-hook helper together with the connection
          // parameters.
          if (parameters.containsKey("_DMX_TARGET_HIVE_DROP_QUERY"))
          {
            this.dropTableQuery = parameters.getProperty("_DMX_TARGET_HIVE_DROP_QUERY");
            JdbcHiveMetaStoreIOChannelHelper.addShutdownHookForDropTable(this.dropTableQuery, this.connectionParameters);
          }

          // Only one load query runs, chosen in the order insert, upsert, apply-CDC; if several
          // keys are present, the later ones are ignored.
          if (parameters.containsKey("_DMX_TARGET_HIVE_INSERT_QUERY"))
          {
            statusCode = loadDataUsingInsertSelectQuery(parameters.getProperty("_DMX_TARGET_HIVE_INSERT_QUERY"), messages);
            // This runs after the insert, so rowsAffected holds the count from the last COPY or
            // MERGE in that query. For example, 100 rows inserted and 97 affected gives an
            // errorCount of 3.
            updateErrorCount(rowsInserted);

            String errorTableNameProperty = parameters.getProperty("_DMX_TARGET_SNOWFLAKE_ERROR_TABLE_NAME");

            // The error table is created only when a name is supplied and at least one row was
            // rejected. If creation fails, errorTableName stays null and the overall status stays
            // as the insert left it.
            if (errorTableNameProperty != null && this.errorCount > 0)
              if (createErrorTable(errorTableNameProperty, messages) == DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode())
                this.errorTableName = errorTableNameProperty;
          }
          else if (parameters.containsKey("_DMX_TARGET_HIVE_UPSERT_QUERY"))
          {
            statusCode = loadDataUsingMergeQuery(parameters.getProperty("_DMX_TARGET_HIVE_UPSERT_QUERY"), messages);
          }
          else if (parameters.containsKey("_DMX_TARGET_HIVE_APPLYCDC_QUERY"))
          {
            statusCode = applyCDCDataQuery(parameters.getProperty("_DMX_TARGET_HIVE_APPLYCDC_QUERY"), messages);
          }

          // The stage is dropped whatever status the load returned; a failure in the drop only
          // adds a warning.
          dropStage(messages);
        }
        else
          updateErrorCount(rowsInserted);

      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
      statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
    }

    return statusCode;
  }

  public int beginDataProcessingForTable(String tableName, List<ConnectorMessage> messages)
  {
    // The assert is checked only when the JVM runs with assertions enabled; without it, a missing
    // channel surfaces as a NullPointerException on the next line.
    assert(m_replicationOutputChannel != null) : "replicationOutputChannel is not initialized";

    return m_replicationOutputChannel.beginDataProcessingForTable(tableName, messages);
  }

  public int endDataProcessingForTable(String tableName, ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, List<ConnectorMessage> messages)
  {
    assert(m_replicationOutputChannel != null) : "replicationOutputChannel is not initialized";

    return m_replicationOutputChannel.endDataProcessingForTable(tableName, completionStatus, messages);
  }

  /**
   * Requires the list-based initializeIO to have created the replication channel first; there is
   * no null check here.
   */
  public void registerEvent(ConnectorEvent e)
  {
    m_replicationOutputChannel.registerEvent(e);
  }
  
  /**
   * Has the same precondition as registerEvent: the replication channel must already exist.
   */
  public void unregisterEvent(ConnectorEvent e)
  {
    m_replicationOutputChannel.unregisterEvent(e);
  }

  /**
   * Adds Snowflake-specific parameters after those of the superclass, but only when a target table
   * name is set. Once this block runs, its own outcome replaces the superclass code: success if
   * every step completes, failure if any step throws.
   */
  @Override
  public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages)
  {
    int code = super.getParameters(parameterMetadata, messages);

    if (parameterMetadata != null)
    {
      try
      {
        if (this.tableName != null)
        {
          String key = getKeyForJDBCMetastore();
          // Table properties come from the metastore, looked up by the table key and schema. A
          // null result skips only the product-name and staging-table entries further down.
          HashMap<String, String> tableMetadata = jdbcHiveMetaStore.getTableProperty(key, this.schemaName, messages);
          
          ParameterMetadata maximumConcurrency = new ParameterMetadata();
          maximumConcurrency.setDefaultValue("");
          maximumConcurrency.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-129"));
          maximumConcurrency.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-130"));
          maximumConcurrency.setDtlKeyword("MAXPARALLELSTREAMS");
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

          // An enum parameter offering three choices, gzip, bzip2 and uncompressed, with gzip as
          // the default.
          ParameterMetadata workCodec = new ParameterMetadata();
          workCodec.setDefaultValue("gzip");
          workCodec.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
          workCodec.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
          workCodec.setDtlKeyword("WORKTABLECODEC");
          workCodec.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_ENUM);

          List<ParameterMetadata.EnumDescription> choiceList1 = new ArrayList<ParameterMetadata.EnumDescription>();
          ParameterMetadata.EnumDescription codecChoice0 = new ParameterMetadata.EnumDescription();
          codecChoice0.setDtlKeyword("gzip");
          codecChoice0.setDisplayName("gzip");
          choiceList1.add(codecChoice0);

          ParameterMetadata.EnumDescription codecChoice1 = new ParameterMetadata.EnumDescription();
          codecChoice1.setDtlKeyword("bzip2");
          codecChoice1.setDisplayName("bzip2");
          choiceList1.add(codecChoice1);

          ParameterMetadata.EnumDescription codecChoice2 = new ParameterMetadata.EnumDescription();
          codecChoice2.setDtlKeyword("uncompressed");
          codecChoice2.setDisplayName("uncompressed");
          choiceList1.add(codecChoice2);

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

          ParameterMetadata workEncryption = new ParameterMetadata();
          workEncryption.setDefaultValue("");
          workEncryption.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-186"));
          workEncryption.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-187"));
          workEncryption.setDtlKeyword("WORKTABLEENCRYPTION");
          workEncryption.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
          workEncryption.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
          workEncryption.setRequired(false);
          parameterMetadata.add(workEncryption);

          ParameterMetadata workSchema = new ParameterMetadata();
          workSchema.setDefaultValue("");
          workSchema.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
          workSchema.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-145"));
          workSchema.setDtlKeyword("WORKTABLESCHEMA");
          workSchema.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
          workSchema.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
          workSchema.setRequired(false);
          parameterMetadata.add(workSchema);

          // Each call pairs an internal _DMX_INTERNAL_ key with the DTL keyword it corresponds to,
          // for the work-table, cloud credential and load settings.
          getParametersFromIniFile("_DMX_INTERNAL_MAXPARALLELSTREAMS", "MAXPARALLELSTREAMS", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEDIRECTORY", "WORKTABLEDIRECTORY", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_WORKTABLESCHEMA", "WORKTABLESCHEMA", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEENCRYPTION", "WORKTABLEENCRYPTION", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_WORKTABLECODEC", "WORKTABLECODEC", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEYID", "AWSACCESSKEYID", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEY", "AWSACCESSKEY", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEY_REPO", "AWSACCESSKEY_REPO", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AWSTOKEN", "AWSTOKEN", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AWSTOKEN_REPO", "AWSTOKEN_REPO", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_IAMROLE", "IAMROLE", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_LOADVIAPUT", "LOADVIAPUT", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_MAXWORKFILESIZE", "MAXWORKFILESIZE", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_GSSERVICEKEYPATH", "GSSERVICEKEYPATH", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_STORAGEINTEGRATION", "STORAGEINTEGRATION", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AWSSAMLIDPPLUGIN", "AWSSAMLIDPPLUGIN", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_ABORTIFREJECTEDRECORD", "ABORTIFREJECTEDRECORD", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGEACCESSKEY", "AZURESTORAGEACCESSKEY", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGEACCESSKEY_REPO", "AZURESTORAGEACCESSKEY_REPO", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGESASTOKEN", "AZURESTORAGESASTOKEN", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGESASTOKEN_REPO", "AZURESTORAGESASTOKEN_REPO", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTID", "AZURECLIENTID", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AZURETENANTID", "AZURETENANTID", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET", "AZURECLIENTSECRET", parameterMetadata);
          getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET_REPO", "AZURECLIENTSECRET_REPO", parameterMetadata);

          if (tableMetadata != null)
          {
            ParameterMetadata databaseProductName = new ParameterMetadata();
            // Metastore property keys include a trailing colon, so the lookups must use the exact
            // strings shown here.
            databaseProductName.setDefaultValue(tableMetadata.get("DatabaseProductName:"));
            databaseProductName.setShortName("DATABASE_PRODUCT_NAME");
            databaseProductName.setDescription("DATABASE_PRODUCT_NAME");
            databaseProductName.setDtlKeyword("_DMX_TARGET_HIVE_DATABASE_PRODUCT_NAME");
            databaseProductName.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
            databaseProductName.setEnumDescriptions(new ArrayList<ParameterMetadata.EnumDescription>());
            databaseProductName.setRequired(false);
            parameterMetadata.add(databaseProductName);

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
      }
      catch (Exception e)
      {
        JdbcUtility.printStackTraceIfNeeded(e);
        JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
        code = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
      }
    }
    return code;
  }

  /**
   * Creates the staging table. A SQL failure becomes error SSJDBC-126 naming the staging table,
   * and a failure code is returned instead of an exception.
   */
  private int createStage(String createTableQuery, String stagingTableName, List<ConnectorMessage> messages)
  {
    int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

    try
    {
      executeSQLQuery(createTableQuery, messages);
    }
    catch (Exception sqlException)
    {
      JdbcUtility.printStackTraceIfNeeded(sqlException);
      JdbcUtility.addPropertyErrorMessage("SSJDBC-126", stagingTableName, sqlException.getLocalizedMessage(), messages);
      statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
    }
    return statusCode;
  }

  @Override
  public int writeRecord (Record record, List<ConnectorMessage> messages)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Runs the insert load between two info messages that mark start and end. A failure becomes
   * error SSJDBC-127 for the target table, and the end message is skipped.
   */
  private int loadDataUsingInsertSelectQuery(String insertTableQuery, List<ConnectorMessage> messages)
  {
    int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

    try
    {
      addPropertyInfoMessageIfNeeded("SSJDBC-189", this.stagingTableName, this.tableName, messages);
      executeSQLQuery(insertTableQuery, messages);
      addPropertyInfoMessageIfNeeded("SSJDBC-190", this.stagingTableName, this.tableName, messages);
    }
    catch (Exception sqlException)
    {
      JdbcUtility.printStackTraceIfNeeded(sqlException);
      JdbcUtility.addPropertyErrorMessage("SSJDBC-127", this.tableName, sqlException.getLocalizedMessage(), messages);
      statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
    }

    return statusCode;
  }

  /**
   * Rejected rows are rows inserted minus rows the last COPY/MERGE affected. A negative difference
   * falls back to all inserted rows, e.g. 100 inserted and 120 affected gives -20, so errorCount
   * becomes 100.
   */
  private void updateErrorCount(long rowsInserted)
  {
    this.errorCount = rowsInserted - this.rowsAffected;

    if (this.errorCount < 0)
      this.errorCount = rowsInserted;
  }

  /**
   * Builds "create table <errorTable> as select * from table(validate(<delimited table>, job_id =>
   * '_last'))". Snowflake's VALIDATE function with '_last' returns the errors from the session's
   * most recent load job, so this must run on the same connection, after the insert. A failure is
   * only a warning (SSJDBC-183), but it returns failure so the caller does not record the table
   * name.
   */
  private int createErrorTable(String errorTable, List<ConnectorMessage> messages)
  {
    int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    StringBuilder query = new StringBuilder();
    query.append("create table").append(" ").append(errorTable).append(" ").append("as select * from table(validate(");
    query.append(DbmsUtility.delimitIdentifierName(this.databaseNameInUrl, this.tableName));
    query.append(", job_id => '_last'))");
    try
    {
      executeSQLQuery(query.toString(), messages);
    }
    catch (Exception sqlException)
    {
      JdbcUtility.printStackTraceIfNeeded(sqlException);
      JdbcUtility.addPropertyWarningMessage("SSJDBC-183", this.tableName, sqlException.getLocalizedMessage(), messages);
      statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
    }

    return statusCode;
  }

  /**
   * Runs the upsert query between two info messages; a failure becomes error SSJDBC-169. Because
   * the statement path updates rowsAffected for MERGE statements, the count changes here too, but
   * initializeIO uses it only after an insert.
   */
  private int loadDataUsingMergeQuery(String upsertTableQuery, List<ConnectorMessage> messages)
  {
    int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

    try
    {
      addPropertyInfoMessageIfNeeded("SSJDBC-191", this.stagingTableName, this.tableName, messages);
      executeSQLQuery(upsertTableQuery, messages);
      addPropertyInfoMessageIfNeeded("SSJDBC-192", this.stagingTableName, this.tableName, messages);
    }
    catch (Exception sqlException)
    {
      JdbcUtility.printStackTraceIfNeeded(sqlException);
      JdbcUtility.addPropertyErrorMessage("SSJDBC-169", this.tableName, sqlException.getLocalizedMessage(), messages);
      statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
    }

    return statusCode;
  }

  /**
   * Runs the apply-CDC query the same way as the other loads; a failure becomes error SSJDBC-170.
   */
  private int applyCDCDataQuery(String applyCDCDataQuery, List<ConnectorMessage> messages)
  {
    int statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

    try
    {
      addPropertyInfoMessageIfNeeded("SSJDBC-193", this.stagingTableName, this.tableName, messages);
      executeSQLQuery(applyCDCDataQuery, messages);
      addPropertyInfoMessageIfNeeded("SSJDBC-194", this.stagingTableName, this.tableName, messages);
    }
    catch (Exception sqlException)
    {
      JdbcUtility.printStackTraceIfNeeded(sqlException);
      JdbcUtility.addPropertyErrorMessage("SSJDBC-170", this.tableName, sqlException.getLocalizedMessage(), messages);
      statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
    }

    return statusCode;
  }

  /**
   * Runs the pending drop statement at most once: it is cleared only on success, so a failed drop
   * is retried by a later call such as close(). Failures are only warnings (SSJDBC-128) and never
   * change any status code.
   */
  private void dropStage(List<ConnectorMessage> messages)
  {
    try
    {
      if (this.dropTableQuery != null)
      {
        executeSQLQuery(this.dropTableQuery, messages);
        this.dropTableQuery = null;
      }
    }
    catch (Exception sqlException)
    {
      JdbcUtility.printStackTraceIfNeeded(sqlException);
      JdbcUtility.addPropertyWarningMessage("SSJDBC-128", this.getTableNameOrAlias(), sqlException.getLocalizedMessage(), messages);
    }
  }

  /**
   * Drops any remaining stage before the replication channel and the superclass close release
   * their resources, so the drop still has a connection to run on.
   */
  @Override
  public int close(List<ConnectorMessage> messages)
  {
    dropStage(messages);
    
    if (m_replicationOutputChannel != null)
      m_replicationOutputChannel.close(messages);

    return super.close(messages);  
  }

  /**
   * A null or empty query throws SQLException, and a null connection throws a RuntimeException
   * with message SSJDBC-102. Each call creates a new Statement, prepares the Snowflake environment
   * on it, and runs all pieces of the query through it before closing it.
   */
  @Override
  protected void executeSQLQuery(String sqlQuery, List<ConnectorMessage> messages) throws SQLException
  {
    if (sqlQuery != null && !sqlQuery.isEmpty())
    {
      logger.debug("executeSQLQuery=" + sqlQuery);
      java.sql.Connection sqlConnection = this.jdbcConnection.getSQLConnection(messages);

      if (sqlConnection != null)
      {
        Statement statement = sqlConnection.createStatement();
        prepareEnvironmentForExecutingQuery(statement);
        parseMultipleStatementsAndExecute(sqlQuery, statement);
        statement.close();
      }
      else
      {
        throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-102"));
      }
    }
    else
      throw new SQLException("Failure");
  }

  /**
   * The environment is set on the same Statement that then runs the query, so its settings apply
   * to every piece parsed from the query.
   */
  @Override
  protected void prepareEnvironmentForExecutingQuery(Statement statement) throws SQLException
  {
    JdbcHiveMetaStoreIOChannelHelper.retrieveSnowflakeEnv(statement);
  }

  public void parseMultipleStatementsAndExecute(String sqlQuery, Statement sqlStatement) throws SQLException
  {
    if (sqlQuery != null)
    {
      String[] statements = sqlQuery.trim().split(";");

      for (int i = 0; i < statements.length; i++)
      {
        String query = statements[i].trim();
        logger.debug("queryToExecute=" + query);

        if (query.startsWith("COPY") || query.startsWith("MERGE"))
        {
          this.rowsAffected = sqlStatement.executeUpdate(query);
        }
        else
        {
          sqlStatement.execute(query);
        }
      }
    }
  }

  /**
   * Needs no extra setup for this target and always returns success.
   */
  public int additionalInitializeIO(List<FieldProperties> layout, Map<String, String> parameters, List<ConnectorMessage> messages)
  {
    return DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
  }

  /**
   * Reports an existing error table as error SSJDBC-182, which names the target and error table,
   * so rejected rows can be found. It then publishes errorCount through the caller's AtomicLong
   * before closing.
   */
  public int close (boolean isSuccessful, AtomicLong additionalRejectedRecords, List<ConnectorMessage> messages)
  {
    if (this.errorTableName != null)
      JdbcUtility.addPropertyErrorMessage("SSJDBC-182", tableName, this.errorTableName, messages);

    additionalRejectedRecords.set(this.errorCount);

    return close(messages);
  }

  /**
   * Returns success without writing anything. With assertions enabled, the assert throws
   * AssertionError instead.
   */
  public int writeRecords(List<com.melrotra.dmx.connector.Record> writableRecordList, java.util.Map<Long, List<ConnectorMessage>> rejectRecordInfo, long startRecordNumber, List<ConnectorMessage> messages)
  {
    int writeStatus = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

    assert false : "Unreacheable code";

    return writeStatus;
  }

  public int writeRecordsWait(List<Record> writableRecordList, Map<Long, List<ConnectorMessage>> rejectRecordInfo, Map<String, Exception> exceptionList, ConcurrentMap<String, Boolean> returnCodes, long startRecordNumber, List<ConnectorMessage> messages)
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Forwards a batch to the replication channel, which records per-table outcomes in
   * completionStatus. Requires the list-based initializeIO to have run first.
   */
  public int writeRecordsWait(List<Record> writableRecordList, ConcurrentMap<InternalCDCCompletionInfo, String> completionStatus, List<ConnectorMessage> messages)
  {
    assert(m_replicationOutputChannel != null) : "replicationOutputChannel is not initialized";

    return m_replicationOutputChannel.writeRecordsWait(writableRecordList, completionStatus, messages);
  }

  /**
   * Does nothing until the replication channel exists, so properties supplied before the
   * list-based initializeIO are not passed on.
   */
  public void updateIOProperties(Properties ioProperties)
  {
    if (m_replicationOutputChannel != null)
      m_replicationOutputChannel.updateIOProperties(ioProperties);
  }
}
