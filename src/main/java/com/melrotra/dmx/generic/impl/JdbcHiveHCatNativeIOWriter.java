/*
 * Runs as a thread that feeds an HCatalog table write, with this object serving as the record
 * iterator the slave writer consumes. initializeForWrite must come first: it builds the master
 * writer from the flattened Hadoop and Hive configuration, prepares the write context and derives
 * the slave writer from that context. convertDMXRecord2HCatRecord fills pooled wrappers from DMX
 * records, and the writing thread takes wrappers off the shared buffer manager through hasNext and
 * next, handing each back to the factory through remove. close queues an end-of-records marker
 * that makes hasNext return false, and commit or abort then finish the write through the master
 * writer.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXHCatalogField;
import com.melrotra.dmexpress.generic.Utils;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.MemorySegment;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.transfer.HCatWriter;
import org.apache.hive.hcatalog.data.transfer.WriteEntity;
import org.apache.hive.hcatalog.data.transfer.WriterContext;
import org.apache.hive.hcatalog.data.transfer.state.DefaultStateProvider;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends Thread so that run can drive the blocking HCatalog write on its own thread while other
 * threads keep converting records; implements Iterator because the slave writer pulls its input
 * through hasNext and next.
 */
public class JdbcHiveHCatNativeIOWriter extends Thread implements Iterator<HCatRecord> {

	private List<DMXHCatalogField> referredHCatFieldInfos = null;
	private WriterContext WriterContext = null;
	private HCatWriter HCatWriterMaster = null;
	private HCatWriter HCatWriterSlave = null;
	private List<FieldProperties> hCatalogColumnList = null;
	private static final Logger logger = LogManager.getLogger(JdbcHiveHCatNativeIOWriter.class);
	private String lastErrorMessage = null;
	/**
	 * When set, timestamp strings are converted in the UTC zone instead of with an empty zone
	 * argument.
	 */
	boolean isParquetBackedImpalaTable = false;

	public String getColumnNameAtPosition(int position) {
		return hCatalogColumnList.get(position).getName();
	}

	private JdbcHCatRecordImpl currentHCatRecord = null;
	/**
	 * Volatile because close and the writing thread both read and set it, and close's retry loop
	 * must see the writer stop.
	 */
	private volatile boolean isEORReached = false;
	private boolean isAborted = false;
	private RecyclingItemsFactory<JdbcHCatRecordImpl> itemsFactory;
	private DynamicBufferManager<JdbcHCatRecordImpl> bufferManager;

	/**
	 * Does nothing once the end marker has been seen or queued; any failure still marks the end so
	 * that a second close does not try again.
	 */
	public void close() {
		try {
			if (!isEORReached) {
				JdbcHCatRecordImpl jdbcHCatRecord = itemsFactory.getNewItem(JdbcHCatRecordImpl.class);
				jdbcHCatRecord.setEOR();
				// Retries every 30 seconds until the marker is queued, so close blocks for as long
				// as the queue stays full and the writer has not stopped.
				while (!isEORReached && !bufferManager.offer(jdbcHCatRecord, 30, TimeUnit.SECONDS)) {

				}

				isEORReached = true;
			}
		} catch (Exception e) {
			isEORReached = true;
			e.printStackTrace();
		}
	}

	/**
	 * Aborts at most once; the flag is set in finally, so a failing master abort still blocks a
	 * later commit.
	 */
	public void abort() {
		try {
			if (!isAborted) {
				HCatWriterMaster.abort(WriterContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isAborted = true;
		}
	}

	/**
	 * Skipped after an abort; a failed commit adds its text to messages and then aborts the write.
	 */
	public void commit(List<ConnectorMessage> messages) {
		try {
			if (!isAborted) {
				HCatWriterMaster.commit(WriterContext);
			}
		} catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			JdbcUtility.addErrorMessage(e.toString(), messages);
			this.abort();
		}
	}

	public boolean isAborted() {
		return isAborted;
	}

	/**
	 * The order is required: prepareWrite on the master returns the context that the slave writer
	 * is built from. Impala tables stored as Parquet (case-insensitive format match) switch
	 * timestamp conversion to UTC.
	 */
	public void initializeForWrite(String databaseName, String fileFormat, String schemaName, String tableName,
								   List<DMXHCatalogField> referredHCatFieldInfos, List<FieldProperties> hCatCols,
								   RecyclingItemsFactory<JdbcHCatRecordImpl> itemsFactory,
								   DynamicBufferManager<JdbcHCatRecordImpl> bufferManager) throws IOException {
		hCatalogColumnList = hCatCols;
		this.bufferManager = bufferManager;
		this.itemsFactory = itemsFactory;
		this.referredHCatFieldInfos = referredHCatFieldInfos;
		if (JdbcUtility.isImpalaConnection(databaseName) && ("parquet".equalsIgnoreCase(fileFormat))) {
			isParquetBackedImpalaTable = true;
		}
		WriteEntity.Builder writeBuilder = new WriteEntity.Builder();
		WriteEntity writeEntity = writeBuilder.withDatabase(schemaName).withTable(tableName).build();
		Map<String, String> hCatConfig = JdbcHiveHCatNativeIOWriter.loadConfiguration();
		HCatWriterMaster = new DMXHCatOutputFormatWriter(writeEntity, hCatConfig);
		this.WriterContext = HCatWriterMaster.prepareWrite();
		HCatWriterSlave = new DMXHCatOutputFormatWriter(WriterContext, DefaultStateProvider.get());
	}

	/**
	 * Adds the file named by DMX_HADOOP_CONF_FILE as a resource only when the variable is set,
	 * non-empty and the file exists; otherwise the configuration is left unchanged.
	 */
	public static void loadConfigurationFromDmxConfFile(Configuration conf) throws IOException {
		String dmxConfFileStr = System.getenv("DMX_HADOOP_CONF_FILE");
		if (dmxConfFileStr != null && !dmxConfFileStr.isEmpty()) {
			File confFile = new File(dmxConfFileStr);
			if (confFile != null && confFile.exists()) {
				conf.addResource(confFile.toURI().toURL());
			}
		}
	}

	/**
	 * Copies every property visible through the job configuration, which includes the Hive and
	 * HDFS default resources and the optional file, into a plain map for the master writer.
	 */
	public static Map<String, String> loadConfiguration() throws IOException {
		Map<String, String> confProperties = new HashMap<String, String>();
		Configuration conf = new Configuration();
		JobConf jobConf = new JobConf(conf);
		Configuration.addDefaultResource("hive-default.xml");
		Configuration.addDefaultResource("hive-site.xml");
		Configuration.addDefaultResource("hdfs-site.xml");
		loadConfigurationFromDmxConfFile(jobConf);

		for (Map.Entry<String, String> property : jobConf) {
			confProperties.put(property.getKey(), property.getValue());
		}
		return confProperties;
	}

	/**
	 * Blocks in the slave write until hasNext returns false; on failure it marks the end so close
	 * stops retrying, keeps the error text for getLastErrorMessage and aborts.
	 */
	@Override
	public void run() {
		try {
			HCatWriterSlave.write(this);
		} catch (Exception e) {
			isEORReached = true;
			e.printStackTrace();
			lastErrorMessage = e.toString();
			abort();
		}
	}

	/**
	 * Polls in one-second steps until an item arrives, so it waits as long as the queue stays
	 * empty. An item marked as the end stops the iteration. Failures are rethrown unchecked
	 * because Iterator methods cannot declare checked exceptions.
	 */
	@Override
	public boolean hasNext() {
		try {
			do {
				currentHCatRecord = bufferManager.poll(1, TimeUnit.SECONDS);
			} while (currentHCatRecord == null);
			isEORReached = currentHCatRecord.isEOR();
		} catch (Exception e) {
			currentHCatRecord = null;
			isEORReached = true;
			throw new RuntimeException("Failed to get HCatRecord", e);
		}
		return (isEORReached ? false : true);
	}

	/**
	 * Returns the record held by the wrapper that the preceding hasNext fetched, so calls must
	 * alternate with hasNext.
	 */
	@Override
	public HCatRecord next() {
		return currentHCatRecord.getHCatRecord();
	}

	@Override
	public void remove() {
		try {
			itemsFactory.recycleItem(currentHCatRecord);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * Input fields are paired with referredHCatFieldInfos by position, while each value goes into
	 * the column given by that entry's field index. A zero-length field becomes null. Conversion
	 * stops at the first failing field, reports it under the column's name and returns the failure
	 * code.
	 */
	public int convertDMXRecord2HCatRecord(Record individualRecord, JdbcHCatRecordImpl jdbcHCatRecord,
			List<ConnectorMessage> messages) {
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();

		HCatRecord hCatRecord = jdbcHCatRecord.initializeHCatRecord(hCatalogColumnList.size());
		Object fieldValue = null;
		int index = 0;
		DMXHCatalogField.HCatalogTypes hcatType = null;
		int columnIdx;

		Iterator<Field> fieldsIterator = individualRecord.getFields(messages);
		while (fieldsIterator != null && fieldsIterator.hasNext()) {
			DMXHCatalogField hCatField = referredHCatFieldInfos.get(index);
			hcatType = hCatField.getHcatType();
			columnIdx = hCatField.getFieldIndex();
			MemorySegment fieldBytesMemSeg = fieldsIterator.next().getField();
			try {
				if (fieldBytesMemSeg.getLength() != 0) {
					switch (hcatType) {
					case TINYINT:
						fieldValue = JdbcHiveOutputChannelImpl.validateValueForTinyIntColumn(fieldBytesMemSeg, messages);
						break;
					case SMALLINT:
						fieldValue = JdbcHiveOutputChannelImpl.validateValueForShortIntColumn(fieldBytesMemSeg,
								messages);
						break;
					// Reads four bytes as a big-endian int, ByteBuffer's default order; for
					// example 00 00 01 00 gives 256.
					case INT:
						fieldValue = new Integer(ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(),
								fieldBytesMemSeg.getOffset(), fieldBytesMemSeg.getLength()).getInt());
						break;
					case BIGINT:
						fieldValue = new Long(ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
								fieldBytesMemSeg.getLength()).getLong());
						break;
					case FLOAT:
						fieldValue = new Float(ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(),
								fieldBytesMemSeg.getOffset(), fieldBytesMemSeg.getLength()).getFloat());
						break;
					case DOUBLE:
						fieldValue = new Double(ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(),
								fieldBytesMemSeg.getOffset(), fieldBytesMemSeg.getLength()).getDouble());
						break;
					case DATE:
						// HCatRecord holds Hive's own date and timestamp types (Hive 3 and later)
						fieldValue = org.apache.hadoop.hive.common.type.Date.valueOf(fieldBytesMemSeg.getString("UTF-8"));
						break;
					case DECIMAL:
						fieldValue = HiveDecimal.create(fieldBytesMemSeg.getString("UTF-8"));
						break;
					// The text is parsed into a java.sql.Timestamp in the zone chosen by
					// convertDateTimeInStringToTimestamp, and that value's string form is parsed
					// again into Hive's timestamp type.
					case TIMESTAMP:
						fieldValue = org.apache.hadoop.hive.common.type.Timestamp
								.valueOf(convertDateTimeInStringToTimestamp(fieldBytesMemSeg.getString("UTF-8")).toString());
						break;
					case STRING:
						fieldValue = fieldBytesMemSeg.getString("UTF-8");
						break;
					case BOOLEAN:
						fieldValue = Boolean.valueOf(fieldBytesMemSeg.getString("UTF-8"));
						break;
					case VARCHAR: {
						String fieldStrVal = fieldBytesMemSeg.getString("UTF-8");
						// The maximum length is taken from the value itself, so the value is
						// stored at its full length.
						fieldValue = new HiveVarchar(fieldStrVal, fieldStrVal.length());
						break;
					}
					case CHAR: {
						String fieldStrVal = fieldBytesMemSeg.getString("UTF-8");
						fieldValue = new HiveChar(fieldStrVal, fieldStrVal.length());
						break;
					}
					// Copies only the field's slice of the shared buffer, so the stored bytes do
					// not depend on that buffer afterwards.
					case BINARY:
						fieldValue = new byte[fieldBytesMemSeg.getLength()];
						System.arraycopy(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(), fieldValue, 0,
								fieldBytesMemSeg.getLength());
						break;
					default:
						break;
					}
					hCatRecord.set(columnIdx, fieldValue);
				} else {
					hCatRecord.set(columnIdx, null);
				}
			} catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded(e);
				// The column name is looked up by the column index, not by the field's input
				// position.
				JdbcUtility.addPropertyErrorMessage("SSJDBC-178", getColumnNameAtPosition(columnIdx), e.toString(),
						messages);
				status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
				return status;
			}
			index++;
		}
		return status;
	}

	/**
	 * Parquet-backed Impala tables get the UTC zone; all other tables pass an empty zone string.
	 */
	private Timestamp convertDateTimeInStringToTimestamp(String dateTimeInString) throws Exception {
		if (isParquetBackedImpalaTable) {
			return Utils.convertDateTimeInStringToTimestamp(dateTimeInString, "UTC");
		}
		return Utils.convertDateTimeInStringToTimestamp(dateTimeInString, "");
	}

}
