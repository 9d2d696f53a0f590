/*
 * Abstract sink that takes one record's raw bytes for output.
 */
package com.melrotra.dmx.connector.util.writeRecord;

import java.io.IOException;

public abstract class RecordWriter {

	/**
	 * TextDataRecordWriter passes the bytes to its file handler, or drops them when none is set.
	 */
	public abstract void writeRecord (byte[] originalRecord) throws IOException;
}
