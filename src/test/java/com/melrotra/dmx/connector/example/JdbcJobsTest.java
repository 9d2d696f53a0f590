/*
 * Runs the example host's info, list, read and write operations on a PostgreSQL and a MariaDB
 * database and checks the text the host prints. Every test goes through host, which adds the
 * connection options, runs one operation with the CLOUDDW connector type and returns the captured
 * output. createTables runs once before the rest and must: its first host call per database makes
 * the driver visible to DriverManager, and it rebuilds jobs_test with the two rows the read checks
 * expect.
 */
package com.melrotra.dmx.connector.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrotra.dmx.connector.util.ConnectorType;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.util.ConfigLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The generic JDBC jobs from the example host, on the local PostgreSQL and MariaDB.
 */
class JdbcJobsTest {

	/**
	 * stringtype=unspecified makes the PostgreSQL driver send string parameters untyped, so the
	 * server casts text values into the numeric, date and timestamp columns.
	 */
	static final String PG = "jdbc:postgresql://127.0.0.1:54329/dmxtest?stringtype=unspecified";
	static final String MARIADB = "jdbc:mariadb://127.0.0.1:33069/dmxtest";

	/**
	 * With a null url no connection options are added at all, which reportsConnectionErrors uses
	 * to test a missing data source; the default password is added only when the caller passed
	 * none, so a _PASSWORD option overrides it.
	 */
	static String host(String operation, String url, String... options) throws Exception {
		List<String> arguments = new ArrayList<String>(Arrays.asList(options));
		if (url != null) {
			arguments.addAll(List.of("_DATASOURCENAME=" + url, "_USERNAME=dmx", "_VERIFY=1"));
			if (arguments.stream().noneMatch(a -> a.startsWith("_PASSWORD="))) {
				arguments.add("_PASSWORD=dmx");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ExampleHost(new PrintStream(out, true, StandardCharsets.UTF_8), arguments.toArray(new String[0]))
				.run(operation, ConnectorType.CLOUDDW);
		return out.toString(StandardCharsets.UTF_8);
	}

	@BeforeAll
	static void createTables() throws Exception {
		for (String url : List.of(PG, MARIADB)) {
			// The first connection loads the driver from driverclasspath; plain JDBC then sees it.
			assertTrue(host("info", url).contains("getConnection: INFORMATIONAL: Success"));
			try (Connection connection = DriverManager.getConnection(url, "dmx", "dmx");
					Statement statement = connection.createStatement()) {
				// Dropping first lets the suite rerun against the same databases and start from
				// exactly two rows.
				statement.execute("drop table if exists jobs_test");
				statement.execute("create table jobs_test (id int, qty bigint, price numeric(10,2), "
						+ "weight float, name varchar(20), made date, seen timestamp)");
				// Row 1's qty exceeds the int range, which is why that column is bigint; row 2
				// leaves qty and made null for the NULL checks.
				statement.execute("insert into jobs_test values (1, 10000000000, 12.50, 1.5, 'one', "
						+ "'2024-01-31', '2024-01-31 10:11:12'), (2, null, 0.99, 2.25, 'two', null, "
						+ "'2024-02-01 00:00:00')");
			}
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MARIADB })
	void connectsAndLists(String url) throws Exception {
		String info = host("info", url);
		assertTrue(info.contains("connection info: " + (url.equals(PG) ? "PostgreSQL" : "MariaDB")), info);
		assertTrue(info.contains("source capabilities: [1, 2, 4]"), info);
		String list = host("list", url);
		assertTrue(list.contains("jobs_test -> TABLE"), list);
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MARIADB })
	void readsTableAndQuery(String url) throws Exception {
		String table = host("read", url, "table=jobs_test");
		// Fields come out joined by '|' with NULL for nulls, and numerics keep their two decimals.
		assertTrue(table.contains("1|10000000000|12.50|1.5|one|2024-01-31|2024-01-31 10:11:12\n"
				+ "2|NULL|0.99|2.25|two|NULL|2024-02-01 00:00:00\n"), table);
		String query = host("read", url, "query=select name, id from jobs_test where id = 2");
		// The query's column order, name then id, sets the field order, and the record count
		// follows the last row.
		assertTrue(query.contains("two|2\n1 records read"), query);
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MARIADB })
	void writesThenReadsBack(String url, @TempDir Path directory) throws Exception {
		// Row 8 gives only its id; every empty field is written as null, as the NULLs in the
		// read-back show.
		Path file = Files.writeString(directory.resolve("rows.txt"),
				"7|70000000000|7.25|7.5|seven|2024-07-07|2024-07-07 07:07:07\n8||||||\n");
		String write = host("write", url, "table=jobs_test", "file=" + file);
		assertTrue(write.contains("2 records written"), write);
		String read = host("read", url, "query=select * from jobs_test where id > 6 order by id");
		assertTrue(read.contains("7|70000000000|7.25|7.5|seven|2024-07-07|2024-07-07 07:07:07\n"
				+ "8|NULL|NULL|NULL|NULL|NULL|NULL\n2 records read"), read);
	}

	@Test
	void reportsConnectionErrors() throws Exception {
		// Options without a url, so no _DATASOURCENAME reaches the host.
		assertTrue(host("info", null, "_USERNAME=dmx").contains("getConnection: ERROR: "
				+ JdbcUtility.getPropertyMessage("SSJDBC-101")));
		assertTrue(host("info", "jdbc:oracle:thin:@127.0.0.1:1521/x").contains("getConnection: ERROR: "
				+ JdbcUtility.getPropertyMessage("SSJDBC-107")));
		// Adds a nojars section to the shared ConfigLoader so the next URL finds a driver name and
		// a class path; the failure expected there is SSJDBC-115.
		ConfigLoader.getSingleInstance().loadConfigFileValues(
				new StringReader("[nojars]\ndrivername=org.example.Driver\ndriverclasspath=src/main\n"));
		assertTrue(host("info", "jdbc:nojars://127.0.0.1/x").contains("getConnection: ERROR: "
				+ JdbcUtility.getPropertyMessage("SSJDBC-115")));
		// A wrong password gets through to the server, whose own message the host passes on.
		assertTrue(host("info", PG, "_PASSWORD=wrong").contains("password authentication failed for user \"dmx\""));
	}
}
