package com.melrotra.dmx.connector.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Internal use only: Helper class to Process Builder and Process, 
 * 
 * This helper class will be useful to help execute and manage any shell
 * commands.
 */
public class ProcessHelper {

	private static final Logger logger = LogManager.getLogger(ProcessHelper.class);

	// ProcessBuilder to be used to build command
	ProcessBuilder processBuilder = new ProcessBuilder();

	// After executing the command it will have a reference of the
	// latest/valid/current process
	Process process = null;

	// Active output stream
	OutputStream outputStream = null;

	// Active input stream
	InputStream inputStream = null;

	// Active error stream
	InputStream errorStream = null;
	
	// which specific command
	List<String> commands = new ArrayList<String>();

	// Environment variables for each executables
	Map<String, String> environment = null;

	/**
	 * environment is the builder's live map, seeded from this JVM's environment. Changes apply to
	 * every process this helper starts later.
	 */
	public ProcessHelper() {
		
    	// acquire environment variables
    	environment = processBuilder.environment(); 
	}
	
	// Set the working directory
	public void setWorkingDirectory(File workingDirectory) {
		processBuilder.directory(workingDirectory);
	}

	// Update/reset environment and its value for future command execution
	public void setEnvironement(String name, String value) {
		environment.put(name, value);
	}

	// Append with the existing environment variable
	public void appendToEnvironment(String name, String value) {
		if (environment.containsKey(name)) {
			String env = environment.get(name);
			// Joins with the platform path separator, e.g. "a" plus "b" gives "a:b" on Unix and
			// "a;b" on Windows.
			environment.put(name, env + System.getProperty("path.separator") + value);
		} else {
			environment.put(name, value);
		}
	}

	// Remove the supplied environment variable
	public void unsetEnvironement(String name) {
		if (environment.containsKey(name)) {
			environment.remove(name);
		}
	}
	
	// clear current environment variables and update with new values
	public void resetEnvironmentVariables(Map<String,String> environments) {
		// Clearing also removes inherited variables such as PATH.
		environment.clear();
		updateEnvironmentVariables(environments);
	}
	
	// update environment variables with new values
	public void updateEnvironmentVariables(Map<String,String> environments) {
		// A null map is ignored, so resetEnvironmentVariables(null) leaves the environment empty.
		if (environments != null) {
			environment.putAll(environments);
		}
	}
	
	// Get the this command
	public List<String> getCommands() {
		return commands;
	}

	// Specify which exact command have to executed
	public void setCommands(List<String> commands) {
		// The list is kept by reference. Later addCommand calls and clears change the caller's
		// list too.
		this.commands = commands;
	}

	// add command
	ProcessHelper addCommand(String command) {
		if (commands == null)
			commands = new ArrayList<String>();

		commands.add(command);
		return this;
	}

	/**
	 * Output is not read while waiting. Callers expecting large output should read it before
	 * waiting, or the child can block on a full pipe.
	 */
	public int executeAndWait() throws IOException, InterruptedException {
		return execute().waitFor();
	}

	public Process execute() throws IOException {

		return runCommand(commands);
	}
	
	/**
	 * Returns -1 when nothing has run. Process.exitValue() throws IllegalThreadStateException
	 * while the process is still running.
	 */
	int getExitVallue() {
		int exitValue = -1;
		if (process != null) {
			exitValue = process.exitValue();
		}

		return exitValue;
	}

	// caller thread to particular command execution will have to wait
	// till complete execution
	public int waitFor() throws InterruptedException {

		// Calling this before any command has run throws NullPointerException.
		if (process == null)
			throw new NullPointerException();

		return process.waitFor();
	}

	// Generic implementation of command, accept supported arguments using
	// string list
	protected Process runCommand(List<String> commands) throws IOException {

		// The builder gets its own copy of the arguments. A null or empty list leaves it empty,
		// and start() then throws IndexOutOfBoundsException.
		List<String> commandFSCommands = new ArrayList<String>();

		if (commands != null && !commands.isEmpty()) {
			commandFSCommands.addAll(commands);
		}

		processBuilder.command(commandFSCommands);

		// Start
		process = processBuilder.start();

		// Acquire current input, output and error streams
		inputStream = process.getInputStream();
		// Each run replaces the stored streams, so the getters only reach the latest process.
		outputStream = process.getOutputStream();
		errorStream = process.getErrorStream();

		// return process
		return process;
	}

	// Output stream of the current process
	public OutputStream getOutputStream() {
		return outputStream;
	}

	// Input stream of the current process
	public InputStream getInputStream() {
		return inputStream;
	}

	// Error stream of the current process
	public InputStream getErrorStream() {
		return errorStream;
	}

	public StringBuilder getStdOut() {
		return getOutput(inputStream);
	}

	public StringBuilder getStdErr() {
		return getOutput(errorStream); 
	}
	
	/**
	 * Reads until end of stream, so it blocks until the process closes it. Decodes with the
	 * platform default charset and closes the stream, so only the first call returns the content.
	 * A null stream gives null.
	 */
	private StringBuilder getOutput(InputStream inStream) {

		StringBuilder outpout = null;

		if (inStream != null) {
			try (InputStreamReader reader = new InputStreamReader(inStream)) {

				outpout = new StringBuilder();

				// Assign buffer
				final int bufferLength = 4096;
				char[] buffer = new char[bufferLength];
				int numberOfCharRead = -1;

				while ((numberOfCharRead = reader.read(buffer, 0, buffer.length)) != -1) {
					// Append it
					outpout.append(Arrays.copyOfRange(buffer, 0, numberOfCharRead));
					// Allocate again
					buffer = new char[bufferLength];
				}
			} catch (IOException e) {
				// A read error is printed and whatever was read so far is returned.
				e.printStackTrace();
			}
		}
		return outpout;
	}

}
