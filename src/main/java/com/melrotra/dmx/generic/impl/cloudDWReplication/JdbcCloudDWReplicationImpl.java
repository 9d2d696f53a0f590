/*
 * Runs a cloud data-warehouse replication for a connector. The constructor indexes the target
 * tables by name, builds replication properties from the connection parameters and creates a batch
 * processor for the request type, either copy or sync. Callers first call generateDMXJobsAndTasks,
 * which writes each table's row layout to metadata cache files through the Hive metastore helper
 * and then has the job generator build its jobs and tasks. The per-table begin, write and end
 * calls then go to the batch processor. close shuts the processor down and deletes the files this
 * object tracks. The properties object and the table list are shared by the batch processor and
 * the job generator.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Encoding;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.internal.ConnectorEvenNotifier;
import com.melrotra.dmx.connector.internal.ConnectorEvent;
import com.melrotra.dmx.connector.internal.InternalCDCCompletionInfo;
import com.melrotra.dmx.connector.internal.InternalColumnMetadata;
import com.melrotra.dmx.connector.internal.InternalTableMetadata;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.connector.util.writeRecord.WriteRecordHandler;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.factory.DbmsUtility;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;

import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcCloudDWReplicationImpl implements ConnectorEvenNotifier {
  private static final Logger logger = LogManager.getLogger(JdbcCloudDWReplicationImpl.class);
  private CloudReplicationRequestType m_requestType = null; // Copy or Sync 
  private List<InternalTableMetadata> m_targetTableMetadataList = null;
  /**
   * Keyed by getTableName(); a duplicate name keeps the last entry, and a name that is not present
   * makes the lookup in beginDataProcessingForTable return null.
   */
  private Map<String, InternalTableMetadata> m_tableNameToTableMetadataHash = new HashMap<String, InternalTableMetadata>();
  private String m_metadataCacheFile = null;
  private JdbcHiveMetaStore m_jdbcHiveMetaStore = null;
  
  CloudReplicationProperties m_cloudReplicationProperties = null;
  CloudDMXJobAndTaskGenerator m_dmxJobAndTaskGenerator = null;
  private CloudBatchProcessor m_batchProcess;
  
  public JdbcCloudDWReplicationImpl(JdbcHiveMetaStore   jdbcHiveMetaStore, 
                                    Properties          connectionParameters,
                                    List<InternalTableMetadata> targetTableMetadataList,
                                    String              databaseName) {
    m_jdbcHiveMetaStore = jdbcHiveMetaStore;
    m_targetTableMetadataList = targetTableMetadataList;
    if (m_targetTableMetadataList != null) {
      for (InternalTableMetadata tableMetadata: m_targetTableMetadataList) {
        m_tableNameToTableMetadataHash.put(tableMetadata.getTableName(), tableMetadata);
      }
    }
    
    m_cloudReplicationProperties = new CloudReplicationProperties(connectionParameters);
    m_requestType = m_cloudReplicationProperties.getReplicationRequestType();
    m_dmxJobAndTaskGenerator = new CloudDMXJobAndTaskGenerator(m_cloudReplicationProperties, m_targetTableMetadataList);
    // The batch processor type follows the request type, and the cache file path is read from it
    // afterwards, so both depend on this creation step.
    m_batchProcess	= CloudBatchProcessor.createBatchProcess(m_requestType, m_cloudReplicationProperties, m_dmxJobAndTaskGenerator);;
    m_metadataCacheFile = m_batchProcess.getMetadataCacheFile();
  }
  
  // Writes the row layouts of the target tables to the given metadata cache file.
  public int generateMetadataCacheFile(List<ConnectorMessage> messages, String metadataCacheFile) {
    int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    List<FieldProperties> fieldPropertiesList = new ArrayList<FieldProperties>();
    HashMap<String,String> hiveMetadata = new HashMap<String,String>();
    // The same map, holding the target JDBC URL, is passed to writeMetadata for every table.
    hiveMetadata.put("DatabaseProductName:", m_cloudReplicationProperties.getTargetConnectionJdbcURL());
    

    // A null or empty path writes nothing and still reports success.
    if (metadataCacheFile==null || metadataCacheFile.isEmpty()) return status;
    try {
      // Tables are written in list order; an exception from any table skips the remaining tables,
      // adds its message and returns failure.
      for (int tblIndex = 0; (tblIndex < m_targetTableMetadataList.size() && 
              status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode()); tblIndex++ ) {
        InternalTableMetadata tableMetadata = m_targetTableMetadataList.get(tblIndex);
        
        fieldPropertiesList   = generateMetadataForTable(tableMetadata, messages);
        if (fieldPropertiesList == null) {
          continue;
        }
        
        StringBuffer schemaName = new StringBuffer();
        // schemaName is filled in by the call and passed to writeMetadata together with the
        // returned key.
        String key = getKeyAndSchemaName(tableMetadata.getTableName(), schemaName);
        m_jdbcHiveMetaStore.writeMetadata(metadataCacheFile, key, schemaName.toString(),
                                          fieldPropertiesList, hiveMetadata, messages);
        if (m_cloudReplicationProperties.isDebugMode()) {
          String   tableName =tableMetadata.getTableName();
          // Printing out all of the columns, since they have been added to the metadata cache file.
          logger.info(String.format("Columns added from table %s to metadata cache file %s: ", tableName, metadataCacheFile));
          for (FieldProperties fld: fieldPropertiesList) {
            logger.info("Name: "+tableName+"."+fld.getName()+
                "DataType: "+fld.getDataType() + 
                "NativeTypeName: " +fld.getNativeTypeName() +
                "Size: " + fld.getSize() + 
                "Scale: " + fld.getScale() + "isNullable:  " + fld.isNullable()  );
          }   
        }              
      }
    } catch (Exception exception) {
      JdbcUtility.printStackTraceIfNeeded(exception);
      JdbcUtility.addErrorMessage(exception.getLocalizedMessage(), messages);
      status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();			
    }
    return status;
  }

  /**
   * Builds one FieldProperties per column that is not a system variable, deriving the data type,
   * size, native type name, date format and usage flags from the column metadata.
   */
  private List<FieldProperties> generateMetadataForTable(InternalTableMetadata tableMetadata, List<ConnectorMessage> messages) {
    List<FieldProperties>   fieldPropertiesList = new ArrayList<FieldProperties>();
    
    JdbcUtility.getDataBaseName(m_cloudReplicationProperties.getTargetConnectionJdbcURL(), messages);
    
    List<InternalColumnMetadata> columnMetadataList = tableMetadata.getColumnMetadataList();
    for (int i = 0; i < columnMetadataList.size(); i++) {
      InternalColumnMetadata colMetadata = columnMetadataList.get(i);
      if (! colMetadata.isSytemVariable()) {
        String                columnName        = DbmsUtility.separteColumnName(colMetadata.getColumnName());
        int                   sqlColumnType     = colMetadata.getSqlDatatype();
        DataType              columnType        = DbmsUtility.getDatatypeforSQLType(sqlColumnType);
        String                nativeTypeName    = colMetadata.getDBDatatype(); // which is also SQL column type name
        int                   scaleSize         = colMetadata.getScale();
        boolean               isNullable        = colMetadata.isNullable();
        int                   size              = 0;    // Total number of Digits
        // CHAR and VARCHAR text take their precision, other non-binary types take their display
        // size, and binary takes its precision; for example, a VARCHAR(50) column gets size 50.
        if (DataType.DATA_TYPE_TEXT.equals(columnType) && (sqlColumnType == Types.CHAR || sqlColumnType == Types.VARCHAR)) {
          size = colMetadata.getPrecision();
        }
        else if (!DataType.DATA_TYPE_BINARY.equals(columnType)) {
          size = colMetadata.getColumnDisplaySize();
        }
        else {
          size = colMetadata.getPrecision();
        }
        // A negative size is turned into 0, which the binary and text branches below treat as
        // variable length.
        if(size < 0) size = 0;
        else if(size > Integer.MAX_VALUE)   size = 0;
        FieldProperties fieldProperties = null;
        // Date-time columns use the precision as their size. Above 20, a fractional-seconds suffix
        // is built from the scale, or from precision minus 20 when the scale is 0. For example,
        // precision 26 with scale 0 gives "year-mm0-dd0 hh0:mi0:sf0[6]", and the count is capped
        // at 9.
        if (DataType.DATA_TYPE_DATETIME.equals(columnType)) {
          String dateFormat = DbmsUtility.getSqlTypesDateFormatMap().get(sqlColumnType);
          size              = colMetadata.getPrecision();
          if(size > 20){
            dateFormat         = "year-mm0-dd0 hh0:mi0:sf0";
            dateFormat         = dateFormat + '[';
            int     numFractionalSeconds = (scaleSize > 0)? scaleSize: (size - 20);
            if (numFractionalSeconds > 9)  numFractionalSeconds = 9;   // Can process max 9 fractional second digits
            dateFormat         = dateFormat + String.valueOf(numFractionalSeconds);
            dateFormat         = dateFormat + ']';
          }
          fieldProperties = new FieldProperties(columnName, columnType, size, isNullable, 
              Encoding.ENCODING_UTF8, dateFormat, null, null, true);
        }
        else if (DataType.DATA_TYPE_DECIMAL.equals(columnType)) {          
          size            = colMetadata.getPrecision();
          if(size > 0){
            nativeTypeName = nativeTypeName + "("+ size;
            if(scaleSize>0) nativeTypeName = nativeTypeName + "," + scaleSize + ")";
            else nativeTypeName = nativeTypeName + ")";
          }
          fieldProperties = new FieldProperties(columnName, columnType, size, isNullable, 
                    Encoding.ENCODING_UTF8, null, null, null, 0, scaleSize, false);          
        }
        else if (DataType.DATA_TYPE_BINARY.equals(columnType)) {          
          int UsageIndicator    = 0;
          boolean IsVariableLength = true;
          // A positive size marks the binary field as fixed length and sets bit 0x100; size 0
          // keeps it variable length with no flag.
          if (size > 0) {
            IsVariableLength = false;
            UsageIndicator |= 0x100;
          }
          fieldProperties = new FieldProperties(columnName, columnType, size, isNullable, 
                 Encoding.ENCODING_UTF8, null, null, null, UsageIndicator, IsVariableLength);
        }        
        else if (DataType.DATA_TYPE_TEXT.equals(columnType)) {
          int UsageIndicator = 0;
          boolean IsVariableLength = true;
          // CHAR and NCHAR are fixed length without the 0x100 bit; other text with a positive size
          // is also fixed length but sets 0x100; text of size 0 stays variable.
          if ((sqlColumnType == Types.CHAR) || (sqlColumnType ==  Types.NCHAR))
          {
            IsVariableLength = false;
          } else if (size > 0) 
          {
            IsVariableLength = false;
            UsageIndicator |= 0x100; 
          }
          // Only a bare "char" or "varchar" name gets a precision suffix; for example, "varchar"
          // with precision 30 becomes "varchar(30)".
          if( nativeTypeName.equalsIgnoreCase("char") || nativeTypeName.equalsIgnoreCase("varchar")) {
            int precision = colMetadata.getPrecision();
            if (precision > 0 ) {
              nativeTypeName += "(" + Integer.toString(precision) + ")";
            }
          }

          fieldProperties = new FieldProperties(columnName, columnType, size, isNullable, 
              Encoding.ENCODING_UTF8, null, null, null,
              UsageIndicator, IsVariableLength);          
        }
        else {
          fieldProperties = new FieldProperties(columnName, columnType, size, isNullable, 
              Encoding.ENCODING_UTF8, null, null, null, false);      
        }
        
        if (fieldProperties != null) {           
          // The native type name is set here so that the decimal and text branches can append
          // their size suffixes first.
          fieldProperties.setNativeTypeName(nativeTypeName);  
          // Identity, primary key and default value columns are flagged in the usage indicator
          if(colMetadata.isIdentityColumn()){
            fieldProperties.setUsageIndicator(32);
          } else if(colMetadata.isPrimaryKeyColumn()){
            fieldProperties.setUsageIndicator(1);
          } else if(colMetadata.isDefaultValueColumn()){
            fieldProperties.setUsageIndicator(16);
          }
          
          fieldPropertiesList.add(fieldProperties);  
        }
      }
    }
    return fieldPropertiesList;      
  }
  
  /**
   * Splits at the first dot only and returns the unqualified name joined to itself. "sales.orders"
   * gives schema "sales" and key "orders_orders"; "orders" leaves schemaName empty; "a.b.c" gives
   * schema "a" and key "b.c_b.c".
   */
  private String getKeyAndSchemaName(String objectIdentifier, StringBuffer schemaName) {
    String key                  = null;
    String[] schemaAndTable     = objectIdentifier.split("\\.", 2);
    String unqualifiedTableName = null;
    if (schemaAndTable.length > 1) {
      schemaName.append(schemaAndTable[0]);
      unqualifiedTableName      = schemaAndTable[1];
    }
    else {
      unqualifiedTableName      = objectIdentifier;
    }
    key                         = unqualifiedTableName + "_" + unqualifiedTableName;
    return key;
  }
  
  /**
   * Writes the main cache file first; for sync requests it then writes the copy processor's cache
   * file; job generation comes last. Any non-success status stops the sequence and is returned.
   */
  public int generateDMXJobsAndTasks(List<ConnectorMessage> messages) {
    int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    status = generateMetadataCacheFile(messages, m_metadataCacheFile);
    if (status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
      logger.info("generateMetadataCacheFile() did not complete successfully");
      return status;
    }
    // In case of SYNC_REQUEST, we must call it for its associate copyBatchProcess. 
    if (m_requestType == CloudReplicationRequestType.SYNC_REQUEST) {
      // The cast requires m_batchProcess to be a SyncCloudBatchProcessor whenever the request type
      // is sync.
      CopyCloudBatchProcessor copyBatchProcess = ((SyncCloudBatchProcessor) m_batchProcess).getCopyBatchProcess();
      status = generateMetadataCacheFile(messages, copyBatchProcess.getMetadataCacheFile());
      if (status != DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode()) {
        logger.info("copyBatchProcess.getMetadataCacheFile() did not complete successfully");
        return status;
      }
    }
    // Copy requests only need the connections metadata task; every other request type gets the
    // full replication job and tasks.
    if (m_requestType == CloudReplicationRequestType.COPY_REQUEST) {
      status  = m_dmxJobAndTaskGenerator.generateConnectionsMetadataTask(messages);
    }
    else {
      status  = m_dmxJobAndTaskGenerator.generateReplicationRequestJobAndTasks(messages);
    }
    return status;
  }
  
  // Starts the batch processing of the data for a particular table.
  public int beginDataProcessingForTable(String tableName, List<ConnectorMessage> messages) 
  {
    // The table is looked up by the exact name used as the map key, so an unmatched name passes
    // null to startTableCopy.
    return m_batchProcess.startTableCopy(m_tableNameToTableMetadataHash.get(tableName), messages);
  }


// Tells the batch processor that it is done processing data for a particular table.
  public int endDataProcessingForTable(String                                        tableName,
                                       ConcurrentMap<InternalCDCCompletionInfo,      String>  completionStatus, 
                                       List<ConnectorMessage>                        messages) 
  {
    // The table name is passed to the processor as given, not resolved to its metadata.
    return m_batchProcess.endTableCopy(tableName, completionStatus, messages);
  }
 
  private WriteRecordHandler   getWriteRecordHandler(OutputStream outputStream, List<ConnectorMessage> messages) {
      // Wraps the stream and the message list in a new WriteRecordHandler on each call.
      return new WriteRecordHandler(outputStream,  messages);
  }

  // Hands the records to the batch processor to be written.
  public int writeRecordsWait(List<Record>                                  writableRecordList, 
                              ConcurrentMap<InternalCDCCompletionInfo,      String>  completionStatus,
                              List<ConnectorMessage>                            messages) 
  {
    // The completion-status map is passed through so that the processor can record per-record
    // completion information.
    return m_batchProcess.writeRecordsWait(writableRecordList, completionStatus, messages);
  }
  
    
  public int close(List<ConnectorMessage> messages) {
    int status    = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    logger.info("Closing Cloud replication...");
    // Processing is shut down before the generator's cleanup and the file deletions. The returned
    // status reflects only the deletion of m_metadataCacheFile.
    m_batchProcess.shutdownProcessing();
    m_dmxJobAndTaskGenerator.cleanup(messages);
    if (m_metadataCacheFile != null) {
        status    = m_cloudReplicationProperties.deleteFile(m_metadataCacheFile, messages);
    }
    m_cloudReplicationProperties.deleteRepoFile();
    return status;
  }

  public void registerEvent(ConnectorEvent e) {
    // Events go to the batch processor, so listeners are attached where the records are processed.
    m_batchProcess.registerEvent(e);
  }
  public void unregisterEvent(ConnectorEvent e) {
    m_batchProcess.unregisterEvent(e);
  }
  
  public void updateIOProperties (Properties ioProperties) {
    // Pass IO properties to CloudBatchProcessor
    if(m_batchProcess != null){
      m_batchProcess.updateReplicationProperties(ioProperties);
    }
  }
}
