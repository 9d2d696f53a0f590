/*
 * A thread that copies one stream into another until end of input, then closes the output. The two
 * names are used only in error messages.
 */
package com.melrotra.dmexpress.generic;

import java.io.InputStream;
import java.io.OutputStream;

public class DMXReaderWriterThread extends Thread {

	String m_readerName;
	String m_writerName;
	InputStream m_inputReader;
	OutputStream m_outputWriter;
	
	public DMXReaderWriterThread(String readerName, String writerName, InputStream inputReader, OutputStream outputWriter)
	{
		this.m_readerName = readerName;
		this.m_writerName = writerName;
		this.m_inputReader = inputReader;
		this.m_outputWriter = outputWriter;
	}
	
	@Override
	public void run()
	{
		// Copies in 512 KiB chunks. The loop ends when read returns -1.
		byte [] buffer = new byte[512*1024];
		try{
			for(int numbytes=m_inputReader.read(buffer); numbytes!=-1; numbytes=m_inputReader.read(buffer))
			{
				m_outputWriter.write(buffer,0,numbytes);
			}
		}
		catch(Exception e)
		{
			System.err.printf("Exception in reading from %s and writing to %s: %s\n", m_readerName, m_writerName, e);
		}
		
		try{
			// Only the output is closed. The input stream is left to its owner.
			m_outputWriter.close();	
		}
		catch(Exception e)
		{
			System.err.printf("Unable to close process streams\n", e);
		}
	}

}
