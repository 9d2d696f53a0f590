/*
 * Runs the example host's read, write and info operations with Snowflake, BigQuery and Synapse
 * URLs that all reach one PostgreSQL database, then checks the printed report and the target's
 * rows. Writes go through load, which names a staging table, a create query that fills it from a
 * pipe-delimited rows file, a drop query and one insert or upsert query, so each test gives only
 * the rows and the load query. Every test starts from public.wh_test holding the single row
 * 1|one|1.00 and no stage; rows then shows the target as one comma-joined string, with the stage's
 * name added if a job left it behind.
 */
package com.melrotra.dmx.connector.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrotra.dmx.connector.util.ConnectorType;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cloud warehouse jobs of the example host (Snowflake target and source, BigQuery and Azure
 * Synapse staging loads) on the stand-in driver of stubs/warehouse over the local PostgreSQL.
 */
class WarehouseJobsTest {

	/**
	 * All three URLs use the same port, so whatever a job loads is visible to sql, which always
	 * connects through SNOWFLAKE.
	 */
	static final String SNOWFLAKE = "jdbc:snowflake://127.0.0.1:54329/?db=dmxtest&schema=public";
	static final String BIGQUERY = "jdbc:bigquery://127.0.0.1:54329;ProjectId=dmxtest;DefaultDataset=public;user=dmx;password=dmx";
	static final String SYNAPSE = "jdbc:sqlserver://127.0.0.1:54329;databaseName=dmxtest";
	static final String STAGE = "public.wh_test_stage";
	/**
	 * Ends with a space so callers append their WHEN clauses directly.
	 */
	static final String MERGE = "MERGE INTO public.wh_test t USING " + STAGE + " s ON t.id = s.id ";
	static final String INSERT_NEW = MERGE + "WHEN NOT MATCHED THEN INSERT VALUES (s.id, s.name, s.price)";

	/**
	 * One directory for the whole class; each load overwrites rows.txt in it.
	 */
	@TempDir
	static Path directory;

	/**
	 * Unlike JdbcJobsTest.host, a url is required and the password is always the default.
	 */
	static String host(String operation, String url, String... options) throws Exception {
		List<String> arguments = new ArrayList<String>(Arrays.asList(options));
		arguments.addAll(List.of("_DATASOURCENAME=" + url, "_USERNAME=dmx", "_PASSWORD=dmx", "_VERIFY=1"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExampleHost(new PrintStream(out, true, StandardCharsets.UTF_8), arguments.toArray(new String[0]))
				.run(operation, ConnectorType.CLOUDDW);
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * A staging load of public.wh_test: the stage is made from the work file of the rows, then the
	 * load query runs and the stage is dropped.
	 */
	static String load(String url, String rows, String query, String... more) throws Exception {
		Path file = Files.writeString(directory.resolve("rows.txt"), rows);
		// The query argument is a suffix such as INSERT_QUERY=..., completed here into its
		// io._DMX_TARGET_HIVE_ option; the create query's copy reads the rows file by path, so the
		// database server must be able to read that file.
		List<String> options = new ArrayList<String>(List.of("table=public.wh_test", "file=" + file,
				"io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=" + STAGE,
				"io._DMX_TARGET_HIVE_CREATE_QUERY=create table " + STAGE + " (like public.wh_test); copy " + STAGE
						+ " from '" + file + "' (delimiter '|')",
				"io._DMX_TARGET_HIVE_DROP_QUERY=drop table if exists " + STAGE, "io._DMX_TARGET_HIVE_" + query));
		options.addAll(Arrays.asList(more));
		return host("write", url, options.toArray(new String[0]));
	}

	static String sql(String query) throws Exception {
		try (Connection connection = DriverManager.getConnection(SNOWFLAKE, "dmx", "dmx");
				Statement statement = connection.createStatement()) {
			// A statement with no result set gives null; otherwise the first column of the first
			// row.
			if (!statement.execute(query)) {
				return null;
			}
			ResultSet result = statement.getResultSet();
			result.next();
			return result.getString(1);
		}
	}

	/**
	 * The rows of the target, followed by the stage's name if it was not dropped.
	 */
	static String rows() throws Exception {
		// string_agg orders the rows by id and joins them with commas; to_regclass is null once
		// the stage is gone, so coalesce adds nothing, and otherwise a space and the stage's name
		// follow.
		return sql("select string_agg(id || '|' || name || '|' || price, ',' order by id)"
				+ " || coalesce(' ' || (select to_regclass('" + STAGE + "')::text), '') from public.wh_test");
	}

	@BeforeAll
	static void loadDriver() throws Exception {
		// The first connection loads the stand-in from driverclasspath; plain JDBC then sees it.
		assertTrue(host("info", SNOWFLAKE).contains("connection info: snowflake"));
	}

	@BeforeEach
	void createTable() throws Exception {
		// Dropping the stage as well keeps a stage left by an earlier failing test from breaking
		// this test's create query.
		sql("drop table if exists public.wh_test; drop table if exists " + STAGE + ";"
				+ " create table public.wh_test (id int primary key, name varchar(40), price numeric(10,2));"
				+ " insert into public.wh_test values (1, 'one', 1.00)");
	}

	@Test
	void snowflakeLoadsWithInsert() throws Exception {
		String out = load(SNOWFLAKE, "2|two|2.00\n3|three|3.00\n", "INSERT_QUERY=" + INSERT_NEW);
		assertTrue(out.contains("field id DATA_TYPE_INT(11) int4 NOT NULL\n") && out.contains("2 rows inserted, 0 rejected"), out);
		// INSERT_NEW adds only ids the target lacks, so ids 2 and 3 join row 1.
		assertEquals("1|one|1.00,2|two|2.00,3|three|3.00", rows());
	}

	@Test
	void snowflakeLoadsWithUpsert() throws Exception {
		String out = load(SNOWFLAKE, "1|uno|1.50\n2|two|2.00\n", "UPSERT_QUERY=" + MERGE
				+ "WHEN MATCHED THEN UPDATE SET name = s.name, price = s.price WHEN NOT MATCHED THEN INSERT VALUES (s.id, s.name, s.price)");
		assertTrue(out.contains("2 rows inserted, 0 rejected"), out);
		// The upsert rewrites row 1 from the file and adds row 2, and both count as inserted.
		assertEquals("1|uno|1.50,2|two|2.00", rows());
	}

	@Test
	void snowflakeReadsWithSessionSettings() throws Exception {
		String table = host("read", SNOWFLAKE, "table=public.wh_test");
		assertTrue(table.contains("1|one|1.00\n1 records read"), table);
		// DMX_SNOWFLAKE_OPTS of the pom: TIMEZONE='America/New_York';QUERY_TAG='dmx test'
		String query = host("read", SNOWFLAKE, "query=select name, current_setting('TimeZone') as zone,"
				+ " current_setting('snowflake.query_tag') as tag from public.wh_test");
		assertTrue(query.contains("one|America/New_York|dmx test\n1 records read"), query);
	}

	@Test
	void bigQueryLoadsThroughStagingTable() throws Exception {
		String out = load(BIGQUERY, "1|uno|1.50\n2|two|2.00\n",
				"INSERT_QUERY=INSERT INTO public.wh_test SELECT * FROM " + STAGE + " ON CONFLICT (id) DO NOTHING");
		// Id 1 already exists, so ON CONFLICT skips it: two rows staged, one rejected, and row 1
		// keeps its old values.
		assertTrue(out.contains("2 rows inserted, 1 rejected"), out);
		assertEquals("1|one|1.00,2|two|2.00", rows());
	}

	@Test
	void synapseLoadsThroughStagingTable() throws Exception {
		assertTrue(host("info", SYNAPSE).contains("connection info: Azure Synapse Analytics"));
		String out = load(SYNAPSE, "2|two|2.00\n", "INSERT_QUERY=INSERT INTO public.wh_test SELECT * FROM " + STAGE);
		// Through the Synapse URL the field report gives the column name in upper case.
		assertTrue(out.contains("field ID DATA_TYPE_INT(11) int4 NOT NULL\n") && out.contains("1 rows inserted, 0 rejected"), out);
		assertEquals("1|one|1.00,2|two|2.00", rows());
	}

	@Test
	void failingStagingQueriesReportTheirMessage() throws Exception {
		// Naming the target itself as the staging table makes the create query fail on a table
		// that exists; the report then counts both rows that the ROWS_INSERTED option gives as
		// rejected.
		String create = host("write", SNOWFLAKE, "table=public.wh_test", "io._DMX_TARGET_ROWS_INSERTED=2",
				"io._DMX_TARGET_HIVE_STAGING_TABLE_NAME=public.wh_test",
				"io._DMX_TARGET_HIVE_CREATE_QUERY=create table public.wh_test (id int)", "io._DMX_TARGET_HIVE_INSERT_QUERY=" + INSERT_NEW);
		assertTrue(create.contains("initializeIO: ERROR: " + JdbcUtility.getPropertyMessage("SSJDBC-126", "public.wh_test",
				"ERROR: relation \"wh_test\" already exists\n")) && create.contains("2 rows inserted, 2 rejected"), create);
		// Row 1 duplicates the target's key, so the insert query fails with SSJDBC-127 and its one
		// row is rejected.
		String insert = load(SYNAPSE, "1|uno|1.50\n", "INSERT_QUERY=INSERT INTO public.wh_test SELECT * FROM " + STAGE);
		assertTrue(insert.contains("initializeIO: ERROR: " + JdbcUtility.getPropertyMessage("SSJDBC-127", "public.wh_test",
				"ERROR: duplicate key value violates unique constraint \"wh_test_pkey\"")) && insert.contains("1 rows inserted, 1 rejected"), insert);
		// Neither failed job changed the target.
		assertEquals("1|one|1.00", rows());
	}

	@Test
	void rejectedRowsAreCounted() throws Exception {
		String out = load(SNOWFLAKE, "1|uno|1.50\n2|two|2.00\n3|three|3.00\n", "INSERT_QUERY=" + INSERT_NEW,
				"io._DMX_TARGET_SNOWFLAKE_ERROR_TABLE_NAME=public.wh_test_errors");
		// The error table is made with Snowflake's VALIDATE, which PostgreSQL lacks: a warning.
		assertTrue(out.contains("initializeIO: WARNING: " + JdbcUtility.getPropertyMessage("SSJDBC-183", "public.wh_test",
				"ERROR: syntax error at or near \"table\"")) && out.contains("3 rows inserted, 1 rejected"), out);
		// Ids 2 and 3 were added despite the failed error table, and id 1 kept its old row.
		assertEquals("1|one|1.00,2|two|2.00,3|three|3.00", rows());
	}
}
