/*
 * Runs a writer thread that applies Kudu operations taken from a shared buffer to a Kudu session.
 * The caller first runs initializeForWrite, which opens the client, table and session and picks
 * insert, update, upsert or CDC mode. The caller's thread builds each operation with
 * convertDMXRecord2KuduRecord or convertDMXCDCRecord2KuduRecord, and the writer thread drains the
 * buffer in run through the Iterator methods, recycling each item. close enqueues an end marker
 * that stops run, and processRowErrors then flushes, counts row errors and shuts the client down.
 * The volatile isEORReached flag is shared between the two threads.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.Utils;
import com.melrotra.dmexpress.kudu.DMXKuduField;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.MemorySegment;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kudu.Type;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.PartialRow;
import org.apache.kudu.client.RowError;
import org.apache.kudu.client.SessionConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements Iterator over the buffered operations so that run can drain the buffer with hasNext,
 * next and remove.
 */
public class JdbcImpalaKuduNativeIOWriter extends Thread implements Iterator<Operation> {
	
	/**
	 * Indexed by Kudu column position, as given by DMXKuduField.getFieldIndex; used only to
	 * resolve column names.
	 */
	private List<FieldProperties> kuduColumnList = null;
	/**
	 * Holds one entry per incoming record field, in record order, mapping each field to its Kudu
	 * type and column position.
	 */
	private List<DMXKuduField> referredKuduFieldInfos = null;
	
	private static final Logger logger = LogManager.getLogger(JdbcImpalaKuduNativeIOWriter.class);
	
	private KuduClient client = null;
	private KuduTable table = null;
	private KuduSession session = null;
	private String lastErrorMessage = null;
	private RecyclingItemsFactory<JdbcKuduRecordImpl> itemsFactory;
	private DynamicBufferManager<JdbcKuduRecordImpl> bufferManager;
	private JdbcKuduRecordImpl currentKuduRecord = null;

	private HashSet<String> primaryColumnList = new HashSet<String>();
	private String cdcOperationColumnName = null;
	private String cdcSequenceColumnName = null;
	/**
	 * Outside CDC mode initializeForWrite sets exactly one of isUpsert, isUpdate or isInsert; in
	 * CDC mode it sets only isCDCDisposition.
	 */
	private boolean isUpsert = false;
	private boolean isUpdate = false;
	private boolean isInsert = false;
	private boolean isDelete = false;
	private boolean isCDCDisposition = false;
	
	/**
	 * Written by the writer thread in run and hasNext and by the caller's thread in close, hence
	 * volatile.
	 */
	private volatile boolean isEORReached = false;
	
	/**
	 * Allocated only in CDC mode, and cleared and refilled for each CDC record.
	 */
	private Map<Integer, MemorySegment> memorySegmentMap = null;
	
	/**
	 * Non-null only in update mode; holds record field indexes, not Kudu column positions, of
	 * non-key columns missing from the matched list.
	 */
	private Set<Integer> updatedSkippedColumnSet = null;
	
	private String getColumnNameAtPosition(int position)
	{
		return kuduColumnList.get(position).getName();
	}
	
	public boolean isCDCDisposition() {
		return isCDCDisposition;
	}

	public void initializeForWrite( String tableName, String masterAddress, List<DMXKuduField> referredKuduFieldInfos, List<FieldProperties> kuduColumnList, List<String> matchedColumnNames, List<String> notmatchedColumnNames, String cdcOperationColumnName, String cdcSequenceColumnName, RecyclingItemsFactory<JdbcKuduRecordImpl> itemsFactory, DynamicBufferManager<JdbcKuduRecordImpl> bufferManager) throws Exception
	{
		this.kuduColumnList = kuduColumnList;
		this.referredKuduFieldInfos = referredKuduFieldInfos;
		this.bufferManager = bufferManager;
		this.itemsFactory = itemsFactory; 
		for (FieldProperties field : kuduColumnList) {
			// bit 1 of the usage indicator marks a primary key column
			if ((field.getUsageIndicator() & 1) != 0) {
				primaryColumnList.add(field.getName().toUpperCase());
			}
		}
		Map<String, String> kuduConfig = JdbcHiveHCatNativeIOWriter.loadConfiguration();
		// A buffer row count of 0, the default, leaves Kudu's own mutation buffer size in place,
		// because it is applied only when positive; the operation timeout defaults to 30000 ms.
		int mutationBufferSpace = JdbcUtility.getIntegralValue(kuduConfig.get("kudu.mapreduce.buffer.row.count"), 0);
		long operationTimeoutMs =JdbcUtility.getIntegralValue(kuduConfig.get("kudu.mapreduce.operation.timeout.ms"), 30000l);

		
		client = new KuduClient.KuduClientBuilder(masterAddress)
				.defaultOperationTimeoutMs(operationTimeoutMs).build();

		// An optional delegation token from the environment is imported before the table is
		// opened, so that openTable can authenticate with it.
		String kuduTokenStr = System.getenv("DMX_KUDU_DELEGATION_TOKEN");
		if (kuduTokenStr != null) {
			byte[] authnCreds = JdbcHiveMetaStore.decodeBytes(kuduTokenStr);
			client.importAuthenticationCredentials(authnCreds);
		}

		table = client.openTable(tableName);
		session = client.newSession();
		if (mutationBufferSpace > 0)
			session.setMutationBufferSpace(mutationBufferSpace);
		// In background flush mode apply() does not wait for the server. The session keeps the row
		// errors of its flushes (all of them, not Kudu's default of 1000) for processRowErrors.
		session.setFlushMode( SessionConfiguration.FlushMode.AUTO_FLUSH_BACKGROUND);
		session.setErrorCollectorSpace(Integer.MAX_VALUE);
		// CDC mode needs both column names; the CDC conversion then treats the last two record
		// fields as operation and sequence.
		if (cdcOperationColumnName != null && cdcSequenceColumnName != null) {
			isCDCDisposition = true;
			memorySegmentMap = new HashMap<Integer,MemorySegment>();
		}
		else {
			// With both column lists non-empty the writer upserts, with only matched columns it
			// updates, and otherwise it inserts, including when both lists are empty.
			if (!matchedColumnNames.isEmpty() && !notmatchedColumnNames.isEmpty())
				isUpsert = true;
			else if (!matchedColumnNames.isEmpty()) {
				isUpdate = true;
				updatedSkippedColumnSet = new HashSet<Integer>();
				int maxColumns = referredKuduFieldInfos.size();
				for (int index = 0; index < maxColumns; index++) {
					DMXKuduField kuduField = referredKuduFieldInfos.get(index);
					final int columnIdx = kuduField.getFieldIndex();
					String columnName = getColumnNameAtPosition(columnIdx);
					if (!kuduField.isPrimaryKey() && !Utils.isColumnInColumnList(columnName, matchedColumnNames))
						updatedSkippedColumnSet.add(index);
				}
			}
			else
				isInsert = true;
			// When only not-matched columns are given, duplicate-key inserts are dropped by the
			// session instead of becoming row errors.
			if (matchedColumnNames.isEmpty() && !notmatchedColumnNames.isEmpty()) {
				session.setIgnoreAllDuplicateRows(true);				
			}
		}
	}

	/**
	 * Enqueues the end marker only once. The offer is retried every 30 seconds until accepted or
	 * the writer has stopped, so this blocks while the buffer is full. An exception still marks the end as reached, so later
	 * calls do nothing.
	 */
	public void close() {
		try{
			if(!isEORReached) {
				JdbcKuduRecordImpl jdbcKuduRecord = itemsFactory.getNewItem(JdbcKuduRecordImpl.class);
				jdbcKuduRecord.setEOR();

				while(!isEORReached && !bufferManager.offer(jdbcKuduRecord, 30, TimeUnit.SECONDS))
				{
				}
				isEORReached = true;
			}
		}
		catch (Exception e) {
			isEORReached = true;
			e.printStackTrace();
		}
	}

	/**
	 * Drains the buffer until the end marker. On any failure it records the exception text for
	 * getLastErrorMessage and marks the end so that close stops retrying. The end marker itself is
	 * never recycled.
	 */
	public void run() {
		try {
			while (hasNext()) {
				session.apply(next());
				remove();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isEORReached = true;
			lastErrorMessage = e.toString();
		}
	}

	/**
	 * The operation is attached to the record before its columns are filled. On the first failing
	 * field an SSJDBC-178 message naming the column is added and the loop stops, leaving the row
	 * partly populated.
	 */
	public int convertDMXRecord2KuduRecord(Record individualRecord, JdbcKuduRecordImpl jdbcKuduRecord, List<ConnectorMessage> messages ) {
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		int index = 0;
		Iterator<Field> fieldsIterator;
		Operation op = null;
		
		if (isUpsert)
			op = table.newUpsert();
		else if (isUpdate)
			op = table.newUpdate();
		else
			op = table.newInsert();
		
		jdbcKuduRecord.setOperation(op);
		
		PartialRow row = op.getRow();
		fieldsIterator = individualRecord.getFields( messages );
		
		while (fieldsIterator.hasNext()) {
			MemorySegment fieldBytesMemSeg = fieldsIterator.next().getField();
			DMXKuduField kuduField = referredKuduFieldInfos.get(index);
			final Type kuduType = kuduField.getKuduType();
			final int columnIdx = kuduField.getFieldIndex();
			String columnName = getColumnNameAtPosition(columnIdx);
			// The skip check comes after the lookup, and the index still advances, so later fields
			// keep their positions.
			if (updatedSkippedColumnSet != null && updatedSkippedColumnSet.contains(index)) {
				index++;
				continue;
			}
			try {
				populateKuduRow(row,  fieldBytesMemSeg, kuduType, columnIdx, messages);
				index++;
			}
			catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded( e );
				JdbcUtility.addPropertyErrorMessage( "SSJDBC-178", columnName, e.toString(), messages );

				status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
				break;
			}
		}
		return status;
	}

	/**
	 * Expects the record's last two fields to be the CDC operation and then the sequence. With 5
	 * fields, index 3 is the operation, index 4 is skipped, and indexes 0 to 2 go into
	 * memorySegmentMap.
	 */
	public int convertDMXCDCRecord2KuduRecord(Record individualRecord, JdbcKuduRecordImpl jdbcKuduRecord, List<ConnectorMessage> messages ) throws UnsupportedEncodingException {
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		int index = 0;
		Iterator<Field> fieldsIterator;
		Operation op = null;

		// The following section  extracts cdc_operation field to determine the operation type and skip
		// both cdc_operation and cdc_sequence values for populating individual columns
		memorySegmentMap.clear();
		boolean isCDCDelete = false;
		fieldsIterator = individualRecord.getFields( messages );
		int maxColumns = referredKuduFieldInfos.size();
		while (fieldsIterator != null && fieldsIterator.hasNext()) {
			MemorySegment fieldBytesMemSeg = fieldsIterator.next().getField();
			if (index+2 == maxColumns) { // cdc_operation column
				String opValue = (fieldBytesMemSeg.getString("UTF-8")).trim().toUpperCase();
				if ("I".equals(opValue))
					op = table.newUpsert();
				else if ("U".equals(opValue))
					op = table.newUpsert();
				else if ("D".equals(opValue) || "B".equals(opValue)) {
					op = table.newDelete();
					isCDCDelete = true;
				}
				else {
					throw new RuntimeException("Invalid cdc operation value ="+opValue);
				}
				index++;
			} else if (index+1 == maxColumns) { //cdc_sequence_id column
				index++;
			}
			else {
				memorySegmentMap.put(index, fieldBytesMemSeg);				
				index++;			
			}
		}		
		jdbcKuduRecord.setOperation(op);
		
		PartialRow row = op.getRow();
		maxColumns = referredKuduFieldInfos.size() - 2; // skipping cdc_operation, cdc_sequence values
		for (index = 0; index < maxColumns; index ++) {
			DMXKuduField kuduField = referredKuduFieldInfos.get(index);
			final Type kuduType = kuduField.getKuduType();
			final int columnIdx = kuduField.getFieldIndex();
			String columnName = getColumnNameAtPosition(columnIdx);
			MemorySegment fieldBytesMemSeg = memorySegmentMap.get(index);
			try {
				// A delete sets only primary key columns, because Kudu identifies the row to
				// delete by its key.
				if (!isCDCDelete || kuduField.isPrimaryKey())
					populateKuduRow(row,  fieldBytesMemSeg, kuduType, columnIdx, messages);
			}
			catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded( e );
				JdbcUtility.addPropertyErrorMessage( "SSJDBC-178", columnName, e.toString(), messages );
				status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
				break;
			}
		}
		return status;
	}

	/**
	 * An empty segment becomes a null column. INT32, INT64, FLOAT and DOUBLE are read as
	 * big-endian binary, so bytes 00 00 01 00 give the INT32 value 256. Types not listed leave the
	 * column unset.
	 */
	private void populateKuduRow(PartialRow row, final MemorySegment fieldBytesMemSeg, final Type kuduType, final int columnIdx, List<ConnectorMessage> messages) throws Exception {
		byte dmxValueForTI;
		short dmxValueForSI;
		if (fieldBytesMemSeg.getLength() != 0) {
			switch (kuduType) {
			case INT8:
				// Checks if input dmx field value is in the range of byte value min and max range
				dmxValueForTI = JdbcImpalaOutputChannelImpl.validateValueForTinyIntColumn( fieldBytesMemSeg, messages );
				row.addByte(columnIdx, dmxValueForTI);
				break;
			case INT16: // SMALL INT
				// Checks if input dmx field value is in the range of short int value min and max range
				dmxValueForSI = JdbcImpalaOutputChannelImpl.validateValueForShortIntColumn( fieldBytesMemSeg, messages );
				row.addShort(columnIdx, dmxValueForSI);
				break;
			case INT32:
				row.addInt(columnIdx,
						ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
								fieldBytesMemSeg.getLength()).getInt());
				break;
			case INT64:
				row.addLong(columnIdx,
						ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
								fieldBytesMemSeg.getLength()).getLong());
				break;
			case FLOAT:
				row.addFloat(columnIdx,
						ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
								fieldBytesMemSeg.getLength()).getFloat());
				break;
			case DOUBLE:
				row.addDouble(columnIdx,
						ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
								fieldBytesMemSeg.getLength()).getDouble());
				break;				
			case UNIXTIME_MICROS:
				// The timestamp text is decoded with the platform default charset, unlike the
				// UTF-8 decoding used for the text types below.
				row.addLong(columnIdx, Utils.timestampToMicros(
						new String(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(),
								fieldBytesMemSeg.getLength())));
				break;
			case BOOL:
				// Boolean.parseBoolean yields true only for "true", ignoring case; any other text,
				// such as "1" or "Y", gives false.
				row.addBoolean(columnIdx, Boolean.parseBoolean(fieldBytesMemSeg.getString("UTF-8")));
				break;
			case STRING:
				row.addString(columnIdx, fieldBytesMemSeg.getString("UTF-8"));
				break;
			case DECIMAL:
				row.addDecimal(columnIdx,
						new BigDecimal(fieldBytesMemSeg.getString("UTF-8")));

				break;
			default:
				break;
			}
		}
		else {
			row.setNull(columnIdx);
		}

	}

	/**
	 * Closing the session flushes pending operations. In background flush mode the row errors of
	 * every flush, the last one too, are kept by the session rather than in the responses of
	 * close(). Every row error is counted, but for update and CDC, not-found errors are not
	 * reported as messages. The client is shut down and cleared, so a second call returns 0.
	 */
	public long processRowErrors(boolean isSuccessful, List<ConnectorMessage> messages) throws Exception {
		long errorCount = 0;
		if (client != null) {
			session.close();
			RowError[] errors = session.getPendingErrors().getRowErrors();
			for (RowError error : errors)
			{
				errorCount++;
				if( isUpdate || isCDCDisposition )
				{
					if( error.getErrorStatus().isNotFound() )
					{
						continue;
					}
				}
				JdbcUtility.addErrorMessage( error.toString(),messages);
			}
			if (isCDCDisposition && isSuccessful) {
			}
			client.shutdown();
			client = null;
		}
		return errorCount;
	}

	@Override
	public boolean hasNext() {
		// Blocks until a record is available; returns false once the end-of-records marker arrives

		try {
			while ((currentKuduRecord = bufferManager.poll(1, TimeUnit.SECONDS)) == null);

			// The poll is retried every second until an item arrives. Failures such as
			// interruption are rethrown unchecked, so run catches them and stops.
			isEORReached = currentKuduRecord.isEOR();

		} catch (Exception e) {
			currentKuduRecord = null;
			isEORReached = true;
			throw new RuntimeException("Failed to get Kudu record", e);
		}
		return !isEORReached;
	}

	@Override
	public Operation next() {
		// Returns the operation of the item fetched by the last hasNext call, so hasNext must come
		// first.
		return currentKuduRecord.getOperation();
	}

	@Override
	public void remove() {
		try {
			// Returns the item to the factory for reuse after its operation has been applied; if
			// interrupted, the stack trace is printed and the item may not be recycled.
			itemsFactory.recycleItem(currentKuduRecord);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

}
