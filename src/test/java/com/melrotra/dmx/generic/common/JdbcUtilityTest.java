/*
 * Checks JdbcUtility against the INI file that DMX_JDBC_INI_FILE names: the group a JDBC URL
 * selects (matched without regard to case), a key read from one group, and a bundle message filled
 * in with its argument.
 */
package com.melrotra.dmx.generic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrotra.dmx.connector.ConnectorMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The INI file named by DMX_JDBC_INI_FILE (examples/jdbc.ini), the group picked from a JDBC URL,
 * and the message texts of the bundle.
 */
class JdbcUtilityTest {

	@Test
	void picksIniGroupAndMessages() throws Exception {
		List<ConnectorMessage> messages = new ArrayList<>();
		assertEquals("postgresql", JdbcUtility.getDataBaseName("jdbc:postgresql://127.0.0.1:54329/dmxtest", messages));
		assertEquals("mariadb", JdbcUtility.getDataBaseName("JDBC:MariaDB://h/db", messages));
		assertEquals(null, JdbcUtility.getDataBaseName("jdbc:oracle:thin:@h:1521/x", messages));
		assertEquals("target/drivers/mariadb", JdbcUtility.getConfigGroupValue("mariadb", "driverclasspath"));
		// Even the Oracle URL, which selects no group, must leave no message in the list.
		assertTrue(messages.isEmpty());
		assertTrue(JdbcUtility.getPropertyMessage("SSJDBC-124", "/x").contains("/x"));
	}
}
