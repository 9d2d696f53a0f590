/*
 * Command-line tool whose first argument selects a mode and whose second is a URL. -getAll copies
 * the response body to standard output. -getRedirectedURL follows redirects, replaces any trailing
 * start query with "/stderr/?start=" plus the third argument, and prints the result. Any other
 * mode streams the page line by line, unescaping HTML entities from a <pre> line until a </pre> or
 * </td> line.
 */
package com.melrotra.dmexpress.generic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class URLReader {
	public static void main(String[] args) throws Exception {
		// Read before the mode is checked, so fewer than two arguments throws
		// ArrayIndexOutOfBoundsException.
		String urlString = args[1];
		if("-getAll".compareTo(args[0]) == 0) {
			URL page = new URL(urlString);
			IOUtils.copy(page.openStream(), System.out);
		} else if("-getRedirectedURL".compareTo(args[0]) == 0) {
			String finalRedirectedURL = getFinalRedirectedURL(urlString);
			// strip any existing start query so the stderr request can be appended
			int index = finalRedirectedURL.indexOf("/stderr/?start=");
			if (index == -1 )
			{
				index = finalRedirectedURL.indexOf("/stderr?start=");
				if(index == -1 ) {
					index = finalRedirectedURL.indexOf("/?start=");
					if(index == -1 ) {
					  index = finalRedirectedURL.indexOf("?start=");
					  if (index == -1)
					  {
						  index = finalRedirectedURL.length();
					  }
					}
				}
			}

			finalRedirectedURL = finalRedirectedURL.substring(0, index) + "/stderr/?start=" + args[2];
			System.out.println(finalRedirectedURL);
		} else {
			assert("-unescapeHtml".compareTo(args[0]) == 0);
			URL page = new URL(urlString);
			BufferedReader in = new BufferedReader(new InputStreamReader(page.openStream()));
			String inputLine;
			boolean startDecoding = false;
			boolean stopDecoding = false;
			while( ( inputLine = in.readLine() ) != null ) {
			  // The <pre> line itself is decoded while the closing line is printed unchanged; a
			  // line holding both tags turns decoding on, because this branch is checked first.
			  if ( inputLine.indexOf("<pre>") != -1  ) {
				  startDecoding = true;
			  } else if ( inputLine.indexOf("</pre>") != -1
					  || inputLine.indexOf("</td>") != -1 ) {
				  startDecoding = false;
			  }
			  if ( startDecoding ) {
				  String decodedLine = StringEscapeUtils.unescapeHtml(inputLine);
				  System.out.println(decodedLine);
			  } else {
				  System.out.println(inputLine);
			  }
			}
			in.close( );
		}
	}
	/**
	 * Follows 3xx responses one hop per recursive call. A Location starting with "/" is rebuilt
	 * from the protocol, host and port. On any exception it prints the message and returns the URL
	 * reached so far.
	 */
	private static String getFinalRedirectedURL(String urlString) {
		String finalURL = urlString;
		try {
			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Turned off so each 3xx response reaches this method and is followed one hop at a
			// time.
			con.setInstanceFollowRedirects(false);
			con.connect();
			int resCode = con.getResponseCode();
			if( resCode >= 300 && resCode < 400 ) {
				String location = con.getHeaderField("Location");
				if(location.startsWith("/")) {
					location = url.getProtocol() + "://" + url.getAuthority() + location;
				}
				finalURL = getFinalRedirectedURL(location);
			}
		} catch (Exception e) {
			System.out.println (e.getMessage());
		}
		return finalURL;
	}
}
