/*
 * Writes a DMExpress command file one option per line. Callers add infiles, outfiles, reformats,
 * size, memory and workspace options in the order they should appear. close then appends the
 * collating sequence, a statistics or log option and /end before closing the file, so nothing can
 * be added after close.
 */
package com.melrotra.dmexpress.generic;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

public class DMXInsertFile {
	private PrintStream m_printStream; 
	private StringBuilder m_sb;
	/**
	 * Decides, at close time, which line is written: the logoptions line when true, or /statistics
	 * when false.
	 */
	private boolean m_isDTL;

	public DMXInsertFile(String fileName) throws FileNotFoundException {
		m_printStream = new PrintStream(fileName);
		m_sb = new StringBuilder();
		m_isDTL = false;
	}
	
	public DMXInsertFile(String fileName, boolean isDTL) throws FileNotFoundException {
		this(fileName);
		m_isDTL = isDTL;
	}
	
	public void addOption(String option){
		println(option);
	}

	public void addInfile(String infileArgs)
	{
		println("/infile "+infileArgs);
	}

	public void addOutfile(String outfileArgs)
	{
		println("/outfile "+outfileArgs);
	}

	public void addReformat(String field1, String... otherFields)
	{
		// The builder is shared between calls and cleared first. For example, "a", "b" and "c"
		// give "/reformat a, b, c".
		m_sb.setLength(0);
		m_sb.append("/reformat ").append(field1);
		for (String field : otherFields) {
			m_sb.append(", ").append(field);
		}
		println(m_sb.toString());
	}

	public void addDataSizeOption(double dataSizeInMegaBytes) {
		// A size of zero or less writes nothing. A positive double is printed in Java's default
		// form, so 512 becomes "/datasize 512.0 megabytes".
		if(dataSizeInMegaBytes > 0)
		{
			println("/datasize "+dataSizeInMegaBytes+" megabytes");
		}
	}

	public void addMemoryOption(double memoryLimit)
	{
		println("/memory "+memoryLimit+" megabytes");
	}

	public void addWorkDirs(String [] workDirs)
	{
		// Writes one /workspace line per directory. An empty array writes none.
		for (int i = 0; i < workDirs.length; i++)
		{
			println("/workspace " + workDirs[i]);
		}
	}

	public void addWorkFileCompression(String dmxCompressionMode)
	{
		println("/compresswork " + dmxCompressionMode);
	}

	public void close() throws IOException{
		println("/collatingsequence default ascii");
		if(m_isDTL){
			println("/logoptions statistics on sourceandtarget");
		}else{
			println("/statistics");
		}
		println("/end");
		//PrintStream doesn't throw IOException
		m_printStream.close();
	}

	/**
	 * Println for the reuse
	 * @param s String to print
	 */
	private void println(String s)
	{
		m_printStream.println(s);
	}
}
