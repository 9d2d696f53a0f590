package com.melrotra.dmx.connector.util.writeRecord;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * WriteRecordFileHandler is responsible to initialize the file path and to 
 * write the record bytes to the file.
 *
 */
public abstract class WriteRecordFileHandler {
	// This file will hold rejected records
	private String filePath = null;
	private OutputStream outputStream = null;

	public abstract void write(byte[] originalRecord)throws IOException;
	public abstract void close() throws IOException ;
	public abstract void deleteFile() throws IOException ;

	/**
	 * WriteRecordFileHandler constructor
	 */
	public WriteRecordFileHandler() {
		
		
	}
	
	/**
	 * WriteRecordFileHandler constructor that initialize  the Output Stream
	 * instance of type OutputStream.
	 */
	public WriteRecordFileHandler(String directory,
			String fileName , OutputStream outputstream) {
		
		setFilePath(directory,fileName,outputstream);
	}
	

	/**
	 * Set up the file path for the file where the rejected records will be saved,
	 * or keep the given output stream when one is passed.
	 *
	 * @param writeRecordFileDirectory
	 * @param writeRecordFileName
	 * @param outputstream
	 */ 
	protected void setFilePath(String writeRecordFileDirectory,
			String writeRecordFileName, OutputStream outputstream) {

		
		// Exactly one of filePath and outputStream is set: a null stream selects file mode. For
		// example, directory "/tmp" and name "a.dat" give "/tmp/a.dat" where the separator is "/".
		if(outputstream == null){
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(writeRecordFileDirectory);
			stringBuilder.append(File.separator);
			stringBuilder.append(writeRecordFileName);
			this.filePath = stringBuilder.toString();
		}
		else{
			this.outputStream = outputstream;
		}
	}

	/**
	 * Get the rejected record file path.
	 *
	 * @return path and name of the file where the records are written
	 */
	public String getFilePath() {
		// Null in stream mode.
		return filePath;
	}
	
	/**
	 * 
	 * @return outputstream , to write the data records
	 */
	
	public OutputStream getOutputstream() {
		// Null in file mode.
		return outputStream;
	}

}
