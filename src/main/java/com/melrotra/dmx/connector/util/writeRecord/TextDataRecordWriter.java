package com.melrotra.dmx.connector.util.writeRecord;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TextDataRecordWriter is responsible to initiate the underlying TextDataRecordFileHandler and 
 * call to write record bytes  to the file handler.
 *
 */
class TextDataRecordWriter extends RecordWriter {

	private final Logger logger = LogManager.getLogger(TextDataRecordWriter.class);
	/**
	 * Stays null after the no-argument constructor until initialize is called.
	 */
	private WriteRecordFileHandler dataRecordFileHandler = null;

	/**
	 * TextDataRecordWriter constructor
	 */
	public TextDataRecordWriter() {

	}

	/**
	 * TextDataRecordWriter constructor that initialize the Data Record Writer with
	 * file handler.
	 * 
	 * @param dataRecordFileHandler
	 */
	public TextDataRecordWriter(WriteRecordFileHandler dataRecordFileHandler) {
		initialize(dataRecordFileHandler);
	}

	/**
	 * Initialize the configuration.
	 * 
	 * @param dataRecordFileHandler
	 */
	protected void initialize(WriteRecordFileHandler dataRecordFileHandler) {
		this.dataRecordFileHandler = dataRecordFileHandler;
	}

	@Override
	public void writeRecord(byte[] originalRecord) throws IOException {

		// With no handler set, records are silently dropped rather than failing.
		if (dataRecordFileHandler != null) {
				dataRecordFileHandler.write(originalRecord);
		}

	}
}
