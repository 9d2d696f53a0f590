/*
 * Runs one Kerberos read and one failed Kerberos login through JdbcJobsTest.host against a KDC
 * started once for the class. startKdc must run before any login: it starts the KDC in the
 * keytab's directory, points krb5.conf there and saves the JAAS configuration, which stopKdc puts
 * back before stopping the KDC.
 */
package com.melrotra.dmx.connector.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.security.auth.login.Configuration;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Kerberos job: getConnection with _AUTHENTICATION=KERBEROS logs in with the keytab and
 * principal that the surefire configuration names (DMX_KERBEROS_KEYTAB, DMX_KERBEROS_PRINCIPAL)
 * at the KDC of KerberosKdc, and connects to the PostgreSQL of scripts/start-kerberos-postgres.sh,
 * which takes GSSAPI logins only.
 */
class KerberosJobTest {

	static final String URL = "jdbc:postgresql://127.0.0.1:54339/dmxtest";
	static SimpleKdcServer kdc;
	static Configuration jaas;

	@BeforeAll
	static void startKdc() throws Exception {
		// The keytab's directory doubles as the KDC work directory, so krb5.conf and the user
		// keytab land side by side.
		File directory = new File(System.getenv("DMX_KERBEROS_KEYTAB")).getParentFile();
		kdc = KerberosKdc.start(directory);
		// Read once per JVM, at the first Kerberos login.
		System.setProperty("java.security.krb5.conf", new File(directory, "krb5.conf").getPath());
		jaas = Configuration.getConfiguration();
	}

	@AfterAll
	static void stopKdc() throws Exception {
		// The connector replaces the JVM-wide JAAS configuration; later tests get theirs back.
		Configuration.setConfiguration(jaas);
		kdc.stop();
	}

	@Test
	void logsInAndReads() throws Exception {
		// pg_stat_gssapi gives the principal of this very session, showing the login went through
		// GSSAPI as the user.
		String read = JdbcJobsTest.host("read", URL, "_AUTHENTICATION=KERBEROS",
				"query=select principal from pg_stat_gssapi where pid = pg_backend_pid()");
		assertTrue(read.startsWith("getConnection: INFORMATIONAL: Success")
				&& read.contains("dmx@EXAMPLE.COM\n1 records read"), read);
	}

	@Test
	void reportsUnknownPrincipal() throws Exception {
		// Without the user principal the KDC refuses the login; recreating it in finally with the
		// same password restores the keys the exported keytab holds, so later tests still log in.
		kdc.deletePrincipal(KerberosKdc.USER);
		try {
			String info = JdbcJobsTest.host("info", URL, "_AUTHENTICATION=KERBEROS");
			assertTrue(info.startsWith("getConnection: ERROR: Client not found in Kerberos database"), info);
		} finally {
			kdc.createPrincipal(KerberosKdc.USER, KerberosKdc.USER_PASSWORD);
		}
	}
}
