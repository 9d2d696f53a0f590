/*
 * Spreads the records written by several threads over DMExpress's main input and a set of named
 * pipes, so that each thread always writes to the same stream. The constructor creates
 * maxNumStreams-1 FIFOs with mkfifo. addPipesIfExist lists those FIFOs as input files in the
 * insert file. openMultipleStreams then opens every FIFO for writing in its own thread, because
 * each open blocks until a reader attaches. selectStream hands each new thread the next stream in
 * round-robin order, and closeStreams closes the pipes. Until openMultipleStreams succeeds, or if
 * any pipe step fails, selectStream always returns the main stream.
 */
package com.melrotra.dmexpress.generic;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DMXInputStreamSelector {

	/**
	 * Counts the main input as one stream, so the number of pipes is this value minus one.
	 */
	private int m_maxNumStreams;
	private String m_reduceTaskID;

	private List<String> m_pipeNames;
	private OutputStream [] m_pipeStreams;
	private HashMap<String,OutputStream> m_pipeStreamMap;
	private ArrayList<String> m_threadNames;
	/**
	 * How long openMultipleStreams waits, in milliseconds, for each pipe to open.
	 */
	private static final int OPENSTREAM_TIMEOUT=120*1000; // 120 seconds

	public DMXInputStreamSelector(int maxNumStreams, String reduceTaskID)
	{
		m_maxNumStreams = maxNumStreams;
		m_reduceTaskID = reduceTaskID;
		m_pipeNames = new ArrayList<String>();
		m_pipeStreamMap = new HashMap<String,OutputStream>();
		m_threadNames = new ArrayList<String>();
		// Pipe creation runs before any other call. If mkfifo fails, m_pipeNames is left empty,
		// and every later step then falls back to the main stream.
		createNamedPipes();
	}

	/**
	 * returns maximum number of streams for processing insert stream
	 * @return the m_maxNumStreams
	 */
	public int getMaxNumStreams() {
		return m_maxNumStreams;
	}

	/**
	 * Selects output stream for same thread so same mapper reuses same JVM
	 * For reduce or map - only - always output to dmxin
	 * @param dmxIn
	 * @return stream to be used
	 */
	public OutputStream selectStream(OutputStream dmxIn)
	{
		//Return if only single mapper
		OutputStream outStream = dmxIn;
		// m_pipeStreams is set only by a successful openMultipleStreams. While it is null, which
		// includes after closeStreams or a failed open, every thread gets dmxIn.
		if(m_pipeStreams!=null)
		{
			String threadName = Thread.currentThread().getName();

			// Synchronized block
			synchronized (m_pipeStreamMap) {
				// The map, and the thread-name list used to number threads, are read and changed
				// only inside this lock, so two threads cannot claim the same slot at once.
				outStream = m_pipeStreamMap.get(threadName);
				if(outStream == null)
				{
					m_threadNames.add(threadName);
					int indexOfThread = m_threadNames.size()-1;
					// With maxNumStreams 3 there are two pipes. The first new thread gets slot 0,
					// which is dmxIn. The second gets slot 1, which is pipe 0. The third gets slot
					// 2, which is pipe 1. The fourth gets slot 0 again.
					int indexOfStream = indexOfThread % m_maxNumStreams;
					if(indexOfStream == 0)
					{
						outStream = dmxIn;
					}
					else
					{
						assert(indexOfStream<=m_pipeNames.size());
						// Slot k above zero maps to pipe k-1, because slot 0 is reserved for
						// dmxIn.
						outStream = m_pipeStreams[indexOfStream-1];
					}
					m_pipeStreamMap.put(threadName,outStream);
				}
			}
		}
		return outStream;
	}

	/**
	 * Closes the streams
	 * @throws IOException 
	 */
	public void closeStreams() throws IOException
	{
		// Only the pipe streams are closed here. Closing dmxIn is left to the caller who supplied
		// it.
		if(m_pipeStreams!=null)
		{
			for(OutputStream outStream : m_pipeStreams)
			{
				outStream.close();
				outStream = null;
			}
		}
		// Nulling the array sends any later selectStream call back to returning dmxIn.
		m_pipeStreamMap = null;
		m_pipeStreams = null;
	}

	/**
	 * Add named pipes
	 * @param dmxInsertFile Insert File
	 * @param otherInfileOpts Other options for input stream
	 */
	public void addPipesIfExist(DMXInsertFile dmxInsertFile,String otherInfileOpts)
	{
		for(String onePipe:m_pipeNames)
		{

			// Each pipe becomes an infile entry, so the pipes must be added to the insert file
			// before it is closed and before openMultipleStreams, whose opens wait for the reader.
			dmxInsertFile.addInfile(" "+onePipe+" "+otherInfileOpts);
		}
	}

	/**
	 * Note:
	 * It opens streams in parallel (It is possible for same thread to select same stream)
	 * @return boolean
	 * @throws IOException
	 */
	public boolean openMultipleStreams() throws IOException
	{
		boolean exitNormal = true;
		if(!m_pipeNames.isEmpty())
		{
			// The array is assigned before the threads start. Each opener thread fills only its
			// own index.
			m_pipeStreams = new OutputStream[m_pipeNames.size()];
			final OutputStream[] pipeStreams = m_pipeStreams;
			// Create a thread for each open file
			Thread[] openThreads = new Thread[m_pipeNames.size()];

			for(int i=0; i<m_pipeNames.size(); ++i)
			{
				final int index = i;
				openThreads[i] = new Thread(new Runnable() {
					@Override
					public void run() {
						try
						{
							// Opening a FIFO for writing blocks until a reader opens the other
							// end, which is why each open runs in a separate thread.
							OutputStream pipeStream = new BufferedOutputStream(new FileOutputStream(m_pipeNames.get(index)));
							pipeStreams[index] = pipeStream;
							// An opener that was interrupted by the failure path below closes the
							// stream it has just opened.
							if(Thread.currentThread().isInterrupted())
								pipeStream.close();
						}
						catch (FileNotFoundException fnfe) {
							// A null entry signals the joining loop that this pipe could not be
							// opened.
							pipeStreams[index]=null;
						}
						catch (IOException ioe) {}
					}
				});
				openThreads[i].setName("OpenThread-"+i+"-"+m_pipeNames.get(index));
				openThreads[i].start();
			}

			for(int i=0; i<openThreads.length; ++i)
			{
				LOG.info("Waiting for thread: " + openThreads[i].getName() + " to join");
				try{
					// join returns after the timeout even if the thread is still blocked in its
					// open. In that case the slot is still null and is treated as a failure.
					openThreads[i].join(OPENSTREAM_TIMEOUT);
				}catch(InterruptedException ie){}
				// On any failure the pipe list is cleared, the remaining openers are interrupted
				// and every opened pipe is closed. m_pipeStreams is reset to null so that all
				// threads fall back to dmxIn, and the method returns false.
				if(m_pipeStreams[i]==null)
				{
					m_pipeNames.clear();
					LOG.error("Fail to open stream in thread " + openThreads[i].getName());
					//If threads still open, interrupt them and close streams already opened
					for(int j=0; j<openThreads.length; ++j)
					{
						openThreads[j].interrupt();
					}
					for(OutputStream opened : pipeStreams)
					{
						if(opened!=null)
						{
							try{
								opened.close();
							}catch(IOException ioe){}
						}
					}
					m_pipeStreams=null;
					exitNormal = false;
					return exitNormal;
				}
				LOG.info("Thread " + openThreads[i].getName() + "joined successfully");
			}			
		}
		return exitNormal;
	}


	/**
	 * Create named pipes
	 */
	private void createNamedPipes()
	{
		// One pipe per extra stream. For example, maxNumStreams 3 and task ID r1 gives pipe-0-r1
		// and pipe-1-r1.
		for(int i=0; i<m_maxNumStreams-1; ++i)
		{
			String streamName = "pipe-"+i+"-"+m_reduceTaskID;
			m_pipeNames.add(streamName);
		}
		if(!m_pipeNames.isEmpty())
		{
			// Pipe names are passed as separate arguments, not through a shell
			List<String> command = new ArrayList<String>();
			// All pipes are created by one mkfifo process. Its output is discarded and only its
			// exit code is checked.
			command.add("mkfifo");
			command.addAll(m_pipeNames);
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")));
			int initReturnCode = 1;
			try{
				Process p = pb.start();
				initReturnCode = p.waitFor();
			}catch(IOException | InterruptedException e) {}
			// The return code stays 1 if the process could not start or the wait was interrupted.
			// Any non-zero code clears the names, so no pipes are used.
			if(initReturnCode!=0)
				m_pipeNames.clear();
		}
	}

	private static final Log LOG = LogFactory.getLog(DMXInputStreamSelector.class);

}
