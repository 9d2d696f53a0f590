package com.melrotra.dmx.connector.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Internal use only: Helper class to use CloudFsUtil
 */
public class CloudFsUtilHelper extends ProcessHelper {

	/**
	 * Each constant's toString() gives the section name written as the INI header, e.g.
	 * CONNECTION_TYPE_AWSS3 gives "[s3]".
	 */
	public enum ConnectionType {
		CONNECTION_TYPE_AWSS3(0), CONNECTION_TYPE_AZURE_STORAGE(1), CONNECTION_TYPE_DATABRICK_FILE_SYSTEM(2),
		CONNECTION_TYPE_GOOGLE_STORAGE(3);

		int value;

		ConnectionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			String textValue = null;

			// The switch maps the numeric value, not the constant. A new constant needs its own
			// case, or toString() returns null and the header is written as "[null]".
			switch (value) {
			case 0:
				textValue = "s3";
				break;
			case 1:
				textValue = "azure";
				break;
			case 2:
				textValue = "dbfs";
				break;
			case 3:
				textValue = "gs";
				break;
			default:
				break;
			}

			return textValue;
		}
	};

	private final static Logger logger = LogManager.getLogger(CloudFsUtilHelper.class);

	// CloudFsUtil executable name
	final String cloudFsUtilExecutable = "cloudfsutil";

	/**
	 * cloudfsutil reads the config file path from this variable. execute() sets it before every
	 * run.
	 */
	final String remoteFileEnvironmentVariable = "DMX_REMOTEFILE_INI_FILE";

	// Name/path of the cloudfsutil config file
	private String remoteIniFile = null;

	// Properties written to the cloudfsutil config file
	Properties remoteFileProperties = new Properties();

	/**
	 * The constructor writes the INI file at once, so remoteIniFile must be a writable path. A
	 * failed write surfaces here as IOException.
	 */
	public CloudFsUtilHelper(ConnectionType connecttionType, String remoteIniFile, Properties properties)
			throws IOException {
		setupProperties(connecttionType, remoteIniFile, properties);
	}

	// Initialized connection properties for CloudFsUtil
	public void setupProperties(ConnectionType connecttionType, String remoteIniFile, Properties properties)
			throws IOException {

		// Make a copy of the ini filename
		this.remoteIniFile = remoteIniFile;

		// Prepare the Properties object
		this.remoteFileProperties = (Properties) properties.clone();

		// Generate the actual INI file required by cloudfsutil
		generateIniFile(connecttionType.toString());
	}

	/**
	 * Wraps the single path in a list.
	 */
	public void list(String path) throws IOException {
		List<String> paths = new ArrayList<String>();
		paths.add(path);
		list(paths);
	}

	/**
	 * Every command method clears the argument list first, so arguments from the previous command
	 * are not carried over.
	 */
	public void list(List<String> paths) throws IOException {

		commands.clear();

		// On Windows the executable is started through cmd /C, so the command interpreter resolves
		// it.
		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-ls");

		// Paths follow -ls in the given order. An empty list runs -ls with no path.
		commands.addAll(paths);

		// None of the command methods wait for the process. Callers use waitFor(), getStdOut() or
		// getStdErr() afterwards.
		execute();
	}

	public void touchz(String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-touchz");
		addCommand(target);
		execute();
	}

	public void put(String source, String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-put");
		addCommand(source);
		addCommand(target);

		execute();
	}

	public void get(String source, String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-get");
		addCommand(source);
		addCommand(target);

		execute();
	}

	// Download the files of a directory and merge them into a single target file
	public void getmerge(String sourcedir, String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-getmerge");
		addCommand(sourcedir);
		addCommand(target);

		execute();
	}

	public void cat(String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-cat");
		addCommand(target);
		execute();
	}

	public void mkdir(String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-mkdir");
		addCommand(target);
		execute();

	}

	public void rm(String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-rm");
		addCommand(target);
		execute();
	}

	// Recursive delete on any type of directory
	public void rmr(String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-rmr");
		addCommand(target);
		execute();
	}

	/**
	 * testType is passed verbatim as the argument after -test.
	 */
	public void test(String testType, String target) throws IOException {
		commands.clear();

		if (System.getProperty("os.name").contains("Windows"))
			addCommand("cmd").addCommand("/C");

		addCommand(cloudFsUtilExecutable).addCommand("-test");
		addCommand(testType);
		addCommand(target);
		execute();

	}

	// Override the execute method to set environment variable
	@Override
	public Process execute() throws IOException {

		// Set the path to config file in environment
		environment.put(remoteFileEnvironmentVariable, this.remoteIniFile);

		// The variable is put into the builder's environment before starting, so the child process
		// sees the config path. It also stays set for later runs.
		return super.execute();
	}

	// call from cleanup phase to delete the .ini file
	public void cleanup() {

		// Without a file name there is nothing to delete. The result of delete() is ignored.
		if (remoteIniFile != null && !remoteIniFile.isEmpty()) {
			/**
			 * Delete .ini file
			 */
			File temp = new File(remoteIniFile);
			temp.delete();
		}
	}

	// Write the connection properties to the ini file under the given group
	private void generateIniFile(String configGroup) throws IOException {
		// FileWriter overwrites any existing file at remoteIniFile.
		if (remoteFileProperties != null) {
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(this.remoteIniFile))) {
				writer.append(String.format("[%s]", configGroup));
				writer.newLine();
				// Write all the properties on INI file
				for (Object objKey : remoteFileProperties.keySet()) {
					// Keys must be Strings, or the cast throws ClassCastException. Line order
					// follows the hash table, not insertion order.
					String key = (String) objKey;
					// Values are written as key=value with no escaping. A value containing a line
					// break spills onto the next line.
					writer.append(String.format("%s=%s", key, remoteFileProperties.getProperty(key)));
					writer.newLine();
				}
				// Flush the final buffer to file
				writer.flush();
			}
		}
	}
}
