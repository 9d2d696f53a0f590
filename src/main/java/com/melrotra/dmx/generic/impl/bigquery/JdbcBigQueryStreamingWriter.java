/*
 * Items filled by convertDMXRecord2BQRecord reach this thread through bufferManager. The thread is
 * started after initializeForWrite and drains the queue through its own hasNext, next and remove.
 * It collects the row maps into pendingRows and streams each batch with insertAll. close queues
 * the end marker, and commit and getRejectedRecordsCount report on the finished stream.
 * isEORReached, isAborted and lastErrorMessage are volatile because the caller's thread and this
 * thread both read them.
 */
package com.melrotra.dmx.generic.impl.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.TableId;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.MemorySegment;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Consumer thread that takes converted rows from bufferManager and streams them to the table with
 * BigQuery's insertAll, a request per ROWS_PER_REQUEST rows, until the end-of-records marker
 * arrives. Rows that BigQuery rejects are counted and reported by getRejectedRecordsCount; the
 * other rows of the request are kept. Streamed rows are in the table at once, so commit has
 * nothing left to send and abort only stops further requests. Call initializeForWrite before
 * start().
 */
public class JdbcBigQueryStreamingWriter extends Thread implements Iterator<Map<String, Object>> {

	private static final Logger logger = LogManager.getLogger(JdbcBigQueryStreamingWriter.class);

	/** Rows sent in one insertAll request; BigQuery recommends at most 500 */
	private static final int ROWS_PER_REQUEST = 500;
	private static final String BYTES_TYPE = "BYTES";

	private BigQuery bigQuery = null;
	private TableId tableId = null;
	private List<DMXBigQueryField> referredBigQueryFieldInfos = null;
	private List<FieldProperties> bigQueryColumnList = null;
	private RecyclingItemsFactory<JdbcBigQueryRecord> itemsFactory;
	private DynamicBufferManager<JdbcBigQueryRecord> bufferManager;
	/**
	 * Item taken by the last hasNext: next returns its map and remove recycles it, so the three
	 * calls go in that order, once per item.
	 */
	private JdbcBigQueryRecord currentBigQueryRecord = null;

	/**
	 * Set by close once its marker is queued or queuing failed, and copied from each item by
	 * hasNext. hasNext and discardUntilEOR read it to stop waiting on an empty queue.
	 */
	private volatile boolean isEORReached = false;
	/**
	 * Checked before each request, so an abort takes effect at the next batch; a request already
	 * in flight still completes.
	 */
	private volatile boolean isAborted = false;
	/**
	 * Non-null once run has failed; commit turns this into an abort.
	 */
	private volatile String lastErrorMessage = null;

	/** Rows taken from the queue and not yet sent */
	private final List<Map<String, Object>> pendingRows = new ArrayList<Map<String, Object>>();
	/** Rows sent so far, accepted or rejected */
	private long rowsSent = 0;
	/**
	 * One per rejected row, added after each request.
	 */
	private long rejectedRecordsCount = 0;
	/** Reasons of the rejected rows, reported once by getRejectedRecordsCount */
	private final List<String> rejectionMessages = new ArrayList<String>();

	/**
	 * Streaming inserts only add rows: the matched and not-matched column lists and the CDC column
	 * names must be null or empty. Nothing is sent to BigQuery here.
	 */
	public void initializeForWrite(BigQuery bigQuery, TableId tableId, List<DMXBigQueryField> referredBigQueryFieldInfos,
			List<FieldProperties> bigQueryColumnList, List<String> matchedColumnNames, List<String> notmatchedColumnNames,
			String cdcOperationColumnName, String cdcSequenceColumnName,
			RecyclingItemsFactory<JdbcBigQueryRecord> itemsFactory, DynamicBufferManager<JdbcBigQueryRecord> bufferManager)
			throws Exception {
		// An empty CDC column name still counts as set, since only null passes this check; the
		// check runs before any field is stored.
		if ((matchedColumnNames != null && !matchedColumnNames.isEmpty())
				|| (notmatchedColumnNames != null && !notmatchedColumnNames.isEmpty())
				|| cdcOperationColumnName != null || cdcSequenceColumnName != null) {
			throw new UnsupportedOperationException("BigQuery streaming writes only insert rows into " + tableId);
		}
		this.bigQuery = bigQuery;
		this.tableId = tableId;
		this.referredBigQueryFieldInfos = referredBigQueryFieldInfos;
		this.bigQueryColumnList = bigQueryColumnList;
		this.itemsFactory = itemsFactory;
		this.bufferManager = bufferManager;
		logger.debug("initializeForWrite - table: " + tableId + ", fields: " + referredBigQueryFieldInfos.size());
	}

	/**
	 * Queues the end marker once. The offer is retried every 30 seconds until accepted, so this
	 * blocks while the buffer is full. An exception still marks the end as reached, so later calls
	 * do nothing.
	 */
	public void close() {
		try {
			if (!isEORReached) {
				JdbcBigQueryRecord bigQueryRecord = itemsFactory.getNewItem(JdbcBigQueryRecord.class);
				bigQueryRecord.setEOR();
				// A false return means the buffer stayed full for 30 seconds. The retry has no
				// limit, so this call stays blocked for as long as nothing takes items off the
				// queue.
				while (!bufferManager.offer(bigQueryRecord, 30, TimeUnit.SECONDS)) {
				}
				// Set only after the offer succeeds, because hasNext and discardUntilEOR take the
				// flag to mean that nothing more will arrive.
				isEORReached = true;
			}
		}
		catch (Exception e) {
			// Set on failure too, so a repeated close does not try again and the consumer's empty
			// polls can end.
			isEORReached = true;
			JdbcUtility.printStackTraceIfNeeded(e);
			logger.error("Failed to queue the end marker for " + tableId, e);
		}
	}

	/**
	 * Stops sending: rows still pending are dropped. Rows already streamed stay in the table.
	 */
	public void abort() {
		isAborted = true;
	}

	/**
	 * Every row was sent by the thread before it ended, so there is nothing to commit. A writer whose
	 * thread failed is marked aborted, since part of its rows were not sent.
	 */
	public void commit(List<ConnectorMessage> messages) {
		// Only a failure that comes before any abort triggers one here; a writer that is already
		// aborted is only logged.
		if (!isAborted && lastErrorMessage != null) {
			abort();
		}
		logger.debug("commit - table: " + tableId + ", rows sent: " + rowsSent + ", rejected: " + rejectedRecordsCount
				+ ", aborted: " + isAborted);
	}

	public boolean isAborted() {
		return isAborted;
	}

	/**
	 * Adds one error message per rejected row to messages, the first time it is called, and returns
	 * the number of rejected rows. Valid once the thread has ended.
	 */
	public long getRejectedRecordsCount(List<ConnectorMessage> messages) {
		for (String rejectionMessage : rejectionMessages) {
			JdbcUtility.addErrorMessage(rejectionMessage, messages);
		}
		// Cleared after copying, so a second call adds no messages but still returns the same
		// count.
		rejectionMessages.clear();
		return rejectedRecordsCount;
	}

	/**
	 * A failure is kept for getLastErrorMessage. The thread then keeps taking records off the queue,
	 * without sending them, until the end marker, so the producer never blocks on a full queue.
	 */
	@Override
	public void run() {
		try {
			// Each pass blocks in hasNext for an item, keeps its row map and recycles the item.
			// With 1,234 rows this sends requests of 500 and 500, and then 234 after the marker.
			while (hasNext()) {
				pendingRows.add(next());
				// The row map is the record's own; the item can be reused once the map is kept.
				remove();
				if (pendingRows.size() >= ROWS_PER_REQUEST) {
					insertPendingRows();
				}
			}
			// Sends the last, partial batch after the end marker. It returns at once when the row
			// count is a multiple of 500.
			insertPendingRows();
		}
		catch (Exception e) {
			JdbcUtility.printStackTraceIfNeeded(e);
			logger.error("Streaming to " + tableId + " failed after " + rowsSent + " rows", e);
			lastErrorMessage = e.toString();
			// Rows of the failed batch are dropped, not retried.
			pendingRows.clear();
			discardUntilEOR();
		}
	}

	private void insertPendingRows() {
		if (pendingRows.isEmpty()) {
			return;
		}
		// An abort drops the batch without sending it. run keeps going, so every later batch is
		// dropped the same way until the marker.
		if (isAborted) {
			pendingRows.clear();
			return;
		}
		// Invalid rows are skipped, so only they are rejected and the rest of the request is kept.
		InsertAllRequest.Builder requestBuilder = InsertAllRequest.newBuilder(tableId).setSkipInvalidRows(true);
		for (Map<String, Object> row : pendingRows) {
			requestBuilder.addRow(row);
		}
		InsertAllResponse response = bigQuery.insertAll(requestBuilder.build());
		if (response.hasErrors()) {
			for (Map.Entry<Long, List<BigQueryError>> insertErrors : response.getInsertErrors().entrySet()) {
				// One count per row key, however many errors that row has.
				rejectedRecordsCount++;
				// Error keys are positions within this request, starting at 0, so adding rowsSent
				// and 1 gives a 1-based position in the whole stream. For example, after 1,000
				// rows were sent, key 4 becomes row 1,005.
				rejectionMessages.add(formatRejection(rowsSent + insertErrors.getKey() + 1, insertErrors.getValue()));
			}
		}
		// Every row of the request counts as sent, rejected ones included, so the row numbers of
		// the next request follow on.
		rowsSent += pendingRows.size();
		pendingRows.clear();
	}

	private String formatRejection(long rowNumber, List<BigQueryError> errors) {
		StringBuilder message = new StringBuilder();
		message.append("BigQuery rejected row ").append(rowNumber).append(" of the stream to ").append(tableId.getTable());
		for (BigQueryError error : errors) {
			message.append(": ").append(error.getReason()).append(" ").append(error.getMessage());
		}
		return message.toString();
	}

	private void discardUntilEOR() {
		try {
			while (true) {
				JdbcBigQueryRecord bigQueryRecord = bufferManager.poll(1, TimeUnit.SECONDS);
				if (bigQueryRecord == null) {
					// close() sets the flag after its marker is queued, and the marker comes last.
					if (isEORReached && bufferManager.poll(1, TimeUnit.SECONDS) == null) {
						return;
					}
					continue;
				}
				if (bigQueryRecord.isEOR()) {
					return;
				}
				// Discarded items are recycled, as remove does for items that were sent.
				itemsFactory.recycleItem(bigQueryRecord);
			}
		}
		catch (InterruptedException e) {
			// An interrupt ends the drain early, and the queue may then still hold items.
			logger.debug("Interrupted while discarding records");
		}
	}

	/**
	 * Builds the row of one record; field i maps to referredBigQueryFieldInfos.get(i), and is
	 * converted by the data type of its column. A null or empty field leaves the column out of the
	 * row, which BigQuery stores as NULL. The first failing field stops conversion with FAILURE.
	 */
	public int convertDMXRecord2BQRecord(Record individualRecord, JdbcBigQueryRecord bigQueryRecord, List<ConnectorMessage> messages) {
		int status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
		// Called before the loop, so each conversion starts from a new, empty map even when the
		// item is recycled.
		bigQueryRecord.initialize(referredBigQueryFieldInfos.size());

		Iterator<Field> fieldsIterator = individualRecord.getFields(messages);
		int index = 0;
		while (fieldsIterator.hasNext()) {
			MemorySegment fieldBytesMemSeg = fieldsIterator.next().getField();
			// Fields are matched by position: the i-th field of the record goes to the i-th entry,
			// whose getFieldIndex then selects the column properties.
			DMXBigQueryField bigQueryField = referredBigQueryFieldInfos.get(index);
			FieldProperties column = bigQueryColumnList.get(bigQueryField.getFieldIndex());
			try {
				// A zero-length segment counts as null, so an empty text value is also stored as
				// NULL.
				if (fieldBytesMemSeg.getLength() != 0 && !fieldBytesMemSeg.isNull()) {
					bigQueryRecord.set(bigQueryField.getName(),
							convertFieldValue(fieldBytesMemSeg, column.getDataType(), bigQueryField.getNativeType()));
				}
				// Advanced only on success; after a failure the loop ends at once.
				index++;
			}
			catch (Exception e) {
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addPropertyErrorMessage("SSJDBC-178", bigQueryField.getName(), e.toString(), messages);
				status = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
				break;
			}
		}
		return status;
	}

	/**
	 * Numbers are binary, big-endian (ByteBuffer's default order), read from the segment offset.
	 * Decimal and datetime values are text, as are text fields (UTF-8). Binary values go to BYTES
	 * columns as base64 text, which insertAll requires, and to other columns as UTF-8 text.
	 */
	private static Object convertFieldValue(MemorySegment fieldBytesMemSeg, DataType dataType, String nativeType) throws Exception {
		switch (dataType) {
		case DATA_TYPE_INT:
			// Reads four bytes starting at the segment offset, so bytes 00 00 01 00 give 256.
			// Extra bytes in a longer segment are ignored, and a shorter segment throws
			// BufferUnderflowException.
			return Integer.valueOf(wrap(fieldBytesMemSeg).getInt());
		case DATA_TYPE_UINT:
			// Widened to long so the unsigned value fits: bytes FF FF FF FF give 4294967295 rather
			// than -1.
			return Long.valueOf(Integer.toUnsignedLong(wrap(fieldBytesMemSeg).getInt()));
		case DATA_TYPE_INT64:
			return Long.valueOf(wrap(fieldBytesMemSeg).getLong());
		case DATA_TYPE_UINT64:
			// As text: values above the signed range are left for BigQuery to reject.
			return Long.toUnsignedString(wrap(fieldBytesMemSeg).getLong());
		case DATA_TYPE_FLOAT:
			return Float.valueOf(wrap(fieldBytesMemSeg).getFloat());
		case DATA_TYPE_DOUBLE:
			return Double.valueOf(wrap(fieldBytesMemSeg).getDouble());
		case DATA_TYPE_DECIMAL:
			// Checked here, so that a bad value rejects the record; sent as text to keep its precision.
			return new BigDecimal(fieldBytesMemSeg.getString("UTF-8").trim()).toPlainString();
		case DATA_TYPE_DATETIME:
			return fieldBytesMemSeg.getString("UTF-8").trim();
		case DATA_TYPE_TEXT:
			return fieldBytesMemSeg.getString("UTF-8");
		case DATA_TYPE_BINARY:
		case DATA_TYPE_BLOB:
			// A null native type is treated as BYTES. The prefix test also matches a sized type
			// such as BYTES(10), and upper-casing makes the check ignore case.
			if (nativeType == null || nativeType.toUpperCase().startsWith(BYTES_TYPE)) {
				// Copied out of the shared buffer, since the segment covers only the part that
				// starts at getOffset.
				byte[] bytes = new byte[fieldBytesMemSeg.getLength()];
				System.arraycopy(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(), bytes, 0, bytes.length);
				return Base64.getEncoder().encodeToString(bytes);
			}
			return fieldBytesMemSeg.getString("UTF-8");
		default:
			throw new IllegalArgumentException("Unsupported data type " + dataType);
		}
	}

	private static ByteBuffer wrap(MemorySegment fieldBytesMemSeg) {
		return ByteBuffer.wrap(fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(), fieldBytesMemSeg.getLength());
	}

	/**
	 * Blocks, polling once a second, until an item arrives; returns false on the end marker, or
	 * when the queue is empty after close() failed to queue the marker.
	 */
	@Override
	public boolean hasNext() {
		try {
			boolean closed = false;
			while ((currentBigQueryRecord = bufferManager.poll(1, TimeUnit.SECONDS)) == null) {
				// close() sets the flag only after its marker is queued, or when queuing it failed,
				// so one more empty poll after it is seen means nothing else comes.
				if (closed) {
					return false;
				}
				closed = isEORReached;
			}
			isEORReached = currentBigQueryRecord.isEOR();
		}
		catch (Exception e) {
			// On failure the flag is set and the current item is dropped. run's catch then calls
			// discardUntilEOR, which ends after two empty polls.
			currentBigQueryRecord = null;
			isEORReached = true;
			throw new RuntimeException("Failed to get BigQuery record", e);
		}
		return !isEORReached;
	}

	@Override
	public Map<String, Object> next() {
		// Returns the item's own map, not a copy. run keeps it in pendingRows, which is why
		// initialize allocates a new map on every call.
		return currentBigQueryRecord.getRecord();
	}

	@Override
	public void remove() {
		try {
			itemsFactory.recycleItem(currentBigQueryRecord);
		}
		catch (InterruptedException e) {
			JdbcUtility.printStackTraceIfNeeded(e);
		}
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}
}
