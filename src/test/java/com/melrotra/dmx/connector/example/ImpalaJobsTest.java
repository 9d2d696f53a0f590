/*
 * Before all tests, tries to start the Kudu mini cluster and create the Kudu tables. If that
 * fails, masters stays null and the Kudu tests are skipped by assumeTrue. It then creates the
 * Impala tables through source SQL text, where the keyed tables name their Kudu table and master
 * addresses in TBLPROPERTIES. The staging test needs no Kudu. The Kudu tests check results by
 * scanning the Kudu tables directly, and one test runs the host in a child JVM with the metadata
 * cached beforehand.
 */
package com.melrotra.dmx.connector.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataType;
import com.melrotra.dmx.connector.Encoding;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.util.ConnectorType;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kudu.client.KuduClient;
import org.apache.kudu.client.RowResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Impala jobs of the example host on a jdbc:impala URL, which the stand-in driver of
 * stubs/impala hands on to the in-process Hive: the staging load and the reads of a table, and,
 * for a table with a primary key (a Kudu table), the native Kudu writer on the Kudu mini cluster
 * of KuduMiniCluster, where its binaries run (else those tests are skipped).
 */
@Timeout(300)
class ImpalaJobsTest {

	static final String IMPALA = "jdbc:impala://localhost:21050/default";
	static final String COLUMNS = "id INT, name STRING, price DOUBLE, seen TIMESTAMP";
	/**
	 * These are the records of examples/cluster-items.txt as a read prints them, sorted.
	 */
	static final List<String> ROWS = List.of("1|one|2.5|2024-01-31 10:11:12.0", "2|NULL|0.25|NULL", "3|three|-1.0|2024-02-01 00:00:00.5");

	@TempDir
	static Path directory;
	/**
	 * Masters is null when the cluster did not start; it is also written into the CREATE TABLE
	 * properties.
	 */
	static String masters;

	static String host(String operation, String... options) throws Exception {
		List<String> arguments = new ArrayList<String>(Arrays.asList(options));
		arguments.add("_DATASOURCENAME=" + IMPALA);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExampleHost(new PrintStream(out, true, StandardCharsets.UTF_8), arguments.toArray(new String[0]))
				.run(operation, ConnectorType.CLOUDDW);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** The tables; Impala's Kudu table: Hive's with the key and the table properties Impala shows */
	@BeforeAll
	static void tables() throws Exception {
		// Catching every exception here lets the tests that need no Kudu still run.
		try {
			masters = KuduMiniCluster.masterAddresses();
			try (KuduClient client = new KuduClient.KuduClientBuilder(masters).build()) {
				// Imp_orders serves the in-process writes and imp_cluster the child JVM's write.
				// Both are keyed on id.
				for (String table : List.of("impala::default.imp_orders", "impala::default.imp_cluster")) {
					KuduMiniCluster.createTable(client, table, "id int32 key", "name string", "price double", "seen unixtime_micros");
				}
				KuduMiniCluster.createTable(client, "impala::default.imp_flags", "id int32 key", "paid bool");
			}
		} catch (Exception e) {
			masters = null;
			System.err.println("The Kudu mini cluster does not start here: " + e);
		}
		// Imp_orders and imp_flags declare a primary key and name the Kudu tables created above,
		// so writes to them go to Kudu.
		String created = host("read", "query=_DMX_CUSTOM_SQL_SOURCE_DROP TABLE IF EXISTS default.imp_items; "
				+ "DROP TABLE IF EXISTS default.imp_orders; CREATE TABLE default.imp_items (" + COLUMNS + "); "
				+ "CREATE TABLE default.imp_orders (" + COLUMNS + ", PRIMARY KEY (id) DISABLE NOVALIDATE) TBLPROPERTIES "
				+ "('kudu.table_name'='impala::default.imp_orders', 'kudu.master_addresses'='" + masters + "'); "
				+ "DROP TABLE IF EXISTS default.imp_flags; CREATE TABLE default.imp_flags (id INT, paid BOOLEAN, PRIMARY KEY (id) "
				+ "DISABLE NOVALIDATE) TBLPROPERTIES ('kudu.table_name'='impala::default.imp_flags', 'kudu.master_addresses'='"
				+ masters + "')");
		assertTrue(created.contains("createInputChannel: INFORMATIONAL: Success"), created);
	}

	static List<String> scan(String table) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (KuduClient client = new KuduClient.KuduClientBuilder(masters).build()) {
			// Scans every row of the table, printed as rowToString renders it. The assertions
			// expect these rows in id order.
			for (RowResult row : client.newScannerBuilder(client.openTable(table)).build()) {
				rows.add(row.rowToString());
			}
		}
		return rows;
	}

	@Test
	void stagingLoadAndRead() throws Exception {
		String file = "examples/cluster-items.txt", stage = "default.imp_stage";
		String created = host("write", "table=default.imp_items", "file=" + file, "io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=" + stage,
				"io._DMX_TARGET_HIVE_CREATE_QUERY=CREATE TABLE " + stage + " (" + COLUMNS + ") ROW FORMAT DELIMITED FIELDS TERMINATED "
						+ "BY '|' NULL DEFINED AS ''; LOAD DATA LOCAL INPATH '" + Paths.get(file).toAbsolutePath() + "' INTO TABLE " + stage);
		String loaded = host("write", "table=default.imp_items", "file=" + file, "io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=" + stage,
				"io._DMX_TARGET_HIVE_TABLE_NAME=default.imp_items",
				"io._DMX_TARGET_HIVE_INSERT_QUERY=INSERT INTO default.imp_items SELECT * FROM " + stage,
				"io._DMX_TARGET_HIVE_DROP_QUERY=DROP TABLE IF EXISTS " + stage,
				"io._DMX_TARGET_HIVE_ANALYZE_TABLE_QUERY=COMPUTE STATS default.imp_items");
		// Impala's statistics statement, which Hive does not know: a warning, and the load stands
		assertTrue(created.contains("3 rows inserted, 0 rejected") && loaded.contains("3 rows inserted, 0 rejected")
				&& loaded.contains("initializeIO: WARNING: Failed to compute statistics: ")
				&& loaded.contains("close: INFORMATIONAL: Success"), created + loaded);
		// Reuses HiveJobsTest's filter and sort of the printed records.
		assertEquals(ROWS, HiveJobsTest.records(host("read", "table=default.imp_items")));
	}

	@Test
	void kuduWriterOnEdge() throws Exception {
		assumeTrue(masters != null, "no Kudu mini cluster here");
		// Three writes to one table: a plain insert, then an upsert by matched and not matched
		// columns, then changes applied from the OP and SEQ columns.
		String inserted = host("write", "table=default.imp_orders", "file=examples/cluster-items.txt");
		String upserted = host("write", "table=default.imp_orders", "file=examples/impala-changes.txt", "matched=NAME,PRICE,SEEN",
				"notmatched=ID,NAME,PRICE,SEEN");
		String applied = host("write", "table=default.imp_orders", "file=examples/impala-cdc.txt",
				"io._DMX_TARGET_CDC_OPERATION_COLUMN_NAME=OP", "io._DMX_TARGET_CDC_SEQUENCE_COLUMN_NAME=SEQ");
		assertTrue(inserted.contains("3 rows inserted, 0 rejected") && upserted.contains("2 rows inserted, 0 rejected")
				&& applied.contains("2 rows inserted, 0 rejected"), inserted + upserted + applied);
		List<String> rows = scan("impala::default.imp_orders");
		// Rows with id 100 come from reportsRowKuduRejects on the same table. Tests run in no
		// fixed order, so they are removed before comparing.
		rows.removeIf(row -> row.startsWith("INT32 id=100,"));
		// Compared with cluster-items.txt, row 2 has changed, row 3 is gone, and rows 4 and 5 are
		// new.
		assertEquals(List.of("INT32 id=1, STRING name=one, DOUBLE price=2.5, UNIXTIME_MICROS seen=2024-01-31T10:11:12.000000Z",
				"INT32 id=2, STRING name=two, DOUBLE price=0.5, UNIXTIME_MICROS seen=2024-03-01T08:00:00.000000Z",
				"INT32 id=4, STRING name=four, DOUBLE price=4.0, UNIXTIME_MICROS seen=NULL",
				"INT32 id=5, STRING name=five, DOUBLE price=5.5, UNIXTIME_MICROS seen=NULL"), rows);
	}

	/** The engine's run on the cluster (SNE), in a JVM of its own: the table as the edge run cached it */
	@Test
	void kuduWriterOnCluster() throws Exception {
		assumeTrue(masters != null, "no Kudu mini cluster here");
		Path cache = directory.resolve("cache.dat");
		List<FieldProperties> fields = new ArrayList<FieldProperties>();
		// Builds the fields from COLUMNS: upper-case name, type from the map, length 0, lower-case
		// Hive type. Only id gets usage 1, which marks it as the key.
		for (String column : COLUMNS.split(", ")) {
			String[] words = column.split(" ");
			DataType type = Map.of("INT", DataType.DATA_TYPE_INT, "STRING", DataType.DATA_TYPE_TEXT, "DOUBLE", DataType.DATA_TYPE_DOUBLE,
					"TIMESTAMP", DataType.DATA_TYPE_DATETIME).get(words[1]);
			fields.add(new FieldProperties(words[0].toUpperCase(), type, 0, true, Encoding.ENCODING_UTF8, null, null, null,
					words[0].equals("id") ? 1 : 0, 0, false, words[1].toLowerCase()));
		}
		HashMap<String, String> properties = new HashMap<String, String>(
				Map.of("kudu.table_name:", "impala::default.imp_cluster", "kudu.master_addresses:", masters));
		List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
		// The table goes into the cache file under imp_cluster_default.imp_cluster, with no user
		// name.
		JdbcHiveMetaStore.createInstance(IMPALA, null, false, messages).writeMetadata(cache.toString(), "imp_cluster_default.imp_cluster",
				"default", fields, properties, messages);

		// The child runs ExampleHost's main with the same Java and class path, taking the
		// operation and connector type first. Stderr is merged into stdout so a failure shows in
		// the assertion message.
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ExampleHost.class.getName(), "write", "CLOUDDW", "_DATASOURCENAME=" + IMPALA,
				"table=default.imp_cluster", "file=examples/cluster-items.txt").redirectErrorStream(true);
		// These variables make the child run as on the cluster, taking its metadata from the cache
		// file written above.
		builder.environment().putAll(Map.of("DMX_HADOOP_INVOCATION", "1", "DMX_SNE_RUNNING_ON_CLUSTER", "1",
				"DMX_HADOOP_JOB_CACHE_FILE_PATH", cache.toString()));
		Process child = builder.start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		String written = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(child.waitFor() == 0 && written.contains("3 rows inserted, 0 rejected"), written);
		assertEquals(List.of("INT32 id=1, STRING name=one, DOUBLE price=2.5, UNIXTIME_MICROS seen=2024-01-31T10:11:12.000000Z",
				"INT32 id=2, STRING name=NULL, DOUBLE price=0.25, UNIXTIME_MICROS seen=NULL",
				"INT32 id=3, STRING name=three, DOUBLE price=-1.0, UNIXTIME_MICROS seen=2024-02-01T00:00:00.500000Z"),
				scan("impala::default.imp_cluster"));
	}

	/** A BOOLEAN column is Kudu's bool */
	@Test
	void kuduWriterTakesBooleans() throws Exception {
		assumeTrue(masters != null, "no Kudu mini cluster here");
		// The empty value of record 3 is stored as a Kudu NULL.
		Path file = Files.writeString(directory.resolve("flags.txt"), "1|true\n2|false\n3|\n");
		String written = host("write", "table=default.imp_flags", "file=" + file);
		assertTrue(written.contains("close: INFORMATIONAL: Success"), written);
		assertEquals(List.of("INT32 id=1, BOOL paid=true", "INT32 id=2, BOOL paid=false", "INT32 id=3, BOOL paid=NULL"),
				scan("impala::default.imp_flags"));
	}

	/** Kudu rejects the second row of a key: the channel reports its row error and counts it */
	@Test
	void reportsRowKuduRejects() throws Exception {
		assumeTrue(masters != null, "no Kudu mini cluster here");
		// Both records carry key 100, so Kudu refuses the second.
		Path file = Files.writeString(directory.resolve("twice.txt"), "100|first|1.0|\n100|second|2.0|\n");
		String written = host("write", "table=default.imp_orders", "file=" + file);
		// Both rows count as inserted, and the refused one is also counted as rejected, after the
		// row error that close reports.
		assertTrue(written.contains("close: ERROR: Row error for row=(int32 id=100, string name=\"second\", double price=2.0, "
				+ "unixtime_micros seen=NULL), tablet=null, server=") && written.contains(", status=Already present: key already "
						+ "present (error 0)\n2 rows inserted, 1 rejected\n"), written);
	}
}
