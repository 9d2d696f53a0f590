/*
 * Starts one Kudu mini cluster per JVM on first demand and creates Kudu tables on it, for tests in
 * this JVM or, through main, for other processes. masterAddresses extracts the Kudu binaries,
 * writes a wrapper script around the real kudu, and points MiniKuduCluster at the script's
 * directory through the kuduBinDir property. The cluster lives in a static field, created at most
 * once under the class lock, and a shutdown hook closes it and deletes its files. createTable
 * takes columns as text specs, so main can pass them straight from the command line.
 */
package com.melrotra.dmx.connector.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.CreateTableOptions;
import org.apache.kudu.client.KuduClient;
import org.apache.kudu.test.cluster.KuduBinaryInfo;
import org.apache.kudu.test.cluster.KuduBinaryJarExtractor;
import org.apache.kudu.test.cluster.MiniKuduCluster;

/**
 * Stands in for the site's Kudu cluster behind an Impala Kudu table: Kudu's test mini cluster (one
 * master, one tablet server, on loopback addresses 127.x.y.z) from the kudu-binary jar of Maven
 * Central (linux-x86_64), one per JVM. Those binaries are built for RHEL: their libkrb5 needs the
 * libkrb5support beside it, which the libraries' own search path does not name, and the SASL
 * plugins beside them; so the mini cluster is started through a script that sets
 * LD_LIBRARY_PATH and SASL_PATH and runs the extracted `kudu`. As a program
 * (`KuduMiniCluster [TABLE COLUMN...]`, COLUMN as "name type" or "name type key", type a Kudu
 * type name) it creates the table, prints the master addresses and the path of the script (Kudu's
 * command line tool) and serves until it is killed.
 */
public class KuduMiniCluster {

	/**
	 * Null until the first masterAddresses call; read and set only under that method's lock.
	 */
	private static MiniKuduCluster cluster;

	/** The master addresses of this JVM's cluster, started at the first call. */
	static synchronized String masterAddresses() throws Exception {
		if (cluster == null) {
			File directory = Files.createTempDirectory("dmx-kudu").toFile();
			KuduBinaryInfo binaries = new KuduBinaryJarExtractor().extractKuduBinaryArtifact(directory.getPath());
			Path script = directory.toPath().resolve("bin").resolve("kudu");
			Files.createDirectories(script.getParent());
			// The script exports LD_LIBRARY_PATH as the lib directory beside the binaries and
			// SASL_PATH as the plugin directory, then execs the extracted kudu with all its
			// arguments.
			Files.writeString(script, "#!/bin/sh\nexport LD_LIBRARY_PATH='" + binaries.getBinDir() + "/../lib' SASL_PATH='"
					+ binaries.getSaslDir() + "'\nexec '" + binaries.getBinDir() + "/kudu' \"$@\"\n");
			script.toFile().setExecutable(true);
			// MiniKuduCluster finds its kudu binary in the directory this property names, so it
			// runs the script instead of the binary itself.
			System.setProperty("kuduBinDir", script.getParent().toString());
			// Keys of the size a site has: the mini cluster's own small keys are refused by the
			// JDK's TLS checks in any JVM but this one (which relaxes them).
			cluster = new MiniKuduCluster.MiniKuduClusterBuilder().numMasterServers(1).numTabletServers(1)
					.addMasterServerFlag("--ipki_ca_key_size=2048").addMasterServerFlag("--ipki_server_key_size=2048")
					.addTabletServerFlag("--ipki_server_key_size=2048").clusterRoot(new File(directory, "cluster").getPath()).build();
			// At JVM exit the cluster is closed before its directory, binaries included, is
			// deleted.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				cluster.close();
				FileUtils.deleteQuietly(directory);
			}));
		}
		return cluster.getMasterAddressesAsString();
	}

	/** Creates a Kudu table of one range partition, the key columns first as Kudu wants them. */
	static void createTable(KuduClient client, String table, String... columns) throws Exception {
		List<ColumnSchema> schema = new ArrayList<ColumnSchema>();
		List<String> keys = new ArrayList<String>();
		for (String column : columns) {
			// Each spec splits on single spaces: "id int32 key" gives a non-null key column id of
			// Kudu type int32, and "name string" a nullable column.
			String[] words = column.split(" ");
			boolean key = words.length > 2 && "key".equals(words[2]);
			schema.add(new ColumnSchema.ColumnSchemaBuilder(words[0], Type.getTypeForName(words[1])).key(key).nullable(!key).build());
			if (key) {
				keys.add(words[0]);
			}
		}
		// Columns keep the given order, so callers must list key columns first; all key columns
		// form the range partition, and one replica fits the single tablet server.
		client.createTable(table, new Schema(schema), new CreateTableOptions().setRangePartitionColumns(keys).setNumReplicas(1));
	}

	public static void main(String[] args) throws Exception {
		String masters = masterAddresses();
		// With no arguments only the cluster starts; otherwise the first argument is the table and
		// the rest are its column specs.
		if (args.length > 0) {
			try (KuduClient client = new KuduClient.KuduClientBuilder(masters).build()) {
				createTable(client, args[0], Arrays.copyOfRange(args, 1, args.length));
			}
		}
		System.out.println(masters);
		// Kudu's command line tool (kudu table scan MASTERS TABLE ...), through the script
		System.out.println(System.getProperty("kuduBinDir") + "/kudu");
		Thread.sleep(Long.MAX_VALUE);
	}
}
