package com.melrotra.dmx.connector.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrotra.dmx.connector.util.ConnectorType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Hive source and target jobs of the example host on the in-process Hive: HiveServer2
 * embedded behind jdbc:hive2:///default, and HCatalog, on one metastore (the settings of
 * examples/hive.args, under dmx.hive.dir).
 */
class HiveJobsTest {

	/**
	 * The column list is used for the source, target, native and staging tables alike, so a SELECT
	 * * from a stage fits its target.
	 */
	static final String COLUMNS = "id INT, qty BIGINT, amount DECIMAL(10,2), name STRING, code VARCHAR(8), day DATE, at TIMESTAMP, ok BOOLEAN";
	/**
	 * Record 3 has every field except id empty, and these load as NULLs.
	 */
	static final String ROWS = "1|100|12.34|apple|A1|2024-01-15|2024-01-15 10:30:00|true\n3||||||||\n";
	/**
	 * On read, a timestamp gains a .0 fraction and empty values print as NULL.
	 */
	static final List<String> READ = List.of("1|100|12.34|apple|A1|2024-01-15|2024-01-15 10:30:00.0|true",
			"3|NULL|NULL|NULL|NULL|NULL|NULL|NULL");

	@TempDir
	static Path directory;
	static Path rows;

	/**
	 * Appends the data source after the options and runs the operation with CLOUDDW, returning the
	 * printed output.
	 */
	static String host(String operation, String... options) throws Exception {
		List<String> arguments = new ArrayList<String>(Arrays.asList(options));
		arguments.add("_DATASOURCENAME=jdbc:hive2:///default");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExampleHost(new PrintStream(out, true, StandardCharsets.UTF_8), arguments.toArray(new String[0]))
				.run(operation, ConnectorType.CLOUDDW);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** The records a run printed, sorted */
	static List<String> records(String output) {
		List<String> records = new ArrayList<String>();
		for (String line : output.split("\n")) {
			// Only lines that start with a single digit and a bar count as records. The tables
			// here use ids 1 to 9. Sorting with null uses String's natural order, so row order
			// from Hive does not matter.
			if (line.matches("\\d\\|.*")) {
				records.add(line);
			}
		}
		records.sort(null);
		return records;
	}

	/** The tables of schema default (a listing needs a verified connection) */
	static String tables() throws Exception {
		// The assertion makes sure the listing worked before callers check that a stage table is
		// absent from it.
		String tables = host("list", "schema=default", "_VERIFY=1");
		assertTrue(tables.contains("default.hive_src -> TABLE"), tables);
		return tables;
	}

	/** Source SQL text: runs when the channel is created (the plain JDBC path of a non-SELECT) */
	@BeforeAll
	static void createTables() throws Exception {
		rows = Files.writeString(directory.resolve("rows.txt"), ROWS);
		// The statements run as one text, separated by semicolons. Dynamic partitioning must be
		// set to nonstrict before the hive_parts insert, whose last value in each row is the
		// region partition. The result is two partitions, east and west.
		String created = host("read", "query=_DMX_CUSTOM_SQL_SOURCE_DROP TABLE IF EXISTS default.hive_src; "
				+ "DROP TABLE IF EXISTS default.hive_tgt; DROP TABLE IF EXISTS default.hive_native; DROP TABLE IF EXISTS default.hive_sales; "
				+ "CREATE TABLE default.hive_src (" + COLUMNS + "); CREATE TABLE default.hive_tgt (" + COLUMNS + "); "
				+ "CREATE TABLE default.hive_native (" + COLUMNS + "); "
				+ "DROP TABLE IF EXISTS default.hive_parts; "
				+ "CREATE TABLE default.hive_sales (id INT, amount DECIMAL(10,2), at TIMESTAMP) PARTITIONED BY (region STRING); "
				+ "CREATE TABLE default.hive_parts (id INT, amount DECIMAL(10,2)) PARTITIONED BY (region STRING); "
				+ "INSERT INTO default.hive_src VALUES (1, 100, 12.34, 'apple', 'A1', '2024-01-15', '2024-01-15 10:30:00', true), "
				+ "(2, 20000000000, 0.99, 'banana', 'B2', '2024-02-29', '2024-02-29 23:59:59.5', false), "
				+ "(3, NULL, NULL, NULL, NULL, NULL, NULL, NULL); SET hive.exec.dynamic.partition.mode=nonstrict; "
				+ "INSERT INTO default.hive_parts PARTITION (region) VALUES (7, 7.25, 'east'), (8, 8.25, 'west')");
		assertTrue(created.contains("createInputChannel: INFORMATIONAL: Success"), created);
	}

	@Test
	void jdbcQueryRead() throws Exception {
		// Leaving out id 2 leaves rows 1 and 3, which is READ. BIGINT shows as DATA_TYPE_INT64(20)
		// and DATE as DATA_TYPE_DATETIME(10).
		String read = host("read", "query=SELECT * FROM default.hive_src WHERE id <> 2");
		assertTrue(read.contains("field QTY DATA_TYPE_INT64(20) bigint") && read.contains("field DAY DATA_TYPE_DATETIME(10) date"), read);
		assertEquals(READ, records(read), read);
	}

	@Test
	void stagingTableRead() throws Exception {
		String stage = "default.hive_src_out";
		// The staging read runs the create, insert and drop queries around reading the stage. In
		// the Java string, '\\001' reaches Hive as '\001', the field separator of its text files.
		String read = host("read", "table=default.hive_src", "io._DMX_SOURCE_HIVE_STAGING_TABLE_NAME=" + stage,
				"io._DMX_SOURCE_HIVE_CREATE_QUERY=CREATE TABLE " + stage + " (" + COLUMNS
						+ ") ROW FORMAT DELIMITED FIELDS TERMINATED BY '\\001' STORED AS TEXTFILE",
				"io._DMX_SOURCE_HIVE_INSERT_QUERY=INSERT INTO " + stage + " SELECT * FROM default.hive_src WHERE id <> 2",
				"io._DMX_SOURCE_HIVE_DROP_QUERY=DROP TABLE IF EXISTS " + stage, "io._DMX_MAX_RECORD_LENGTH=4096");
		// the text files hold the timestamp as Hive wrote it
		assertEquals(List.of(READ.get(0).replace(":00.0|", ":00|"), READ.get(1)), records(read), read);
		// The stage must be gone from the listing after close.
		assertTrue(read.contains("close: INFORMATIONAL: Success") && !tables().contains("hive_src_out"), read);
	}

	@Test
	void stagingLoad() throws Exception {
		String stage = "default.hive_tgt_stage";
		// The first run creates the stage and loads the rows file into it. The second inserts the
		// stage into hive_tgt, drops it and analyzes the target. Both runs report the file's 2
		// rows.
		String created = host("write", "table=default.hive_tgt", "file=" + rows, "io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=" + stage,
				"io._DMX_TARGET_HIVE_CREATE_QUERY=CREATE TABLE " + stage + " (" + COLUMNS
						+ ") ROW FORMAT DELIMITED FIELDS TERMINATED BY '|' NULL DEFINED AS ''; LOAD DATA LOCAL INPATH '" + rows
						+ "' INTO TABLE " + stage);
		String loaded = host("write", "table=default.hive_tgt", "file=" + rows, "io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=" + stage,
				"io._DMX_TARGET_HIVE_TABLE_NAME=default.hive_tgt",
				"io._DMX_TARGET_HIVE_INSERT_QUERY=INSERT INTO default.hive_tgt SELECT * FROM " + stage,
				"io._DMX_TARGET_HIVE_DROP_QUERY=DROP TABLE IF EXISTS " + stage,
				"io._DMX_TARGET_HIVE_ANALYZE_TABLE_QUERY=ANALYZE TABLE default.hive_tgt COMPUTE STATISTICS");
		assertTrue(created.contains("2 rows inserted, 0 rejected") && loaded.contains("2 rows inserted, 0 rejected")
				&& loaded.contains("Analyzing table statistics for table default.hive_tgt"), created + loaded);
		assertEquals(READ, records(host("read", "table=default.hive_tgt")));
		// Only the target keeps rows; the stage table was dropped.
		assertTrue(!tables().contains("hive_tgt_stage"), "stage dropped");
	}

	/** The native HCatalog writer: TRUNCATE empties the table first; partitions come from the records */
	@Test
	void nativeWrite() throws Exception {
		// Two runs with TRUNCATE. Without emptying the table, the second run would double the rows
		// and the read would no longer equal READ.
		for (int run = 0; run < 2; run++) {
			String written = host("write", "table=default.hive_native", "file=" + rows, "io._DISPOSITION=TRUNCATE");
			assertTrue(written.contains("close: INFORMATIONAL: Success") && written.contains("2 rows inserted, 0 rejected"), written);
		}
		assertEquals(READ, records(host("read", "table=default.hive_native")));

		// The last field of each record is the region partition, and the empty timestamp reads
		// back as NULL.
		Path sales = Files.writeString(directory.resolve("sales.txt"), "1|12.34|2024-01-15 10:30:00|east\n2|0.99||west\n");
		String written = host("write", "table=default.hive_sales", "file=" + sales);
		assertTrue(written.contains("2 rows inserted, 0 rejected"), written);
		assertEquals(List.of("1|12.34|2024-01-15 10:30:00.0|east", "2|0.99|NULL|west"), records(host("read", "table=default.hive_sales")));
	}

	@Test
	void hcatalogReadWithFilter() throws Exception {
		// The filter is on the partition column, so only the east row, id 7, is read.
		String read = host("read", "table=default.hive_parts", "io._DMX_SOURCE_HIVE_TABLE_NAME=default.hive_parts",
				"io.FILTER=region = \"east\"", "io._DMX_MAX_RECORD_LENGTH=4096");
		assertEquals(List.of("7|7.25|east"), records(read), read);
	}

	/** The host asks source SQL text for no fields, which would run it again */
	@Test
	void sourceSqlTextRunsOnce() throws Exception {
		// The insert adds a north partition to hive_parts. The SELECT then finds its single row,
		// which shows the text ran exactly once.
		String inserted = host("read", "query=_DMX_CUSTOM_SQL_SOURCE_INSERT INTO default.hive_parts PARTITION (region='north') VALUES (9, 9.25)");
		assertTrue(inserted.contains("close: INFORMATIONAL: Success") && !inserted.contains("getFields"), inserted);
		assertEquals(List.of("9|9.25|north"), records(host("read", "query=SELECT * FROM default.hive_parts WHERE region = 'north'")));
	}

	@Test
	void failingStagingLoadRejectsTheRows() throws Exception {
		// The named stage is never created, so the load fails. The run reports the error and
		// counts the file's 2 rows as both inserted and rejected.
		String failed = host("write", "table=default.hive_tgt", "file=" + rows,
				"io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=default.hive_missing_stage", "io._DMX_TARGET_HIVE_TABLE_NAME=default.hive_tgt",
				"io._DMX_TARGET_HIVE_INSERT_QUERY=INSERT INTO default.hive_tgt SELECT * FROM default.hive_missing_stage");
		assertTrue(failed.contains("initializeIO: ERROR: Failed to load data into table default.hive_tgt: ")
				&& failed.contains("Table not found 'hive_missing_stage'") && failed.contains("2 rows inserted, 2 rejected"), failed);
	}
}
