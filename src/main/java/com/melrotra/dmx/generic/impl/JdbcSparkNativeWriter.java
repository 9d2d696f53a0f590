/*
 * Collects Spark rows on its own thread and writes them to a table in one append.
 * initializeForWrite must run first: it stores the field lists, queue and record factory, builds a
 * nullable Spark schema and picks CDC, update, upsert or insert handling. The conversion methods
 * decode a connector Record's raw field bytes into a JdbcSparkRecord through populateSparkRow. run
 * drains records from bufferManager through this class's own Iterator methods, turning each into a
 * Row and recycling it, until close queues the end-of-records marker. commit then appends every
 * collected row to tableName in the "delta" format unless abort was called.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.Utils;
import com.melrotra.dmexpress.spark.ConnectSparkField;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.MemorySegment;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

public class JdbcSparkNativeWriter extends Thread implements Iterator<Row> {

  /**
   * Looked up by ConnectSparkField.getIndex() to find a column's name, so that index must be a
   * valid position in this list.
   */
  private List<FieldProperties> sparkColumnList = null;
  /**
   * Its order fixes both the schema column order and the order in which incoming record fields are
   * matched to columns.
   */
  private List<ConnectSparkField> referredSparkFieldInfos = null;
  private final static Logger  logger = LogManager.getLogger(JdbcSparkNativeWriter.class);
  private String lastErrorMessage = null;
  /**
   * Supplies fresh JdbcSparkRecord items and takes back each one that remove recycles.
   */
  private RecyclingItemsFactory<JdbcSparkRecord> itemsFactory;
  /**
   * Queue between the side that offers records and the run thread that polls them.
   */
  private DynamicBufferManager<JdbcSparkRecord> bufferManager;
  /**
   * Set by hasNext and read by next and remove, so it stays valid only until the following
   * hasNext.
   */
  private JdbcSparkRecord currentSparkRecord = null;
  private HashSet<String> primaryColumnList = new HashSet<>();
  private String cdcOperationColumnName = null;
  @SuppressWarnings("unused")
  private String cdcSequenceColumnName = null;

  @SuppressWarnings("unused")
  private boolean isUpsert = false;
  @SuppressWarnings("unused")
  private boolean isUpdate = false;
  @SuppressWarnings("unused")
  private boolean isInsert = false;
  @SuppressWarnings("unused")
  private boolean isDelete = false;
  private boolean isCDCDisposition = false;
  /**
   * Volatile because run and hasNext set it on the writer thread while close reads it from the
   * caller's thread.
   */
  private volatile boolean isEORReached = false;

  private boolean isAborted = false;
  /**
   * Created only in CDC mode; maps a field's position in the record to its bytes and is cleared
   * for every CDC record.
   */
  private Map<Integer, MemorySegment> memorySegmentMap = null;
  /**
   * Positions in referredSparkFieldInfos whose values update mode leaves unset; null in every
   * other mode.
   */
  private Set<Integer> updatedSkippedColumnSet = null;
  private SparkSession sparkSession = null;
  private StructType mappedColumnsSchema = null;
  /**
   * Every row drained by run stays here in memory until commit builds one DataFrame from all of
   * them.
   */
  private List<Row> rows = new ArrayList<>();
  private String tableName = null;

  private String getColumnNameAtPosition(int position) {
    return sparkColumnList.get(position).getName();
  }

  public boolean isCDCDisposition() {
    return isCDCDisposition;
  }

  /**
   * DECIMAL has no case here and would reach the default and throw; getMappedColumnsSparkSchema
   * builds DECIMAL itself because it needs precision and scale.
   */
  private static DataType connectTypeToSparkType(ConnectSparkField.SparkTypes connectType) {
    DataType sparkType = null;
    switch (connectType) {
      case BOOLEAN:
        sparkType = DataTypes.BooleanType;
        break;
      case TINYINT:

        sparkType = DataTypes.ByteType;
        break;
      case SMALLINT:

        sparkType = DataTypes.ShortType;
        break;
      case INT:

        sparkType = DataTypes.IntegerType;
        break;
      case BIGINT:

        sparkType = DataTypes.LongType;
        break;
      case TIMESTAMP:

        sparkType = DataTypes.TimestampType;
        break;
      case DATE:

        sparkType = DataTypes.DateType;
        break;
      case FLOAT:

        sparkType = DataTypes.FloatType;
        break;
      case DOUBLE:

        sparkType = DataTypes.DoubleType;
        break;

      case CHAR:
      case VARCHAR:
      case STRING:

        sparkType = DataTypes.StringType;
        break;
      case BINARY:

        sparkType = DataTypes.BinaryType;
        break;

      default:
        throw new IllegalArgumentException("No support for spark type connectType");

    }

    return sparkType;
  }

  /**
   * Columns follow the order of referredSparkFieldInfos, and every column is nullable, since
   * populateSparkRow stores null for an empty field.
   */
  private StructType getMappedColumnsSparkSchema() {
    List<StructField> mappedColumns = new ArrayList<>();

    for (ConnectSparkField oneField : this.referredSparkFieldInfos) {

      ConnectSparkField.SparkTypes connectType = oneField.getSparkType();
      StructField sparkField = null;

      // A DECIMAL field with precision 10 and scale 2, for example, becomes a DecimalType(10,2)
      // column.
      if (connectType == ConnectSparkField.SparkTypes.DECIMAL) {
        sparkField = DataTypes.createStructField(oneField.getName(),
            DataTypes.createDecimalType(oneField.getPrecision(), oneField.getScale()), true);
      } else {
        sparkField = DataTypes.createStructField(oneField.getName(), connectTypeToSparkType(connectType), true);
      }

      mappedColumns.add(sparkField);
    }

    return DataTypes.createStructType(mappedColumns);
  }


  /**
   * Must be called before the thread starts or any record is converted, since those read every
   * field set here. The mode follows from the arguments: both CDC column names set gives CDC;
   * otherwise both matched and not-matched lists non-empty gives upsert, only matched gives
   * update, and neither gives insert.
   */
  public void initializeForWrite(String tableName, final String fileFormat,
      List<ConnectSparkField> referredSparkFieldInfos,
      List<FieldProperties> sparkColumnList, final List<String> matchedColumnNames, 
      final List<String> notmatchedColumnNames,
      final String cdcOperationColumnName, final String cdcSequenceColumnName, 
      RecyclingItemsFactory<JdbcSparkRecord> itemsFactory,
      DynamicBufferManager<JdbcSparkRecord> bufferManager) throws Exception {

    this.sparkColumnList = sparkColumnList;
    this.referredSparkFieldInfos = referredSparkFieldInfos;
    this.bufferManager = bufferManager;
    this.itemsFactory = itemsFactory;
    this.tableName = tableName;

    for (FieldProperties field : sparkColumnList) {
      // Usage bit 1 marks a key column
      if ((field.getUsageIndicator() & 1) != 0) {
        primaryColumnList.add(field.getName().toUpperCase());
      }
    }

    // getOrCreate returns the active session if one exists, otherwise builds one with Hive support
    // enabled.
    sparkSession = SparkSession.builder().enableHiveSupport().getOrCreate();
    this.mappedColumnsSchema = getMappedColumnsSparkSchema();

    // Both CDC names are required; with just one, the non-CDC modes are chosen and both column
    // lists are read.
    if (cdcOperationColumnName != null && cdcSequenceColumnName != null) {
      isCDCDisposition = true;
      this.memorySegmentMap = new HashMap<>();
    } else {
      // Both column lists must be non-null here, since isEmpty is called on them.
      if (!matchedColumnNames.isEmpty() && !notmatchedColumnNames.isEmpty()) {
        isUpsert = true;
        // Upsert
      } else if (!matchedColumnNames.isEmpty()) {
        isUpdate = true;
        // Update
        // Skip the non-key columns that are not in the matched column list
        this.updatedSkippedColumnSet = new HashSet<>();
        // The skip set holds positions in referredSparkFieldInfos, while names come from getIndex;
        // with fields id (key), name and age and matched list [name], only position 2 is skipped.
        int maxColumns = referredSparkFieldInfos.size() ;
        for (int index = 0; index < maxColumns; ++index) {
          ConnectSparkField sparkField = referredSparkFieldInfos.get(index);
          int columnIdx = sparkField.getIndex();
          String columnName = getColumnNameAtPosition(columnIdx);

          if (!sparkField.isPrimaryKey() && !Utils.isColumnInColumnList(columnName, matchedColumnNames)) {
            this.updatedSkippedColumnSet.add(index);
          }
        }


      } else {
        // Insert mode
        isInsert = true;
      }


      if (matchedColumnNames.isEmpty() && !notmatchedColumnNames.isEmpty()) {
      }

    }


  }


  /**
   * Queues one end-of-records marker so that hasNext on the consumer returns false. The offer is
   * retried every 30 seconds until it is accepted or the writer has stopped. If it fails, the flag is still set, so close
   * never retries.
   */
  public void close() {
    try {
      if (!this.isEORReached) {
        JdbcSparkRecord jdbcSparkRecord = this.itemsFactory.getNewItem(JdbcSparkRecord.class);
        jdbcSparkRecord.setEOR();

        // The loop also stops once isEORReached turns true, which run sets after a failure, so
        // close does not wait on a consumer that has ended.
        while (!this.isEORReached && !bufferManager.offer(jdbcSparkRecord, 30, TimeUnit.SECONDS)) {
        }

        this.isEORReached = true;
      }
    } catch (Exception e) {
      this.isEORReached = true;
      e.printStackTrace();
    }
  }

  /**
   * Makes commit skip its write; rows already collected are kept.
   */
  public void abort() {
    this.isAborted = true;
  }

  /**
   * Reads rows, which run fills, so it belongs after run has returned. A failed write adds the
   * error to messages and marks the writer aborted, so a later commit writes nothing.
   */
  public void commit(List<ConnectorMessage> messages) {

    try {
      if (!this.isAborted) {
        Dataset<Row> df = sparkSession.createDataFrame(rows, this.mappedColumnsSchema);
        df.write().format("delta").mode("append").saveAsTable(this.tableName);
      }
    } catch (Exception e) {
      JdbcUtility.printStackTraceIfNeeded(e);
      JdbcUtility.addErrorMessage(e.toString(), messages);
      this.abort();
    }
  }

  public boolean isAborted() {
    return this.isAborted;
  }

  /**
   * Each record is turned into a Row by next before remove recycles it. A failure sets
   * isEORReached, so close will not queue its marker, and the error text is kept for
   * getLastErrorMessage.
   */
  @Override
  public void run() {

    try {
      while (this.hasNext()) {
        this.rows.add(this.next());
        this.remove();
      }
    } catch (Exception e) {
      e.printStackTrace();
      this.isEORReached = true;
      this.lastErrorMessage = e.toString();
    }
  }


  /**
   * Walks the record's fields in step with referredSparkFieldInfos, so the record must not carry
   * more fields than that list. Values are stored at the field's getIndex slot, not at its
   * position. The first field that fails to decode adds an SSJDBC-178 message naming the column
   * and ends the loop with the failure code; later fields stay unset.
   */
  public int convertDMXRecord2SparkRecord(Record individualRecord,
      JdbcSparkRecord jdbcSparkRecord, List<ConnectorMessage> messages) {
    int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    jdbcSparkRecord.initialize(this.referredSparkFieldInfos.size());

    int index = 0;

    if (this.isUpsert || this.isUpdate) {
    }

    Iterator<Field> fieldsIterator = individualRecord.getFields(messages);
    MemorySegment fieldBytesMemSeg = null;


    while (fieldsIterator.hasNext()) {
      fieldBytesMemSeg = fieldsIterator.next().getField();

      ConnectSparkField sparkField = referredSparkFieldInfos.get(index);
      ConnectSparkField.SparkTypes sparkType = sparkField.getSparkType();
      int columnIdx = sparkField.getIndex();
      String columnName = getColumnNameAtPosition(columnIdx);

      // The field is read before this check so that the iterator and index stay aligned when a
      // column is skipped.
      if (this.updatedSkippedColumnSet != null && this.updatedSkippedColumnSet.contains(index)) {
        index++;
        continue;
      }

      try {
        populateSparkRow(jdbcSparkRecord, fieldBytesMemSeg, sparkType, columnIdx, messages);
        index++;
      } catch (Exception e) {
        JdbcUtility.printStackTraceIfNeeded(e);
        JdbcUtility.addPropertyErrorMessage("SSJDBC-178", columnName, e.toString(), messages);
        status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        break;
      }
    }

    return status;
  }

  public int convertDMXCDCRecord2SparkRecord(Record individualRecord, JdbcSparkRecord jdbcSparkRecord,
      List<ConnectorMessage> messages) throws Exception {

    int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    jdbcSparkRecord.initialize(this.referredSparkFieldInfos.size());
    int index = 0;
    MemorySegment fieldBytesMemSeg = null;
    // Clearing stops bytes from the previous record from being reused; a position the current
    // record lacks yields null below, which populateSparkRow dereferences, ending in the
    // SSJDBC-178 failure.
    this.memorySegmentMap.clear();
    boolean isCDCDelete = false;


    Iterator<Field> fieldsIterator = individualRecord.getFields(messages);
    int maxColumns = referredSparkFieldInfos.size();

    /* Collect the data fields; the last two fields are the CDC operation and sequence */
    while (fieldsIterator != null && fieldsIterator.hasNext()) {
      fieldBytesMemSeg = fieldsIterator.next().getField();

      if ((index + 2) == maxColumns) {
        // Trimmed and upper-cased, so a code such as " u" counts as U.
        String opValue = fieldBytesMemSeg.getString("UTF-8").trim().toUpperCase();
        if ("I".equals(opValue) || ("U".equals(opValue))) {
          isCDCDelete = false;
        } else if ("D".equals(opValue) || ("B".equals(opValue))) {
          isCDCDelete = true;
        } else {
          throw new RuntimeException("Invalid cdc operation value =" + opValue);
        }
        index++;
        continue;
      } else if ((index + 1) == maxColumns) {
        index++;
        continue;
      }

      this.memorySegmentMap.put(index, fieldBytesMemSeg);
      index++;
    }

    maxColumns = this.referredSparkFieldInfos.size() - 2; // Exclude Internal Cdc columns
    for (index = 0; index < maxColumns; ++index) {
      ConnectSparkField sparkField = referredSparkFieldInfos.get(index);
      ConnectSparkField.SparkTypes sparkType = sparkField.getSparkType();
      int columnIdx = sparkField.getIndex();
      String columnName = getColumnNameAtPosition(columnIdx);

      fieldBytesMemSeg = this.memorySegmentMap.get(index);

      try {
        // For a delete, non-key columns are left as initialize set them.
        if (isCDCDelete && !sparkField.isPrimaryKey()) {
          // Do Nothing
        } else {
          populateSparkRow(jdbcSparkRecord, fieldBytesMemSeg, sparkType, columnIdx, messages);
        }

      } catch (Exception e) {
        JdbcUtility.printStackTraceIfNeeded(e);
        JdbcUtility.addPropertyErrorMessage("SSJDBC-178", columnName, e.toString(), messages);
        status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
        return status;
      }

    }

    return status;
  }

  /**
   * A zero-length field stores null. Otherwise text, boolean, date, timestamp and decimal values
   * are parsed from the UTF-8 string, while INT, BIGINT, FLOAT and DOUBLE are read as big-endian
   * binary from the segment's offset. Bytes 00 00 01 00 read as INT give 256, and a segment
   * shorter than the type throws, which the caller reports as a field error. A type with no case
   * stores null.
   */
  private void populateSparkRow(JdbcSparkRecord jdbcSparkRecord, MemorySegment fieldBytesMemSeg,
      ConnectSparkField.SparkTypes sparkType, int columnIdx, List<ConnectorMessage> messages) throws Exception {

    Object fieldValue = null;

    if (fieldBytesMemSeg.getLength() != 0) {

      switch (sparkType) {
        case BOOLEAN:
          fieldValue = Boolean.valueOf(fieldBytesMemSeg.getString("UTF-8"));
          break;
        case TINYINT:
          fieldValue = JdbcHiveOutputChannelImpl.validateValueForTinyIntColumn(fieldBytesMemSeg, messages);

          break;
        case SMALLINT:
          fieldValue = JdbcHiveOutputChannelImpl.validateValueForShortIntColumn(fieldBytesMemSeg, messages);
          break;
        case INT:
          fieldValue = new Integer(ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
                  fieldBytesMemSeg.getLength()).getInt());
          break;
        case BIGINT:
          fieldValue = new Long(ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
                  fieldBytesMemSeg.getLength()).getLong());
          break;
        case TIMESTAMP:
          fieldValue = Utils.convertDateTimeInStringToTimestamp(fieldBytesMemSeg.getString("UTF-8"), "");
          break;
        case DATE:
          // Date.valueOf accepts only the JDBC year-month-day form and throws
          // IllegalArgumentException on anything else.
          fieldValue = Date.valueOf(fieldBytesMemSeg.getString("UTF-8"));
          break;
        case FLOAT:
          fieldValue = new Float(ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
                  fieldBytesMemSeg.getLength()).getFloat());
          break;
        case DOUBLE:
          fieldValue = new Double(ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
                  fieldBytesMemSeg.getLength()).getDouble());
          break;

        case CHAR:
        case VARCHAR:
        case STRING:

          fieldValue = fieldBytesMemSeg.getString("UTF-8");
          break;
        case BINARY:
          // Copied into a new array, so the row does not share the segment's buffer.
          fieldValue = new byte[fieldBytesMemSeg.getLength()];
          System.arraycopy(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(), fieldValue, 0,
                  fieldBytesMemSeg.getLength());
          break;
        case DECIMAL:
          fieldValue = new BigDecimal(fieldBytesMemSeg.getString("UTF-8"));
          break;
        default:
          break;
      }

      jdbcSparkRecord.set(columnIdx, fieldValue);

    } else {
      jdbcSparkRecord.set(columnIdx, null);
    }

  }


  /**
   * Blocks, polling in one-second steps, until a record or the end-of-records marker arrives; it
   * returns false only for the marker. A failure while polling clears the current record, sets the
   * end flag and is rethrown unchecked.
   */
  @Override
  public boolean hasNext() {

    try {
      do {
        this.currentSparkRecord = this.bufferManager.poll(1, TimeUnit.SECONDS);
      } while (this.currentSparkRecord == null);

      isEORReached = this.currentSparkRecord.isEOR();
    } catch (Exception e) {

      this.currentSparkRecord = null;
      isEORReached = true;
      throw new RuntimeException("Failed to get Spark record", e);
    }

    return isEORReached == true ? false : true;
  }

  /**
   * Valid only after hasNext has returned true. The row holds the record's values, one per column.
   */
  @Override
  public Row next() {

    return RowFactory.create(this.currentSparkRecord.getRecord());

  }

  /**
   * Returns the current record to the factory for reuse, so it must follow next and come before
   * the next hasNext, as run does. If recycling is interrupted, the stack trace is printed and the
   * record is not returned.
   */
  @Override
  public void remove() {
    try {
      itemsFactory.recycleItem(currentSparkRecord);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Set only by run when its loop fails; null otherwise.
   */
  public String getLastErrorMessage() {
    return this.lastErrorMessage;
  }

}
