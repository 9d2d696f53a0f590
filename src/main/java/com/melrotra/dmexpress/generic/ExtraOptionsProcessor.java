/*
 * addOptions is an empty hook. A subclass can override it to add command-line options before
 * parsing.
 */
package com.melrotra.dmexpress.generic;

import org.apache.commons.cli.Options;

/**
 * Class which adds options before parsing the command line.
 *
 */
public class ExtraOptionsProcessor {
	public void addOptions(Options options)
	{
		// allows users to override default options	
	}
}
