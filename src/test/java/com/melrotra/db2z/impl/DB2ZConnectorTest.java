/*
 * Exercises the DB2 z/OS change-data connector against the change file named in _CHANGE_FILE. It
 * covers discovery lists, publisher sources, object listing and metadata, CDC batches with before
 * and after update images and a commit acknowledgement, plain record reading, and error reporting.
 * Each test builds its connector and connection through the helpers, which share this instance's
 * messages and properties. JUnit creates a new instance per test, so properties set in one test do
 * not carry into another. Status 0 is taken as success throughout.
 */
package com.melrotra.db2z.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrotra.dmx.connector.Connection.ObjectIdentifierType;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.DataMessageType;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The DB2 z/OS CDC connector over the stand-in library (stubs/db2z) serving stubs/db2z/example-changes.txt. */
class DB2ZConnectorTest {
	/**
	 * Collects the messages from every call in a test, so any assertion on a given entry depends
	 * on the order of the calls.
	 */
	private final List<ConnectorMessage> messages = new ArrayList<>();
	private final Properties properties = new Properties();

	DB2ZConnectorTest() {
		properties.setProperty("_CHANGE_FILE", "stubs/db2z/example-changes.txt");
	}

	private DB2ZConnector connector() {
		DB2ZConnector connector = DB2ZConnector.create(messages);
		// The supplier prints the collected messages only when creation returned null.
		assertNotNull(connector, () -> messages.toString());
		connector.setProperties(properties);
		return connector;
	}

	private DB2ZConnection connect() {
		return (DB2ZConnection) connector().getConnection(properties, messages);
	}

	private DB2ZInputChannel channel(DB2ZConnection connection, String table) {
		DB2ZInputChannel channel = (DB2ZInputChannel) connection.createInputChannel(ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT, table, messages);
		List<FieldProperties> fields = new ArrayList<>();
		// Reads the table's fields and opens the channel on all of their names, in the same order.
		assertEquals(0, channel.getFields(fields, messages));
		List<String> names = new ArrayList<>();
		fields.forEach(field -> names.add(field.getName()));
		assertEquals(0, channel.initializeIO(names, new Properties(), messages));
		return channel;
	}

	private static String text(Record record) throws Exception {
		// Starts with the record's action indicator, such as I, UB, UA or D in the expected
		// strings, then appends the text of each field after a space.
		StringBuilder text = new StringBuilder(((DB2ZRecord) record).getRecordActionIndicator());
		for (Iterator<Field> fields = record.getFields(null); fields.hasNext();) {
			text.append(' ').append(fields.next().getFieldAsText());
		}
		return text.toString();
	}

	@Test
	void discovery() {
		DB2ZConnector connector = connector();
		assertEquals("1.0", connector.getAPIVersion());
		List<String> names = new ArrayList<>();
		assertEquals(0, connector.getDataSources(names, messages));
		assertEquals(0, connector.getAgentList(properties, names, messages));
		assertEquals(0, connector.getPublisherList(properties, names, messages));
		assertEquals(0, connector.getCaptureSourceList(properties, names, messages));
		// One list collects the results of four calls in turn, so the expected list is what the
		// four calls add, in call order.
		assertEquals(List.of("DSNA", "ZAGENT1", "SALESPUB", "SALES.ORDERS", "SALES.CUSTOMERS"), names);
		assertTrue(connector.getAgentInfo(properties, messages).contains("host=mvs1.example.com port=2626"));
	}

	@Test
	void publisherSources() {
		List<String> sources = new ArrayList<>();
		properties.setProperty("_PUBLISHER", "SALESPUB");
		assertEquals(0, connector().getPublisherSourceList(properties, sources, messages));
		assertEquals(List.of("SALES.ORDERS", "SALES.CUSTOMERS"), sources);
	}

	@Test
	void connectListAndMetadata() {
		DB2ZConnection connection = connect();
		Map<String, String> objects = new TreeMap<>();
		assertEquals(0, connection.listObjects(objects, messages));
		assertEquals(Map.of("SALES.CUSTOMERS", "TABLE", "SALES.ORDERS", "TABLE"), objects);
		assertTrue(connection.getMetadataAsJson(messages).contains("{\"name\":\"PRICE\",\"type\":\"DECIMAL(7,2)\",\"nullable\":true}"));
		assertEquals(0, connection.closeConnection(messages));
	}

	@Test
	void receiveMessagesWithUpdateImagesAndCommit() throws Exception {
		DB2ZInputChannel channel = channel(connect(), "SALES.ORDERS");
		List<DataMessage> batch = new ArrayList<>();
		// Asking for 2 yields 3 messages: index 1 is the update with its before and after images,
		// and index 2 is the acknowledgement.
		assertEquals(0, channel.receiveMessages(batch, 2, messages));
		assertEquals(3, batch.size());
		Iterator<Record> update = batch.get(1).getRecords();
		DB2ZRecord before = (DB2ZRecord) update.next();
		assertTrue(before.isBeforeRecordImage() && ((DB2ZDataMessage) batch.get(1)).isUpdateRecordMessage());
		assertEquals("UB 1 Blue widget 3 19.99 20240501 00FF", text(before));
		// The after image changes two values and has null where the before image has a date, which
		// shows that a null field's text is the word null.
		assertEquals("UA 1 Blue widget 5 18.50 null 0100", text(update.next()));
		assertEquals(DataMessageType.MESSAGE_TYPE_ACKNOWLEDGEMENT, batch.get(2).getMessageType());
		// The commit sequence number is compared as a fixed-width hex string.
		assertEquals("0000000000000000000C", ((DB2ZDataMessage) batch.get(2)).getCommitLogSequenceNumberInHex());
		assertEquals(0, channel.acknowledgeMessage(batch.get(2), messages));
		assertEquals(0, channel.sendSoftKeepAliveCDCMessage(messages));
		assertEquals(0, channel.close(messages));
	}

	@Test
	void readRecordsYieldsEveryRecordOfEachBatch() throws Exception {
		List<String> records = new ArrayList<>();
		// The expected list has the update as two records, UB then UA, between the first insert
		// and the delete.
		for (Iterator<Record> iterator = channel(connect(), "SALES.ORDERS").readRecords(); iterator.hasNext();) {
			records.add(text(iterator.next()));
		}
		assertEquals(List.of("I 1 Blue widget 3 19.99 20240501 00FF", "UB 1 Blue widget 3 19.99 20240501 00FF",
				"UA 1 Blue widget 5 18.50 null 0100", "D 1 Blue widget 5 18.50 null 0100",
				"I 2 Red gadget 1 -4.05 20240502 0000"), records);
	}

	@Test
	void unknownTableAndMissingFileAreErrors() {
		// The assertions read indexes 1 and 2 as the unknown-table and missing-file errors, so
		// those must be the messages at those positions, in that order.
		assertNull(connect().createInputChannel(ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT, "SALES.NONE", messages));
		properties.setProperty("_CHANGE_FILE", "stubs/db2z/no-such-file.txt");
		// The change file is opened when connecting, so a missing file makes getConnection return
		// null.
		assertNull(connect());
		assertEquals(ConnectorMessage.MessageSeverity.ERROR, messages.get(1).severity);
		assertTrue(messages.get(1).getMessage().contains("table SALES.NONE is not in change file"));
		assertEquals(ConnectorMessage.MessageSeverity.ERROR, messages.get(2).severity);
		assertTrue(messages.get(2).getMessage().contains("cannot open change file stubs/db2z/no-such-file.txt"));
	}
}
