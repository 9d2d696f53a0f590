/*
 * Writes customization function calls to a named file as a run of NUL-terminated tokens. Each call
 * is written as the function name, then its argument count, then each argument in turn. close must
 * be called to flush and release the file.
 */
package com.melrotra.dmexpress.generic;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

public class DMXGlueFile {
	private PrintStream m_glueFileStream;
	
	public DMXGlueFile(String glueFileName) throws FileNotFoundException
	{
		m_glueFileStream = new PrintStream(glueFileName);
	}
	/**
	 * Adds the call to the customization function in the glue file
	 * @param functionName The Name of the function
	 * @param args Arguments to pass to the function
	 */
	public void addCustomizationFunctionCall(String functionName, String... args)
	{
		// For example, a call with "f", "x" and "y" writes f, 2, x and y, each followed by a NUL
		// character.
		m_glueFileStream.printf("%s\0%d\0", functionName, args.length );
		for(String arg : args)
		{
			m_glueFileStream.printf("%s\0", arg);
		}
	}
	
	public void close() throws IOException
	{
		m_glueFileStream.close();
	}
}
