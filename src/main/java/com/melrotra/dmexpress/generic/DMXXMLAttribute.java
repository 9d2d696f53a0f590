/*
 * A plain holder for one XML attribute: its qualified and local names, type, value and namespace
 * URI.
 */
package com.melrotra.dmexpress.generic;

public class DMXXMLAttribute {
	public String qName;
	public String localName;
	public String attType;
	public String value;
	public String uri;
	
	public DMXXMLAttribute(String qName, String localName, String attType, String value, String uri){
		this.qName = qName;
		this.localName = localName;
		this.attType = attType;
		this.value = value;
		this.uri = uri;
	}

}
