/*
 * Tests JdbcBigQueryStreamingWriter with no BigQuery service. One test calls
 * convertDMXRecord2BQRecord directly and checks the row value made for each connector data type.
 * The other starts the writer thread, offers it converted items through the buffer manager, and
 * answers insertAll from a proxy that rejects one row. The items factory and buffer manager are
 * fields, so the items the test offers and the queue the writer drains are the same objects.
 */
package com.melrotra.dmx.generic.impl.bigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.TableId;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Encoding;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.dmx.connector.util.SimpleFieldImpl;
import com.melrotra.dmx.generic.impl.JdbcRecordImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class JdbcBigQueryStreamingWriterTest {

	/**
	 * TYPES and NATIVE run in parallel: index i gives column ci both its connector type and its
	 * BigQuery type. So c1 is an unsigned int stored as INT64, and c8 is a second text column that
	 * holds a null value.
	 */
	private static final DataType[] TYPES = { DataType.DATA_TYPE_INT, DataType.DATA_TYPE_UINT, DataType.DATA_TYPE_INT64,
			DataType.DATA_TYPE_DOUBLE, DataType.DATA_TYPE_DECIMAL, DataType.DATA_TYPE_TEXT, DataType.DATA_TYPE_DATETIME,
			DataType.DATA_TYPE_BINARY, DataType.DATA_TYPE_TEXT };
	private static final String[] NATIVE = { "INT64", "INT64", "INT64", "FLOAT64", "NUMERIC", "STRING", "TIMESTAMP", "BYTES",
			"STRING" };

	private RecyclingItemsFactory<JdbcBigQueryRecord> itemsFactory = new RecyclingItemsFactory<JdbcBigQueryRecord>();
	private DynamicBufferManager<JdbcBigQueryRecord> bufferManager = new DynamicBufferManager<JdbcBigQueryRecord>(10, 100);

	/** Columns c0..c8 of the table; the fields are mapped in reverse column order */
	private JdbcBigQueryStreamingWriter newWriter(BigQuery bigQuery) throws Exception {
		List<FieldProperties> columns = new ArrayList<FieldProperties>();
		ArrayList<DMXBigQueryField> fields = new ArrayList<DMXBigQueryField>();
		for (int i = 0; i < TYPES.length; i++) {
			columns.add(new FieldProperties("c" + i, TYPES[i], 16, true, Encoding.ENCODING_UTF8, null, null, null, false));
		}
		// The fields are built from index 8 down to 0, so the k-th mapped field names column
		// c(8-k); record() lists its fields in the same reversed order.
		for (int i = TYPES.length - 1; i >= 0; i--) {
			fields.add(new DMXBigQueryField(NATIVE[i], 16, i, "c" + i));
		}
		JdbcBigQueryStreamingWriter writer = new JdbcBigQueryStreamingWriter();
		writer.initializeForWrite(bigQuery, TableId.of("p", "d", "t"), fields, columns, null, null, null, null, itemsFactory,
				bufferManager);
		return writer;
	}

	/** The fields in reverse column order: c8 (null text) first, c0 (int) last */
	private static Record record(int id, String text) {
		ArrayList<Field> fields = new ArrayList<Field>();
		// The null c8 field is left out of the row: the expected map below has no c8 key and is
		// compared as a whole.
		fields.add(new SimpleFieldImpl(new byte[0], true));
		// The bytes 0x00 0xFF must become the Base64 text AP8= in c7.
		fields.add(new SimpleFieldImpl(new byte[] { 0, (byte) 0xFF }));
		fields.add(new SimpleFieldImpl("2024-05-01 10:20:30 ".getBytes(StandardCharsets.UTF_8)));
		fields.add(new SimpleFieldImpl(text.getBytes(StandardCharsets.UTF_8)));
		fields.add(new SimpleFieldImpl("12.50".getBytes(StandardCharsets.UTF_8)));
		fields.add(new SimpleFieldImpl(ByteBuffer.allocate(8).putDouble(2.5).array()));
		fields.add(new SimpleFieldImpl(ByteBuffer.allocate(8).putLong(1L << 40).array()));
		// Read as DATA_TYPE_UINT, the four bytes of -1 give 4294967295, that is 2^32 - 1, as a
		// Long.
		fields.add(new SimpleFieldImpl(ByteBuffer.allocate(4).putInt(-1).array()));
		fields.add(new SimpleFieldImpl(ByteBuffer.allocate(4).putInt(id).array()));
		return new JdbcRecordImpl(fields);
	}

	@Test
	void convertsFieldsByDataType() throws Exception {
		JdbcBigQueryStreamingWriter writer = newWriter(null);
		List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
		JdbcBigQueryRecord item = new JdbcBigQueryRecord();

		assertEquals(DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode(),
				writer.convertDMXRecord2BQRecord(record(7, "héllo"), item, messages));
		Map<String, Object> row = item.getRecord();
		Map<String, Object> expected = new HashMap<String, Object>();
		// INT must give an Integer, while UINT and INT64 give a Long; map equality would fail if
		// c0 were 7L here.
		expected.put("c0", 7);
		expected.put("c1", 4294967295L);
		expected.put("c2", 1L << 40);
		expected.put("c3", 2.5d);
		expected.put("c4", "12.50");
		expected.put("c5", "héllo");
		expected.put("c6", "2024-05-01 10:20:30");
		expected.put("c7", "AP8=");
		assertEquals(expected, row);
		assertTrue(messages.isEmpty());

		// A reused item gets a new row; the one already taken is left as it was
		writer.convertDMXRecord2BQRecord(record(8, "x"), item, messages);
		assertNotSame(row, item.getRecord());
		assertEquals(7, row.get("c0"));
		assertEquals(8, item.getRecord().get("c0"));
	}

	@Test
	void streamsRowsAndCountsRejected() throws Exception {
		List<Map<String, Object>> sent = new ArrayList<Map<String, Object>>();
		// InsertAllResponse is built through its declared Map constructor, opened by reflection,
		// which maps a row index to that row's errors.
		Constructor<InsertAllResponse> responseConstructor = InsertAllResponse.class.getDeclaredConstructor(Map.class);
		responseConstructor.setAccessible(true);
		// BigQuery rejects the second row of each request
		BigQuery bigQuery = (BigQuery) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BigQuery.class },
				(proxy, method, args) -> {
					assertEquals("insertAll", method.getName());
					InsertAllRequest request = (InsertAllRequest) args[0];
					// The writer must ask BigQuery to skip invalid rows, so that one bad row does
					// not stop the others in the same request.
					assertTrue(request.skipInvalidRows());
					request.getRows().forEach(row -> sent.add(row.getContent()));
					// Key 1L is the 0-based index of the second row in the request; the message
					// asserted below calls it row 2.
					return responseConstructor.newInstance(Collections.singletonMap(1L,
							Arrays.asList(new BigQueryError("invalid", "c5", "no such value"))));
				});
		JdbcBigQueryStreamingWriter writer = newWriter(bigQuery);
		writer.start();
		List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
		for (int i = 1; i <= 3; i++) {
			JdbcBigQueryRecord item = itemsFactory.getNewItem(JdbcBigQueryRecord.class);
			writer.convertDMXRecord2BQRecord(record(i, "r" + i), item, messages);
			// offer waits up to five seconds for room in the queue that the writer thread drains.
			assertTrue(bufferManager.offer(item, 5, TimeUnit.SECONDS));
		}
		// close comes before join so the writer thread sees the end of input and can finish;
		// commit and the rejected count are read only after the thread has stopped.
		writer.close();
		writer.join();
		writer.commit(messages);

		// A rejected row is counted and reported as a message, not treated as a failure: there is
		// no error message and no abort.
		assertNull(writer.getLastErrorMessage());
		assertFalse(writer.isAborted());
		assertEquals(3, sent.size());
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(sent.get(0).get("c0"), sent.get(1).get("c0"), sent.get(2).get("c0")));
		assertEquals(1, writer.getRejectedRecordsCount(messages));
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).getMessage().contains("row 2"), messages.get(0).getMessage());
	}
}
