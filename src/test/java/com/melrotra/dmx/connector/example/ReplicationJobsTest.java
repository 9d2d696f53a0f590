/*
 * Runs the example host's replicate operation for REP, COPY and SYNC requests and checks both its
 * printed trace and the rows that end up in the PostgreSQL tables. Each test starts from empty
 * rt_orders and rt_items tables and its own temporary directory, which holds the work and staging
 * directories and the load and change files that replicate writes. replicate always names the
 * SNOWFLAKE URL as the connector's data source, while its url argument goes to the host as
 * _DATASOURCENAME; rows reads the results back over plain JDBC.
 */
package com.melrotra.dmx.connector.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CDC replication (REP, COPY, SYNC) from the example host through the Snowflake and Spark SQL
 * output channels, on the stand-in engine (stubs/dmx-engine, on the PATH the build gives the tests)
 * applying to the warehouse stand-in's PostgreSQL.
 */
class ReplicationJobsTest {

	/**
	 * Uses the port of JdbcJobsTest.PG, so the replicated rows can be read through that URL.
	 */
	static final String SNOWFLAKE = "jdbc:snowflake://127.0.0.1:54329/?db=dmxtest&schema=public";

	@TempDir
	Path directory;

	@BeforeEach
	void createTables() throws Exception {
		// This host call makes the driver visible to DriverManager before the plain JDBC
		// connection below.
		JdbcJobsTest.host("info", JdbcJobsTest.PG);
		try (Connection connection = DriverManager.getConnection(JdbcJobsTest.PG, "dmx", "dmx");
				Statement statement = connection.createStatement()) {
			// Both tables are rebuilt for each test so it starts empty; rt_items' two-column key
			// lets one order hold several lines.
			statement.execute("drop table if exists rt_orders, rt_items");
			statement.execute("create table rt_orders (id int primary key, customer varchar(20) not null, amount numeric(10,2))");
			statement.execute("create table rt_items (order_id int, line int, made date, primary key (order_id, line))");
		}
	}

	/**
	 * Records in the load and change files read table|operation|transaction|column values; the
	 * load file holds one row per table, and the caller's extra options are added after the
	 * defaults.
	 */
	String replicate(String url, String request, String changes, String... more) throws Exception {
		List<String> options = new ArrayList<String>(List.of("dmx.connector.datasource.name=" + SNOWFLAKE,
				"dmx.connector.username=dmx", "dmx.connector.password=dmx", "connect.cdc.request.name=test",
				"connect.cdc.working.dir=" + directory.resolve("work"), "connect.cdc.target.server.label=SF",
				"connect.etl.cloud.storage.staging.type=CLOUD_STAGING_TYPE_SNOWFLAKE_STORAGE",
				"connect.etl.snowflake.staging.path=" + directory.resolve("stage"), "connect.etl.cloud.apply.batch.size=3",
				"connect.cdc.replication.request.type=" + request, "tables=rt_orders,rt_items", "batch=2", "pause=2",
				"load=" + Files.writeString(directory.resolve("load.txt"), "rt_orders|I|l|1|ann|1.50\nrt_items|I|l|1|1|2024-01-31\n"),
				"changes=" + Files.writeString(directory.resolve("changes.txt"), changes)));
		options.addAll(List.of(more));
		// Only the COPY and SYNC requests get the source-correct apply mode.
		if (!"REP_REQUEST".equals(request)) {
			options.add("connect.cdc.copy.request.apply.mode=CDC_COPY_REQUEST_APPLY_MODE_SOURCE_CORRECT");
		}
		return JdbcJobsTest.host("replicate", url, options.toArray(new String[0]));
	}

	static String rows(String query) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection connection = DriverManager.getConnection(JdbcJobsTest.PG, "dmx", "dmx");
				ResultSet result = connection.createStatement().executeQuery(query)) {
			while (result.next()) {
				for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
					// Columns are joined by '|' and each row ends in a newline; a SQL NULL comes
					// back from getString as null and is appended as the text null, as in
					// 3|cy|null.
					rows.append(column == 1 ? "" : "|").append(result.getString(column));
				}
				rows.append('\n');
			}
		}
		return rows.toString();
	}

	/**
	 * Five changes in three transactions: t1 inserts order 2 and its line, t2 updates order 1 and
	 * deletes order 2, t3 inserts order 3 with no amount.
	 */
	static final String CHANGES = "rt_orders|I|t1|2|bob|2.00\nrt_items|I|t1|2|1|2024-02-01\nrt_orders|U|t2|1|ann|9.99\n"
			+ "rt_orders|D|t2|2|bob|2.00\nrt_orders|I|t3|3|cy|\n";

	@Test
	void replicatesChangesInBatches() throws Exception {
		String out = replicate(SNOWFLAKE, "REP_REQUEST", CHANGES);
		assertTrue(out.contains("+test_SF/T_Connections_test_SF.dtl +test_SF/T_rt_items.dtl +test_SF/T_rt_orders.dtl"), out);
		// (?s) lets .* cross newlines, so the staged stdin file and the rt_orders staged file may
		// appear anywhere in the trace.
		assertTrue(out.matches("(?s).*\\+test_SF/J_Staged_\\d+_stdin.dat .*_rt_orders/J_Staged_\\d+.dtl.dat.*"), out);
		// batch size 3: the first two calls (4 records) are applied together, the last at close
		assertTrue(out.contains("APPLIED_NUMBER_OF_RECORDS=4 APPLIED_NUMBER_OF_TRANSACTIONS=2"), out);
		assertTrue(out.contains("APPLIED_NUMBER_OF_RECORDS=1 APPLIED_NUMBER_OF_TRANSACTIONS=1\nclose -> 0"), out);
		// REP applies only the changes: the load file's item line is absent, and deleting order 2
		// leaves its line behind.
		assertEquals("1|ann|9.99\n3|cy|null\n", rows("select * from rt_orders order by id"));
		assertEquals("2|1|2024-02-01\n", rows("select * from rt_items"));
	}

	@Test
	void copiesTables() throws Exception {
		String out = replicate(SNOWFLAKE, "COPY_REQUEST", "");
		assertTrue(out.contains("event CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED APPLIED_SOURCE_DATA_SIZE=28 "
				+ "APPLIED_NUMBER_OF_RECORDS=1\nendDataProcessingForTable rt_orders {ReturnCode=0} -> 0"), out);
		assertTrue(out.contains("endDataProcessingForTable rt_items {ReturnCode=0} -> 0"), out);
		// With no changes, COPY leaves exactly the load file's row in each table.
		assertEquals("1|ann|1.50\n", rows("select * from rt_orders"));
		assertEquals("1|1|2024-01-31\n", rows("select * from rt_items"));
	}

	@Test
	void copiesThenReplicatesOnSpark() throws Exception {
		String out = replicate("jdbc:spark://localhost/default", "SYNC_REQUEST", CHANGES);
		assertTrue(out.contains("+test_SF/syncCopy/J_Copyrt_orders.dtl"), out);
		assertTrue(out.contains("APPLIED_NUMBER_OF_RECORDS=1\nendDataProcessingForTable rt_items {ReturnCode=0} -> 0"), out);
		assertTrue(out.contains("APPLIED_NUMBER_OF_RECORDS=4 APPLIED_NUMBER_OF_TRANSACTIONS=2"), out);
		assertEquals("1|ann|9.99\n3|cy|null\n", rows("select * from rt_orders order by id"));
		// SYNC copies the load first and then applies the changes, so rt_items holds both the
		// loaded and the replicated line.
		assertEquals("1|1|2024-01-31\n2|1|2024-02-01\n", rows("select * from rt_items order by order_id"));
	}

	@Test
	void reportsApplyErrors() throws Exception {
		// Order 7's name is longer than varchar(20) allows; an apply batch size of 1 and batch=1
		// send it alone, ahead of order 8.
		String out = replicate(SNOWFLAKE, "REP_REQUEST", "rt_orders|I|t1|7|a name too long for the column|1\nrt_orders|I|t2|8|ed|1\n",
				"connect.etl.cloud.apply.batch.size=1", "batch=1", "pause=3");
		String error = "T_rt_orders.dtl: ERROR:  value too long for type character varying(20) job ";
		assertTrue(out.contains("event CONNECTOR_EVENT_ARGUMENT_TYPE_CDC_CLOUD_ON_APPLIED_ERROR\n"), out);
		assertTrue(out.contains("  ERROR: " + error), out);
		// the next call fails with the log's message and path
		assertTrue(out.matches("(?s).*\nwriteRecordsWait 1 records \\{[^\n]*} -> -1\n.*"), out);
		assertTrue(out.contains("ErrorMessage=" + error), out);
		assertTrue(out.contains("DMXJobLogFilePath=" + directory.resolve("work/test_SF/J_Apply_")), out);
		// The failed apply leaves no row, and order 8 is never applied either.
		assertEquals("", rows("select * from rt_orders"));
	}
}
