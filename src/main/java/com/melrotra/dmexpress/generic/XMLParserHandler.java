/*
 * Turns an XML string into an XMLElement tree through SAX callbacks. parseInfo creates a nameless
 * wrapper root and makes it currentElement. startElement then attaches a new child to
 * currentElement and descends into it, endElement climbs back to the parent, and characters stores
 * the buffered text as the current element's value. currentElement and textBuffer are per-instance
 * state, so one handler should drive only one parse at a time.
 */
package com.melrotra.dmexpress.generic;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParserHandler extends DefaultHandler {

  @Override
  public void startDocument() {
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
	for(int i = 0; i < attributes.getLength(); i++) {
		String attrTmpQName = attributes.getQName(i);
		String attrTmpLocalName = attributes.getLocalName(i);
		String attrTmpType = attributes.getType(i);
		String attrTmpValue = attributes.getValue(i);
		String attrTmpURI = attributes.getURI(i);
	}
	
    // Text is gathered per element, because characters may be called several times for one run of
    // text and the buffer joins those pieces.
    textBuffer.setLength(0);
    XMLElement newElem = new XMLElement(currentElement, uri, localName, qName, attributes);
    currentElement.addElement(newElem);
    currentElement = newElem;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    System.err.println("startPrefixMapping : prefix = " + prefix + " uri = " + uri);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    textBuffer.setLength(0);
    // Clearing the buffer means text after a child's end tag replaces the parent's value. For
    // "<a>x<b>y</b>z</a>", a ends with value "z" and b with "y". Whitespace between child tags
    // likewise becomes the parent's value.
    currentElement = currentElement.getParent();
  }

  @Override
  public void endPrefixMapping(String prefix) {
    System.err.println("endPrefixMapping : prefix = " + prefix);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    String value = new String(ch, start, length); //WE ALLOCATE + DE-ALLOCATE a String object every time we parse this. Not nice but can't do much.
    textBuffer.append(value);
    // Each call stores the whole buffer so far, so the value grows as more text pieces arrive.
    currentElement.setValue(textBuffer.toString());
  }

  @Override
  public void endDocument() {
    currentElement = null;
  }

  @Override
  public void notationDecl(String name, String publicId, String systemId) {
    System.err.println(
        "notationDecl: name = " + name + " publicId = " + publicId + " systemId = " + systemId);
  }

  @Override
  public void processingInstruction(String target, String data) {
    System.err.println("procesingInstruction: target = " + target + " data = " + data);
  }

  @Override
  public void skippedEntity(String name) {
    System.err.println("skippedEntity : name = " + name);
  }

  @Override
  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
    System.err.println("unparsedEntityDecl: name = " + name + " publicId = " + publicId + " systemId = "
        + systemId + " notationName = " + notationName);
  }

  /**
   * Returns the single top-level element in place of the wrapper, which is the normal case for
   * well-formed XML. On any exception it prints the trace and returns null if the failure came
   * before the wrapper was built, or the partly filled wrapper if parsing itself failed.
   */
  public XMLElement parseInfo(String info) {
    XMLElement docElement = null;

    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // do not resolve external entities or external DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // This last feature is specific to the Apache parser. If the factory does not recognise it,
      // setFeature throws, the catch block runs and the method returns null.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser saxParser = factory.newSAXParser();

      docElement = new XMLElement(null, null, null, null, null);
      currentElement = docElement;

      // The string is turned into UTF-8 bytes and handed to the parser as a stream.
      InputStream inStream = IOUtils.toInputStream(info, StandardCharsets.UTF_8);
      saxParser.parse(inStream, this);

      currentElement = null;

      if (docElement.numChildElements() == 1) {
        docElement.setParent(null);
        docElement = docElement.getChildElement(0);
      }

    }

    catch (Exception saxExc) {
      System.err.println("Exception in parseInfo ");
      saxExc.printStackTrace();
    }

    return docElement;
  }

  private XMLElement currentElement;
  /**
   * Reused across elements; it is cleared at every start and end tag.
   */
  private final StringBuilder textBuffer = new StringBuilder();
}
