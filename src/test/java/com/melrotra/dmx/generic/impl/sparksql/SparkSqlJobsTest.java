/*
 * Runs the Spark SQL connector end to end on a jdbc:spark URL, whose driver executes the SQL on
 * this JVM's local SparkSession, so the tables live in its warehouse directory. table() recreates
 * the Delta target once before the tests. host() drives the connector's ExampleHost with option
 * strings and returns its printout, and nativeWrite() calls the output channel directly. Both
 * tests write to the one table, so the exact read-back of the first relies on the rejected record
 * of the second never reaching it.
 */
package com.melrotra.dmx.generic.impl.sparksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.example.ExampleHost;
import com.melrotra.dmx.connector.internal.InternalConnection;
import com.melrotra.dmx.connector.util.ConnectorLoader;
import com.melrotra.dmx.connector.util.ConnectorType;
import com.melrotra.dmx.connector.util.SimpleFieldImpl;
import com.melrotra.dmx.connector.Connection.ObjectIdentifierType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Spark SQL target and source on a jdbc:spark URL, served by the stand-in driver of
 * stubs/sparksql on this JVM's one local SparkSession: a staging load, an append of the native
 * Spark writer (Delta) and a read back.
 */
class SparkSqlJobsTest {

	static final String URL = "jdbc:spark://localhost:10000/default";
	static final String TABLE = "default.spark_test";
	/**
	 * One column list serves both the target and the staging table, so INSERT INTO ... SELECT *
	 * lines up the columns by position.
	 */
	static final String COLUMNS = "id INT, qty BIGINT, price DOUBLE, amount DECIMAL(10,2), name STRING, day DATE, at TIMESTAMP, ok BOOLEAN";

	@TempDir
	static Path directory;

	@BeforeAll
	static void table() throws Exception {
		// Removes a spark_test directory left behind by an earlier run, deepest paths first, so
		// each directory is already empty when it is deleted.
		try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("spark.sql.warehouse.dir"), "spark_test"))) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		} catch (java.nio.file.NoSuchFileException e) {
			// first run
		}
		host("info", "_VERIFY=1"); // loads the stand-in driver from the INI group's driverclasspath
		try (java.sql.Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
			statement.execute("DROP TABLE IF EXISTS " + TABLE);
			statement.execute("CREATE TABLE " + TABLE + " (" + COLUMNS + ") USING delta");
		}
	}

	/**
	 * Runs one ExampleHost operation with the given options plus the data source URL and returns
	 * everything it printed, decoded as UTF-8; the tests match on that text.
	 */
	static String host(String operation, String... options) throws Exception {
		List<String> arguments = new ArrayList<String>(List.of(options));
		arguments.add("_DATASOURCENAME=" + URL);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExampleHost(new PrintStream(out, true, StandardCharsets.UTF_8), arguments.toArray(new String[0]))
				.run(operation, ConnectorType.CLOUDDW);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** A record of the table's columns as the engine hands it over; null values are empty. */
	static Record record(Integer id, Long qty, Double price, String amount, String name, String day, String at, String ok) {
		List<Field> fields = new ArrayList<Field>();
		// Numbers are the big-endian bytes of the Java value (4 for INT, 8 for BIGINT and DOUBLE);
		// the other columns are UTF-8 text, so a decimal, date, timestamp or boolean arrives as
		// its string.
		fields.add(id == null ? new SimpleFieldImpl(new byte[0], true) : new SimpleFieldImpl(ByteBuffer.allocate(4).putInt(id).array()));
		fields.add(qty == null ? new SimpleFieldImpl(new byte[0], true) : new SimpleFieldImpl(ByteBuffer.allocate(8).putLong(qty).array()));
		fields.add(price == null ? new SimpleFieldImpl(new byte[0], true)
				: new SimpleFieldImpl(ByteBuffer.allocate(8).putDouble(price).array()));
		for (String text : new String[] { amount, name, day, at, ok }) {
			fields.add(text == null ? new SimpleFieldImpl(new byte[0], true) : new SimpleFieldImpl(text.getBytes(StandardCharsets.UTF_8)));
		}
		// Record is written as a lambda; each getFields call returns a fresh iterator over the
		// same list, so the fields can be read more than once.
		return messages -> fields.iterator();
	}

	/**
	 * The native writer as the channel starts it on the cluster (initializeIO's cluster branch,
	 * which this edge JVM does not take), fed through writeRecords and committed by close.
	 */
	static int nativeWrite(List<Record> records, Map<Long, List<ConnectorMessage>> rejects, AtomicLong rejected) throws Exception {
		List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
		Properties parameters = new Properties();
		parameters.setProperty("_DATASOURCENAME", URL);
		InternalConnection connection = (InternalConnection) ConnectorLoader.loadConnector(ConnectorType.CLOUDDW)
				.getConnection(parameters, messages);
		JdbcSparkSQLOutputChannelImpl channel = (JdbcSparkSQLOutputChannelImpl) connection
				.createOutputChannel(ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT, TABLE, "test." + TABLE, messages);
		List<FieldProperties> fields = new ArrayList<FieldProperties>();
		channel.getFields(fields, messages);
		List<String> names = new ArrayList<String>();
		fields.forEach(field -> names.add(field.getName()));
		// The native writer gets the table's column names, read from the channel just above, with
		// empty lists and properties; it is started before writeRecords feeds it.
		channel.startNativeSparkWriter(names, List.of(), List.of(), new Properties(), messages);
		int status = channel.writeRecords(records, rejects, 0, messages);
		// OR-ing keeps any nonzero status from either call, so the 0 the tests expect means that
		// both calls returned success.
		status |= channel.close(true, rejected, messages);
		connection.closeConnection(messages);
		return status;
	}

	@Test
	void stagingLoadNativeAppendAndRead() throws Exception {
		// Row 3 leaves every column except id empty, and each of those must read back as NULL.
		Path staged = Files.writeString(directory.resolve("staged.txt"),
				"1|100|1.5|12.34|apple|2024-01-15|2024-01-15 10:30:00|true\n3|||||||\n");
		String stage = "default.spark_test_stage";
		// The first write is given only the create query, which defines the staging table over the
		// file as CSV with | as separator; the second write is given the insert and drop queries.
		String created = host("write", "table=" + TABLE, "io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=" + stage,
				"io._DMX_TARGET_HIVE_CREATE_QUERY=CREATE TABLE " + stage + " (" + COLUMNS + ") USING csv OPTIONS (path '" + staged
						+ "', sep '|')");
		String loaded = host("write", "table=" + TABLE, "io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=" + stage,
				"io._DMX_TARGET_HIVE_TABLE_NAME=" + TABLE, "io._DMX_TARGET_HIVE_INSERT_QUERY=INSERT INTO " + TABLE + " SELECT * FROM " + stage,
				"io._DMX_TARGET_HIVE_DROP_QUERY=DROP TABLE IF EXISTS " + stage);
		assertTrue(created.contains("close: INFORMATIONAL: Success") && loaded.contains("close: INFORMATIONAL: Success"), created + loaded);

		Map<Long, List<ConnectorMessage>> rejects = new TreeMap<Long, List<ConnectorMessage>>();
		AtomicLong rejected = new AtomicLong();
		// 20000000000 is beyond the int range, which the BIGINT qty column must hold.
		int status = nativeWrite(List.of(record(2, 20000000000L, -0.125, "-5.50", "cherry", "2024-02-29", "2024-02-29 23:59:59", "true"),
				record(4, 0L, 0.0, "100.00", null, "2000-01-01", null, "false")), rejects, rejected);
		assertEquals(0, status);
		assertEquals(0, rejected.get());

		String read = host("read", "table=" + TABLE);
		List<String> rows = new ArrayList<String>();
		for (String line : read.split("\n")) {
			// Keeps only the printed data rows, whose single-digit id is followed by |.
			if (line.matches("\\d\\|.*")) {
				rows.add(line);
			}
		}
		rows.sort(null);
		assertEquals(List.of("1|100|1.5|12.34|apple|2024-01-15|2024-01-15 10:30:00.0|true",
				"2|20000000000|-0.125|-5.50|cherry|2024-02-29|2024-02-29 23:59:59.0|true",
				"3|NULL|NULL|NULL|NULL|NULL|NULL|NULL", "4|0|0.0|100.00|NULL|2000-01-01|NULL|false"), rows, read);
		// The stage must be gone from the schema's listing, which shows that the drop query of the
		// second write ran.
		assertTrue(!host("list", "schema=default").contains("spark_test_stage"), "stage dropped");
	}

	@Test
	void nativeWriterRejectsAValueItCannotConvert() throws Exception {
		Map<Long, List<ConnectorMessage>> rejects = new TreeMap<Long, List<ConnectorMessage>>();
		// 2024-13-45 is not a valid date, so that one record is rejected while the call still
		// returns 0.
		int status = nativeWrite(List.of(record(9, 9L, 9.0, "9.00", "bad day", "2024-13-45", null, null)), rejects, new AtomicLong());
		assertEquals(0, status);
		// Rejects are keyed by the record's 1-based position in the batch.
		assertEquals(List.of(1L), new ArrayList<Long>(rejects.keySet()));
		String message = rejects.get(1L).get(0).getMessage();
		assertTrue(message.contains("DAY") && message.contains("IllegalArgumentException"), message);
	}
}
