/*
 * Starts a Kerby KDC, adds a user and a service principal and exports a keytab for each. start
 * runs the whole sequence in order: configure, init, start, then create the principals, then
 * export, since the keytabs need principals that exist. Each keytab goes through export, so a
 * process reading it sees either the old file or the new one.
 */
package com.melrotra.dmx.connector.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;

/**
 * Stands in for the site's Kerberos KDC in the Kerberos job: an Apache Kerby KDC in this JVM on
 * localhost (TCP, a free port), realm EXAMPLE.COM, with the user dmx and the service
 * postgres/127.0.0.1 (the host name the PostgreSQL driver asks for) keyed from fixed passwords,
 * so every start gives the same keys. It writes krb5.conf and dmx.keytab to its work directory,
 * and postgres.keytab to $DMX_DB_DIR/kerberos (default /tmp/dmx-databases/kerberos),
 * where scripts/start-kerberos-postgres.sh points PostgreSQL. As a program
 * (`KerberosKdc WORK_DIRECTORY`) it serves until it is killed.
 */
public class KerberosKdc {

	static final String USER = "dmx@EXAMPLE.COM";
	static final String USER_PASSWORD = "dmx-kerberos";

	static SimpleKdcServer start(File directory) throws Exception {
		directory.mkdirs();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(directory);
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setKdcHost("localhost");
		kdc.setAllowUdp(false);
		// A free port is picked at every start, so clients must take it from the krb5.conf written
		// to the work directory.
		kdc.setKdcTcpPort(NetworkUtil.getServerPort());
		kdc.init();
		kdc.start();
		kdc.createPrincipal(USER, USER_PASSWORD);
		kdc.createPrincipal("postgres/127.0.0.1@EXAMPLE.COM", "postgres-kerberos");
		export(kdc, USER, directory.toPath().resolve("dmx.keytab"));
		// DMX_DB_DIR overrides the default base directory; the kerberos subdirectory is created if
		// missing.
		Path service = Path.of(System.getenv().getOrDefault("DMX_DB_DIR", "/tmp/dmx-databases"), "kerberos");
		Files.createDirectories(service);
		export(kdc, "postgres/127.0.0.1@EXAMPLE.COM", service.resolve("postgres.keytab"));
		return kdc;
	}

	/** Writes a new keytab beside the target and moves it over, so readers never see half a file. */
	private static void export(SimpleKdcServer kdc, String principal, Path keytab) throws Exception {
		// The process id in the temporary name keeps two JVMs exporting the same keytab from
		// writing into one file.
		Path part = keytab.resolveSibling(keytab.getFileName() + "." + ProcessHandle.current().pid());
		Files.deleteIfExists(part);
		kdc.exportPrincipal(principal, part.toFile());
		// The temporary file sits in the target's own directory, so the atomic rename stays within
		// one file system.
		Files.move(part, keytab, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	public static void main(String[] args) throws Exception {
		SimpleKdcServer kdc = start(new File(args[0]));
		System.out.println("KDC on localhost:" + kdc.getKdcTcpPort() + ", " + new File(args[0], "krb5.conf"));
		// The KDC keeps serving while the main thread sleeps.
		Thread.sleep(Long.MAX_VALUE);
	}
}
