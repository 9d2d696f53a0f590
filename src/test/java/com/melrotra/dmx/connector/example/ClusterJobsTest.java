/*
 * Before all tests, writes the metadata of three tables into one cache file through
 * JdbcHiveMetaStore. Each test then runs ExampleHost's "task" operation on a Hive, Spark or Impala
 * URL and checks the fields, records, counts and exit line it printed. Every task reads the same
 * cache file and, unless an option replaces it, examples/cluster-items.txt. The tests rely on a
 * later argument taking the place of an earlier one of the same name, as with file= and
 * io._DMX_MAX_RECORD_LENGTH=. Tests that add tables (tiny, flags) write to the same cache file.
 */
package com.melrotra.dmx.connector.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Cluster mode: the example host's task runs the host in cluster mode and exchanges internal
 * records with it over stdin/stdout, on the metadata that an edge run caches (written here through
 * JdbcHiveMetaStore, as the edge channels write it, to target/cluster-cache.dat for the README).
 */
@Timeout(120)
class ClusterJobsTest {

	/**
	 * The write test shows each URL leading to its own output: HCatRecord for hive2, Spark row for
	 * spark, and Kudu Insert for the Impala table whose ID has usage 1.
	 */
	static final String HIVE = "jdbc:hive2://localhost:10000/default";
	static final String SPARK = "jdbc:spark://localhost:10001/default";
	static final String IMPALA = "jdbc:impala://localhost:21050/default";
	/**
	 * The cache file sits under target so it outlives the run.
	 */
	static final Path CACHE = Paths.get("target", "cluster-cache.dat");

	@BeforeAll
	static void cacheTables() throws Exception {
		// Deleting the file first keeps entries from an earlier run out of it. Every later cache
		// call adds a table to this one file, and tasks find each table there.
		Files.deleteIfExists(CACHE);
		cache(HIVE, "items", 0);
		cache(SPARK, "sales", 0);
		// Orders is the only table cached with usage 1. Its ID is then written as not nullable
		// with usage 1, and the write test expects it to go to Kudu.
		cache(IMPALA, "orders", 1);
	}

	/** The entry the edge channel's getFields caches for default.TABLE under the alias job.TABLE */
	static void cache(String url, String table, int usage) throws Exception {
		// Caches four fields: an INT key, a STRING, a DOUBLE and a TIMESTAMP with a date pattern.
		// Usage sets both ID's usage and its nullability (usage 0 gives nullable). The last
		// argument is the Hive column type the cluster run prints.
		cache(url, table, List.of(
				new FieldProperties("ID", DataType.DATA_TYPE_INT, 10, usage == 0, Encoding.ENCODING_UTF8, null, null, null, usage, 0,
						false, "INT"),
				new FieldProperties("NAME", DataType.DATA_TYPE_TEXT, 0, true, Encoding.ENCODING_UTF8, null, null, null, 0, 0, true,
						"STRING"),
				new FieldProperties("PRICE", DataType.DATA_TYPE_DOUBLE, 8, true, Encoding.ENCODING_UTF8, null, null, null, 0, 0, false,
						"DOUBLE"),
				new FieldProperties("SEEN", DataType.DATA_TYPE_DATETIME, 29, true, Encoding.ENCODING_UTF8, "yyyy-MM-dd HH:mm:ss", null,
						null, 0, 0, false, "TIMESTAMP")));
	}

	static void cache(String url, String table, List<FieldProperties> fields) throws Exception {
		HashMap<String, String> properties = new HashMap<String, String>();
		// The property keys end in a colon as written.
		properties.put("fileFormat:", "textfile");
		properties.put("kudu.table_name:", "impala::default." + table);
		properties.put("kudu.master_addresses:", "localhost:7051");
		List<ConnectorMessage> messages = new ArrayList<ConnectorMessage>();
		// The entry is stored under the name table_table, for example items_items, in schema
		// default. The assertion requires that the write left no messages.
		JdbcHiveMetaStore.createInstance(url, "dmx", false, messages).writeMetadata(CACHE.toString(),
				table + "_" + table, "default", new ArrayList<FieldProperties>(fields), properties, messages);
		assertTrue(messages.isEmpty(), messages.toString());
	}

	/**
	 * Builds the default arguments for a task, appends the options after them and runs the host
	 * in-process with CLOUDDW. It returns everything the host printed.
	 */
	static String task(String url, String table, String... options) throws Exception {
		List<String> arguments = new ArrayList<String>(List.of("_DATASOURCENAME=" + url, "_USERNAME=dmx", "table=default." + table,
				"alias=job." + table, "cache=" + CACHE, "file=examples/cluster-items.txt", "io._DMX_MAX_RECORD_LENGTH=1000"));
		arguments.addAll(Arrays.asList(options));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExampleHost(new PrintStream(out, true, StandardCharsets.UTF_8), arguments.toArray(new String[0])).run("task",
				ConnectorType.CLOUDDW);
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void readsCachedTableFromStdin() throws Exception {
		// Empty fields in the input read back as NULL, and the half-second fraction of record 3 is
		// kept.
		String read = "  1|one|2.5|2024-01-31 10:11:12\n  2|NULL|0.25|NULL\n  3|three|-1.0|2024-02-01 00:00:00.5\n  3 records read\n";
		// Internal records to the HCatalog and the Spark reader, text records of a staging table
		for (String output : List.of(task(HIVE, "items", "run=read", "io._DMX_SOURCE_HIVE_TABLE_NAME=default.items"),
				task(SPARK, "sales", "run=read", "io._DMX_SOURCE_HIVE_TABLE_NAME=default.sales"),
				task(HIVE, "items", "run=read", "io._DMX_SOURCE_HIVE_STAGING_TABLE_NAME=default.stg_items"))) {
			// The cluster run's fields come from the cache file
			assertTrue(output.contains("  field ID DATA_TYPE_INT(10) INT NULL\n  field NAME DATA_TYPE_TEXT(0) STRING NULL\n"
					+ "  field PRICE DATA_TYPE_DOUBLE(8) DOUBLE NULL\n  field SEEN DATA_TYPE_DATETIME(29) TIMESTAMP NULL\n"), output);
			// The exit line must come last, so nothing may be printed after the task ends.
			assertTrue(output.contains(read) && output.endsWith("task: read exited with 0\n"), output);
		}
	}

	@Test
	void writesToStdoutForEachTaskConverter() throws Exception {
		String hive = task(HIVE, "items", "run=write");
		// HCatalog and Spark records print a timestamp with a .0 fraction when it has none, and
		// empty fields as null.
		assertTrue(hive.contains("HCatRecord [1, one, 2.5, 2024-01-31 10:11:12.0]\nHCatRecord [2, null, 0.25, null]\n"
				+ "HCatRecord [3, three, -1.0, 2024-02-01 00:00:00.5]\n"), hive);
		String spark = task(SPARK, "sales", "run=write");
		assertTrue(spark.contains("Spark row [1, one, 2.5, 2024-01-31 10:11:12.0]\nSpark row [2, null, 0.25, null]\n"
				+ "Spark row [3, three, -1.0, 2024-02-01 00:00:00.5]\n"), spark);
		// An Impala table with a primary key goes to Kudu
		String kudu = task(IMPALA, "orders", "run=write");
		// Kudu shows timestamps as UTC microseconds and text in quotes.
		assertTrue(kudu.contains("Kudu Insert (int32 ID=1, string NAME=\"one\", double PRICE=2.5, "
				+ "unixtime_micros SEEN=2024-01-31T10:11:12.000000Z)\nKudu Insert (int32 ID=2, string NAME=NULL, double PRICE=0.25, "
				+ "unixtime_micros SEEN=NULL)\nKudu Insert (int32 ID=3, string NAME=\"three\", double PRICE=-1.0, "
				+ "unixtime_micros SEEN=2024-02-01T00:00:00.500000Z)\n"), kudu);
		for (String output : List.of(hive, spark, kudu)) {
			assertTrue(output.endsWith("task: write exited with 0\n"), output);
		}
	}

	@Test
	void rejectsRecordOverMaximumLength() throws Exception {
		// With a limit of 40, records 1 and 3 are over it and rejected, while record 2 is still
		// printed as an HCatRecord.
		String output = task(HIVE, "items", "run=write", "io._DMX_MAX_RECORD_LENGTH=40");
		assertTrue(output.contains("  record 1 rejected: java.io.IOException: (MXRECLEN) The record length 42 exceeds the "
				+ "maximum record length 40.\n"), output);
		// writeRecords failed (cluster mode): the channel's close counts the record it took as rejected too
		assertTrue(output.contains("  1 rows inserted, 3 rejected\n") && output.contains("\nHCatRecord [2, null, 0.25, null]\ntask:"),
				output);
		// A reject before a record that is taken still fails writeRecords
		Path file = Files.writeString(Paths.get("target", "cluster-first-long.txt"), "1|one|2.5|2024-01-31 10:11:12\n2||0.25|\n");
		// Here the long record comes first and the short one second, giving 1 inserted and 2
		// rejected: the long record, plus the taken one counted again.
		output = task(HIVE, "items", "run=write", "io._DMX_MAX_RECORD_LENGTH=40", "file=" + file);
		assertTrue(output.contains("  1 rows inserted, 2 rejected\n"), output);
	}

	/** A record of over 64 KB grows the constructor's buffer at its first text field; the fields after it stay in place */
	@Test
	void writesRecordLongerThanTheBuffer() throws Exception {
		// 70000 characters is more than 64 KB (65536 bytes), so the buffer has to grow.
		String name = "n".repeat(70000);
		Path file = Files.writeString(Paths.get("target", "cluster-long.txt"), "7|" + name + "|2.5|2024-01-31 10:11:12\n");
		// The limit is raised to 100000 so the record is not rejected for its length.
		String output = task(HIVE, "items", "run=write", "file=" + file, "io._DMX_MAX_RECORD_LENGTH=100000");
		assertTrue(output.contains("HCatRecord [7, " + name + ", 2.5, 2024-01-31 10:11:12.0]\n"), output);
	}

	/** A value out of a TINYINT column's range: a warning, and the record is written with a null */
	@Test
	void hcatalogTaskNullsTinyintOutOfRange() throws Exception {
		// T is an INT field of length 3 whose Hive type is TINYINT. Its range is -128 to 127, so 5
		// fits and 200 does not.
		cache(HIVE, "tiny", List.of(new FieldProperties("ID", DataType.DATA_TYPE_INT, 10, true, Encoding.ENCODING_UTF8, null, null,
				null, 0, 0, false, "INT"), new FieldProperties("T", DataType.DATA_TYPE_INT, 3, true, Encoding.ENCODING_UTF8, null, null,
						null, 0, 0, false, "TINYINT")));
		Path file = Files.writeString(Paths.get("target", "cluster-tiny.txt"), "1|5\n2|200\n");
		String written = task(HIVE, "tiny", "run=write", "file=" + file);
		assertTrue(written.contains("HCatRecord [1, 5]\nHCatRecord [2, null]\n"), written);
	}

	/** A BOOLEAN column: a Boolean in the HCatalog task's record, its text in the records read */
	@Test
	void hcatalogTaskTakesBooleans() throws Exception {
		// OK is a text field of length 1 whose Hive type is BOOLEAN. The third record's empty
		// value is written as null.
		cache(HIVE, "flags", List.of(new FieldProperties("ID", DataType.DATA_TYPE_INT, 10, true, Encoding.ENCODING_UTF8, null, null,
				null, 0, 0, false, "INT"), new FieldProperties("OK", DataType.DATA_TYPE_TEXT, 1, true, Encoding.ENCODING_UTF8, null, null,
						null, 0, 0, false, "BOOLEAN")));
		Path file = Files.writeString(Paths.get("target", "cluster-flags.txt"), "1|true\n2|false\n3|\n");
		String written = task(HIVE, "flags", "run=write", "file=" + file);
		assertTrue(written.contains("HCatRecord [1, true]\nHCatRecord [2, false]\nHCatRecord [3, null]\n"), written);
		// Reading the same file back prints the booleans as text and the empty value as NULL.
		String read = task(HIVE, "flags", "run=read", "file=" + file, "io._DMX_SOURCE_HIVE_TABLE_NAME=default.flags");
		assertTrue(read.contains("  1|true\n  2|false\n  3|NULL\n  3 records read\n"), read);
	}
}
