/*
 * Exposes a record's payload to a writer: its length limits, a layout description, the current
 * data length, a stream-format flag, and writeData to emit the bytes.
 */
package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.io.OutputStream;

public interface RecordData
{
	int getMinimumDataLength();
	
	int getMaximumDataLength();
	
	int getMaximumRecordLengthAllowed();
	
	String getDataLayout();
	
	int getDataLength();
	
	int writeData(OutputStream outputStream) throws IOException;

	boolean isStreamFormat();
}
