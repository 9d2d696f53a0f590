package com.melrotra.dmx.generic.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Encoding;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.util.DynamicBufferManager;
import com.melrotra.dmx.connector.util.RecyclingItemsFactory;
import com.melrotra.streaming.impl.StreamingRecordImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The reader thread, driven as JdbcHiveMetaStoreInputChannelImpl drives it: poll until the end
 * marker, recycle each item after use, then join.
 */
@Timeout(20)
class JdbcHiveIOReaderTest {

	/** Advances inside hasNext, as the MR and HDFS iterators do: a second hasNext would skip a line */
	private static class AdvancingIterator implements Iterator<String> {
		private final Iterator<String> lines;
		private final int failAt;
		private String current;
		private int count;

		AdvancingIterator(List<String> lines, int failAt) {
			this.lines = lines.iterator();
			this.failAt = failAt;
		}

		public boolean hasNext() {
			current = lines.hasNext() ? lines.next() : null;
			return current != null;
		}

		public String next() {
			if (current == null) {
				throw new NoSuchElementException();
			}
			if (++count == failAt) {
				throw new IllegalStateException("broken split");
			}
			String line = current;
			current = null;
			return line;
		}
	}

	private static final List<String> LINES = Arrays.asList("1\u0001one", "2\u0001two", "\\N\u0001three", "4\u0001", "5\u0001five");

	/** Plays the channel; returns "id|name" per record, and the final item */
	private static StreamingRecordImpl consume(Iterator<String> source, List<String> out) throws Exception {
		ArrayList<FieldProperties> columns = new ArrayList<FieldProperties>();
		columns.add(new FieldProperties("id", DataType.DATA_TYPE_INT, 4, true, Encoding.ENCODING_UTF8, null, null, null, false));
		columns.add(new FieldProperties("name", DataType.DATA_TYPE_TEXT, 20, true, Encoding.ENCODING_UTF8, null, null, null, true));
		HashMap<String, Integer> nameIndex = new HashMap<String, Integer>();
		nameIndex.put("id", 0);
		nameIndex.put("name", 1);

		RecyclingItemsFactory<StreamingRecordImpl> itemsFactory = new RecyclingItemsFactory<StreamingRecordImpl>();
		// A small queue, so the reader waits for room
		DynamicBufferManager<StreamingRecordImpl> bufferManager = new DynamicBufferManager<StreamingRecordImpl>(2, 4);
		JdbcHiveIOReader reader = new JdbcHiveIOReader(columns, nameIndex);
		reader.initializeForRead(itemsFactory, bufferManager, source, Arrays.asList("id", "name"));
		reader.start();

		StreamingRecordImpl record;
		while (true) {
			while ((record = bufferManager.poll(1, TimeUnit.SECONDS)) == null) {
			}
			if (record.isEOR()) {
				break;
			}
			Iterator<Field> fields = record.getFields(null);
			Field id = fields.next();
			Field name = fields.next();
			out.add((id.isNull() ? "null" : String.valueOf(ByteBuffer.wrap(id.getRaw()).getInt())) + "|" + name.getFieldAsText());
			itemsFactory.recycleItem(record);
		}
		reader.join();
		return record;
	}

	@Test
	void deliversRecordsThenEndMarker() throws Exception {
		List<String> out = new ArrayList<String>();
		StreamingRecordImpl last = consume(new AdvancingIterator(LINES, -1), out);

		assertEquals(Arrays.asList("1|one", "2|two", "null|three", "4|null", "5|five"), out);
		assertTrue(last.isEOR());
		assertNull(last.getErrorMessage());
	}

	@Test
	void handsOnErrorAsLastItem() throws Exception {
		List<String> out = new ArrayList<String>();
		StreamingRecordImpl last = consume(new AdvancingIterator(LINES, 3), out);

		assertEquals(Arrays.asList("1|one", "2|two"), out);
		assertTrue(last.isEOR());
		assertFalse(last.getErrorMessage() == null);
		assertTrue(last.getErrorMessage().contains("broken split"), last.getErrorMessage());
	}
}
