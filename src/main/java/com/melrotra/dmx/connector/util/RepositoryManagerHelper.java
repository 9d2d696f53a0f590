package com.melrotra.dmx.connector.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Internal use only: Helper class to use repository manager component
 */
public class RepositoryManagerHelper extends ProcessHelper {

	private final static Logger logger = LogManager.getLogger(RepositoryManagerHelper.class);

	// Repository management executable name
	private static final String repositoryManagerExecutable = "dmxrepositorymanager";

	// Lock object for concurrent access 
	private Object writeLock = new Object();

	// default constructor
	public RepositoryManagerHelper() {
	}

	// addPasswordInternal
	public void addPasswordInternal(String alias, String password) throws IOException {

		// Clearing, the Windows prefix, the main command, starting the process and writing to
		// stdin all happen under the lock.
		synchronized (writeLock) {
			commands.clear();

			if (System.getProperty("os.name").contains("Windows"))
				addCommand("cmd").addCommand("/C");

			// Main command
			logger.info("Add repo entry for: " + alias);
			addCommand(repositoryManagerExecutable).addCommand("/password").addCommand("internaladd").execute();

			// The alias and password go to the child's stdin, not its argument list.
			OutputStream outputStream = getOutputStream();
			// Alias and password are separated by one space. Closing the writer closes stdin, which
			// ends the child's input.
			try (OutputStreamWriter writter = new OutputStreamWriter(outputStream)) {
				// Write <alias> <space> <password> to stdin
				writter.write(String.format("%s %s", alias, password));
			}
		}
	}

	// removePasswordInternal
	public void removePasswordInternal(String alias) throws IOException {
		synchronized (writeLock) {
			commands.clear();

			if (System.getProperty("os.name").contains("Windows"))
				addCommand("cmd").addCommand("/C");

			// Main command
			logger.info("Remove repo entry for: " + alias);
			// The alias is passed as a separate argument.
			addCommand(repositoryManagerExecutable).addCommand("/password").addCommand("internaldelete")
					.addCommand(alias).execute();
		}
	}
	
	// viewPasswordAliases
	public void viewPasswordAliases() throws IOException {
		synchronized (writeLock) {
			commands.clear();

			if (System.getProperty("os.name").contains("Windows"))
				addCommand("cmd").addCommand("/C");

			// Main command
			addCommand(repositoryManagerExecutable).addCommand("/password").addCommand("view").execute();
		}
	}
}
