package com.melrotra.dmx.connector.util.writeRecord;

import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.util.MessageUtility;
import com.melrotra.dmx.connector.util.SystemClassWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * WriteRecordHandler class is responsible for creating the data record file under local dir
 * and writing records to file
 *
 */
public class WriteRecordHandler {

	/**
	 * Atomic because it is incremented outside the synchronized writeRecord. Only
	 * incrementWriteRecordsNumber changes it; writeRecord does not.
	 */
	private AtomicLong writeRecordsNumber = new AtomicLong(0);
	private final String logDescription = "dataRecords";

	private final String DMX_INTERNAL_TMP_DIR = "TMPDIR";
	private final String LOCAL_FILE_SCHEME = "file";
	private final Logger logger = LogManager.getLogger(WriteRecordHandler.class);

	WriteRecordFileHandler writeRecordFileHandler = null;
	private RecordWriter recordWriter = null;

	private boolean isWriteRecordFileCreated = false;
	private SystemClassWrapper systemClassWrapper = null;

	/**
	 * WriteRecordHandler default Constructor
	 */
	public WriteRecordHandler() {
	}

	public WriteRecordHandler(String writeRecordLogDir, List<ConnectorMessage> messages) {
		initialize(writeRecordLogDir, messages);
	}

	public WriteRecordHandler(OutputStream outputStream, List<ConnectorMessage> messages) {
		initialize(outputStream, messages);
	}

	/**
	 * Create Standard Output stream
	 * 
	 * @param outputStream
	 * @param messages
	 */

	private void initialize(OutputStream outputStream, List<ConnectorMessage> messages) {

		// create data Record standard ouput stream
		try {
			// The flag is set only after the handler is built, so a failing constructor leaves
			// recordWriter null. writeRecord then returns false.
			writeRecordFileHandler = new WriteRecordLocalFileHandler(outputStream);
			isWriteRecordFileCreated = true;

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		if (isWriteRecordFileCreated) {
			recordWriter = new TextDataRecordWriter(writeRecordFileHandler);
		}

	}

	/**
	 * Initialize WriteRecord output file
	 * 
	 * @param fileDirectory
	 */
	private void initialize(String fileDirectory, List<ConnectorMessage> messages) {

		// get current date and time
		String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date());

		// create a random 5 digits number
		StringBuilder randomNumber = new StringBuilder();
		Random random = new Random();
		// Each digit is 0-9 and leading zeros are kept, so this always yields exactly five
		// characters, for example "04271".
		for (int digit = 0; digit < 5; digit++) {
			randomNumber.append(random.nextInt(10));
		}

		// build the data Record file name
		String fileName = createWriteRecordFile(timestamp, randomNumber.toString());
		systemClassWrapper = new SystemClassWrapper();

		// create data Record file with user specified directory path
		if (!fileDirectory.isEmpty()) {
			try {

				writeRecordFileHandler = new WriteRecordLocalFileHandler(fileDirectory, fileName);
				isWriteRecordFileCreated = true;

			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		// create data Record file using temp directory
		if (!isWriteRecordFileCreated) {
			try {
				String tmpDir = getTempDir(systemClassWrapper);
				writeRecordFileHandler = new WriteRecordLocalFileHandler(tmpDir, fileName);
				isWriteRecordFileCreated = true;
				
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		if (isWriteRecordFileCreated) {
			recordWriter = new TextDataRecordWriter(writeRecordFileHandler);
		}
	}

	/**
	 * Check if write Record directory path is local directory
	 * 
	 * @return true if local directory
	 */
	protected boolean checkIfLocalDirectory(String directory) {
		URI uri = null;
		try {
			uri = new URI(directory);

		} catch (URISyntaxException e) {
			logger.error(e.getMessage());
		}
		return (uri == null || uri.getScheme() == null || uri.getScheme().equals(LOCAL_FILE_SCHEME));
	}

	/**
	 * Get temp directory for the file
	 * 
	 * @param systemClassWrapper
	 *            system class to get the environmental variable and system
	 *            properties
	 * @return temp directory
	 */
	protected String getTempDir(SystemClassWrapper systemClassWrapper) {
		// TMPDIR takes precedence, and java.io.tmpdir is used when it is unset or empty.
		String tmpDir = systemClassWrapper.getEnv(DMX_INTERNAL_TMP_DIR);
		if (tmpDir == null || tmpDir.isEmpty()) {
			tmpDir = systemClassWrapper.getProperty("java.io.tmpdir");
		}
		return tmpDir;
	}

	/**
	 * Build the data record file name.
	 * 
	 * @param timestamp
	 * @param randomNumber
	 * @return file name
	 */
	protected String createWriteRecordFile(String timestamp, String randomNumber) {
		StringBuilder stringBuilder = new StringBuilder();
		// For example "dmexpress_<yyyy-MM-dd-HH-mm-ss-SSS>_04271_dataRecords.dat".
		stringBuilder.append("dmexpress");
		stringBuilder.append("_");
		stringBuilder.append(timestamp);
		stringBuilder.append("_");
		stringBuilder.append(randomNumber);
		stringBuilder.append("_");
		stringBuilder.append(logDescription);
		stringBuilder.append(".dat");
		return stringBuilder.toString();
	}

	/**
	 * Write record to the data record log file
	 * 
	 * @param record
	 * @param messages
	 * @return true if record successfully written to the file
	 */
	public synchronized boolean writeRecord(byte[] record, List<ConnectorMessage> messages) {

		boolean isRecordWritten = false;
		if (isWriteRecordFileCreated) {
			try {
				recordWriter.writeRecord(record);
				isRecordWritten = true;
			} catch (Exception e) {
				isRecordWritten = false;
				MessageUtility.addErrorMessage(e.getMessage(), messages);
				logger.error(e.getMessage());
			}
		}
		return isRecordWritten;
	}

	/**
	 * Increment number of write records
	 */
	public void incrementWriteRecordsNumber() {
		writeRecordsNumber.incrementAndGet();
	}

	/**
	 * 
	 * @return number of write records
	 */
	public long getRejectedRecordsNumber() {
		return writeRecordsNumber.get();
	}

	/**
	 * Close the WriteRecord filehandler instance
	 */
	public void close() {

		if (writeRecordFileHandler != null) {

			try {
				if (isWriteRecordFileCreated) {

					// check if no rejected records in run then delete the data
					// record file
					if (writeRecordsNumber.get() == 0) {
						writeRecordFileHandler.deleteFile();
					}
				}

				writeRecordFileHandler.close();

			} catch (IOException e) {

				logger.error(e.getMessage());
			}

		}
	}

	/**
	 * 
	 * @return path of data record log file
	 */
	public String getFilePath() {
		String filePath = "";
		// Empty when no handler was created. It is also empty in stream mode, because the local
		// handler has no file there.
		if (isWriteRecordFileCreated) {
			filePath = writeRecordFileHandler.getFilePath();
		}

		return filePath;

	}

	/**
	 * Flag to indicate if data record file is created in local dir
	 * 
	 * @return true if local data record file created
	 */
	public boolean isWriteRecordFileCreatedLocally() {
		// Returns true regardless of how the handler was initialized.
		return true;

	}

	/**
	 * Set the WriteRecordFileHandler instance
	 * 
	 * @param writeRecordFileHandler
	 */
	protected void setWriteRecordFileHandler(WriteRecordFileHandler writeRecordFileHandler) {
		this.writeRecordFileHandler = writeRecordFileHandler;

	}

	/**
	 * Set writeRecord file created value
	 * 
	 * @param isWriteRecordFileCreated
	 */
	protected void setWriteRecordFileCreatedFlag(boolean isWriteRecordFileCreated) {
		this.isWriteRecordFileCreated = isWriteRecordFileCreated;

	}

}
