package com.melrotra.dmx.connector.util.writeRecord;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * WriteRecordLocalFileHandler is responsible to initialize the file path and
 * to write the record bytes to the local file and to outputstream
 *
 */
public class WriteRecordLocalFileHandler extends WriteRecordFileHandler {

	

	private final Logger logger = LogManager.getLogger(WriteRecordLocalFileHandler.class);
	
	private FileOutputStream fileOutputStream = null;
	private BufferedOutputStream stdandardOutputStream = null;
	private File file = null;

	/**
	 * WriteRecordLocalFileHandler constructor that initialize the File Output Stream
	 * instance of type FileOutputStream.
	 *
	 * @param directory String path
	 * @param fileName log file name
	 */
	public WriteRecordLocalFileHandler(String directory,
			String fileName) throws Exception {
		// A null stream selects file mode, so the super constructor always builds a file path
		// here.
		super(directory,fileName,null);
		initialize();
	}
	
	/**
	 * WriteRecordLocalFileHandler constructor that writes records to the given stream.
	 * 
	 * @param outputstream
	 * @throws Exception
	 */
	public WriteRecordLocalFileHandler(OutputStream outputstream) throws Exception {
		super(null,null,outputstream);
		initialize();
	}
	
	/**
	 * Initialize instance of type FileOutputStream or BufferedOutputStream to write records 
	 * @throws Exception
	 */
	private void initialize() throws Exception{
		
		String fileName = super.getFilePath();		
			
		// Exactly one stream is opened: the file when a path was built, otherwise a buffer around
		// the given stream.
		if(fileName != null) {
			
			fileName = Paths.get(fileName).toString();
			file = new File(fileName);
			// false truncates any existing file of the same name instead of appending to it.
			fileOutputStream = new FileOutputStream(file, false);	
			logger.debug("initilaize with file " + fileName);
		} else {
			
			OutputStream outputStream = super.getOutputstream();
			
			if(outputStream != null) {	
				// If the given stream is also null, neither stream exists and write does nothing.
				stdandardOutputStream = new BufferedOutputStream(outputStream);
				logger.debug("initilaize outputStream: " + outputStream);
			}
		}
	}
	
	
	@Override
	/**
	 * Write Byte Array or record into file handler 
	 */
	public void write(byte[] originalRecord) throws IOException {

		if(fileOutputStream != null) {
			// Unbuffered, so each record goes straight to the file without a flush.
			fileOutputStream.write(originalRecord);
		}
		
		if(stdandardOutputStream != null) {
			stdandardOutputStream.write(originalRecord);
			// flush so each record reaches the stream immediately
			stdandardOutputStream.flush();
		}

	}
	
	@Override
	public void close() throws IOException {

		//close file stream
		if(fileOutputStream != null) {
			fileOutputStream.close();
		}
		
		//close outputstream
		if(stdandardOutputStream != null) {
			// Closing the buffer also closes the caller's wrapped stream.
			stdandardOutputStream.close();
		}
	}
	
	@Override
	public  String getFilePath() {
		String filePath = "";
		// Empty in stream mode, where no file exists.
		if(file != null) {
			filePath = file.getAbsolutePath();
		}
		
		return filePath;
	}

	/**
	 * Delete file from local file system
	 */
	@Override
	public void deleteFile()  throws IOException  {
		
		boolean isDeleteSuccessfully = false;
		if(file!= null) {
			// The outcome is only logged; a failed delete raises no exception.
			isDeleteSuccessfully = file.delete();
		}
		
		logger.debug("Is write record file deleted successfully :" + isDeleteSuccessfully);
	}

	
}
