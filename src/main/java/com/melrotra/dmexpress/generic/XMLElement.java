/*
 * Builds an in-memory tree of XML nodes, where each node keeps its parent, qualified name, copied
 * attributes, text value and ordered children. The search methods walk that tree in two ways:
 * getChildElement looks only at direct children, while getElement and getElements go depth-first
 * through the node itself and its whole subtree. print writes an indented tag dump to standard
 * error and can skip named children together with their subtrees.
 */
package com.melrotra.dmexpress.generic;

import java.util.ArrayList;
import java.util.Objects;

import org.xml.sax.Attributes;

/**
 * Holds a parsed XML element together with its attributes, its value and its child elements.
 */
public class XMLElement {

  public XMLElement getParent() {
    return parent;
  }

  public void addElement(XMLElement elem) {
    elementList.add(elem);
  }

  public void setValue(String val) {
    value = val;
  }

  public void setParent(XMLElement parent) {
    this.parent = parent;
  }

  public String getValue() {
    return value;
  }

  public String getQName() {
    return qName;
  }

  public int numChildElements() {
    return elementList.size();
  }

  public XMLElement getChildElement(int i) {
    return elementList.get(i);
  }
  
  /**
   * Returns 0 in three cases: the first child with this name is missing, it has no value, or its
   * text does not parse as a long (for example "12a" or " 12" with a space). Only the first
   * matching direct child is read.
   */
  public long getValueOfChildElementAsLong(String qName) {
	  long value = 0;
	  XMLElement childElement = getChildElement(qName);
	  if(childElement != null) {
		  String valueAsString = childElement.getValue();
		  if(valueAsString != null) {
		    try {
		    	value = Long.parseLong(valueAsString);
		    }
		    catch (Exception exc) {};
		  }
	  }
	  return value; 
  }
  
  
  /**
   * For two attributes this yields " a=1 b=2 ": each pair gets a leading space and one trailing
   * space is added at the end. With no attributes it yields "", so the tag prints as "<name>".
   * Values are written without quotes or escaping.
   */
  private String printAttributes() {
	  String result = "";
	  
	  if(attributeArray.length > 0) {
		  for(int i = 0; i < attributeArray.length; i++) {
			  
			  result = result + " " + attributeArray[i].qName + "=" + attributeArray[i].value;
		  }
		  result = result + " ";
	  }
	  return result;
  }
  
  

  /**
   * Checks this node, then each child's subtree in insertion order, and returns the first node
   * whose name and value both match exactly. A node whose value is null never matches. The asserts
   * are only checked when assertions are enabled.
   */
  public XMLElement getElement(String qName, String value) {
    assert (qName != null);
    assert (value != null);

    XMLElement elem = null;
    if (qName.compareTo(this.qName) == 0 && this.value != null && value.compareTo(this.value) == 0) {
      elem = this;
    } else {
      // The loop stops at the first non-null result, so a match in an earlier child wins over
      // later ones.
      for (int i = 0; (elem == null) && i < elementList.size(); i++) {
        elem = elementList.get(i).getElement(qName, value);
      }
    }
    return elem;
  }

  /**
   * Searches direct children only, never grandchildren, and returns the first in insertion order.
   * Objects.equals lets a null name match a child whose name is null.
   */
  public XMLElement getChildElement(String qName) {
    XMLElement elem = null;
    for (int i = 0; (elem == null) && i < elementList.size(); i++) {
      if (Objects.equals(elementList.get(i).qName, qName)) {
        elem = elementList.get(i);
      }
    }
    return elem;
  }

  /**
   * Collects in pre-order: this node first, then each child's subtree in turn. Returns an empty
   * list, never null, when nothing matches.
   */
  public ArrayList<XMLElement> getElements(String qName) {
    ArrayList<XMLElement> elemList = new ArrayList<XMLElement>();
    if (Objects.equals(qName, this.qName)) {
      elemList.add(this);
    }
    for (int i = 0; i < elementList.size(); i++) {
      ArrayList<XMLElement> nextElemList = elementList.get(i).getElements(qName);
      elemList.addAll(nextElemList);
    }

    return elemList;
  }

  /**
   * A leaf prints on one line with its value, and a null value prints as "null". A node with
   * children prints its open tag, then each child indented by BASE_INDENT more, then its close
   * tag. The ignore list is checked only for children, so the node print starts from is always
   * printed.
   */
  public void print(String indent, String[] ignore) {
    if (elementList.size() == 0) {
      System.err.print(indent);
      System.err.print("<" + qName + printAttributes() + ">");

      System.err.print(value);
      System.err.print("</" + qName + ">");
      System.err.println("");
    } else {
      System.err.print(indent);
      System.err.print("<" + qName + printAttributes() + ">");

      System.err.println("");

      for (int i = 0; i < elementList.size(); i++) {
        XMLElement elem = elementList.get(i);
        if (!isNameInIgnore(elem.getQName(), ignore)) {
          elem.print(indent + BASE_INDENT, ignore);
        }
      }

      System.err.print(indent);
      System.err.print("</" + qName + ">");
      System.err.println("");
    }
  }

  public void print() {
    print("", null);
  }

  public void print(String[] ignore) {
    print("", ignore);
  }

  /**
   * A null list means nothing is ignored; otherwise this is an exact, case-sensitive scan that
   * stops at the first hit.
   */
  public boolean isNameInIgnore(String name, String[] ignore) {
    boolean found = false;
    if (ignore != null) {
      for (int i = 0; (found == false) && (i < ignore.length); i++) {
        if (name.compareTo(ignore[i]) == 0) {
          found = true;
        }
      }
    }
    return found;
  }

  /**
   * Attributes are copied into DMXXMLAttribute objects here, because a SAX parser may reuse its
   * Attributes object after startElement returns. A null attrs gives an empty array, which
   * printAttributes relies on. The value stays null until setValue is called.
   */
  public XMLElement(XMLElement parent, String uri, String localName, String qName, Attributes attrs) {
    this.parent = parent;
    this.uri = uri;
    this.localName = localName;
    this.qName = qName;
    if(attrs == null) {
    	this.attributeArray = new DMXXMLAttribute[0];
    }
    else {
      attributeArray = new DMXXMLAttribute[attrs.getLength()];
      for(int i = 0; i < attributeArray.length; i++) {
    	  DMXXMLAttribute attr = new DMXXMLAttribute(attrs.getQName(i), attrs.getLocalName(i), attrs.getType(i), attrs.getValue(i), attrs.getURI(i));
    	  attributeArray[i] = attr;
      
      }
    }

    this.elementList = new ArrayList<XMLElement>();
  }

  private XMLElement parent;
  private String uri;
  private String localName;
  private String qName;
  private String value;
  private ArrayList<XMLElement> elementList;
  private DMXXMLAttribute[] attributeArray;

  /**
   * Extra indentation added for each nesting level when print recurses.
   */
  private String BASE_INDENT = "  ";
}
