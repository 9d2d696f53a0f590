/*
 * Reads an XML job log through DOM and condenses its error messages into one string.
 * getErrorMessagesFromDMXLog parses the file with external entities and external DTD loading
 * turned off, then walks the children of every JobLogEntry element. A Message directly under the
 * entry always contributes its text; Messages inside a DMExpressTask contribute only when that
 * task's CompletionStatus has a nonzero StatusCode; a Trailer whose CompletionStatus is nonzero
 * contributes that status's Text. Messages with four mnemonics are dropped everywhere, and all
 * kept texts are joined with single spaces, or null when none remain. Parse and read failures are
 * retried, and after the last attempt debug mode returns the raw file content while other modes
 * rethrow.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a DMExpress XML job log and collects its error messages.
 */
public class DMXXMLLogParser {
	private final static Logger logger = LogManager.getLogger(DMXXMLLogParser.class);
	
	/**
	 * All tag names are compared case-insensitively, so "message" and "MESSAGE" both match.
	 */
	private static final String DMX_MESSAGE_TAG = "Message";
	private static final String DMX_MESSAGE_ISSUER_TAG = "Issuer";
	private static final String DMX_MESSAGE_MNEMONIC_TAG = "Mnemonic";
	private static final String DMX_MESSAGE_TEXT_TAG = "Text";
	private static final String DMX_MESSAGE_ASSOCIATED_MESSAGES_TAG = "AssociatedMessages";
	private static final String DMX_COMPLETION_STATUS_TAG = "CompletionStatus";
	private static final String DMX_STATUS_CODE_TAG = "StatusCode";
	private static final String DMX_DMEXPRESS_TASK_TAG = "DMExpressTask";
	private static final String DMX_JOB_TRAILER = "Trailer";
	
	private enum DMXMsgElements {
		MESSAGE_ISSUER, MESSAGE_MNEMONIC,  MESSAGE_TEXT, MESSAGE_ASSOCIATEDMESSAGES
	}
	
	static boolean getTextValue(Node child, StringBuilder textValue) {
		/* Appends the value of the given node to textValue if it is a non-blank text node */
		
		boolean isValueFound = false;	
		
		// Only the given node is checked, never its siblings; a whitespace-only value is rejected
		// but a non-blank one is appended untrimmed.
		if ((child != null) && (child.getNodeType() == Node.TEXT_NODE)) {
			String textValString = child.getNodeValue();
			if ((textValString != null) && (!textValString.trim().equals(""))) {
				textValue.append(textValString);
				isValueFound = true;
			}
		}
		return isValueFound;
	}
	
	static String getFirstNodeContent(String nodeName, Node parentNode) {
		// Returns the text of the first child named nodeName that has text content.
		String nodeText = null;
		if (parentNode !=null && nodeName != null) {
		
			Node node = parentNode.getFirstChild();
	
			// The search stops at the first matching element whose first child is text; a match
			// without a text first child is passed over and the search goes on.
			while (nodeText == null && node != null) {
				if (nodeName.equalsIgnoreCase(node.getNodeName())){
					Node textNode = node.getFirstChild();
					if ((textNode != null) && (textNode.getNodeType() == Node.TEXT_NODE)) {
						nodeText = textNode.getNodeValue();
					}
				}
				node = node.getNextSibling();
			}
		}
		return nodeText;
	}
	
	/**
	 * Walks the message's children in order and returns true once Text or AssociatedMessages
	 * supplied a value.
	 */
	private static boolean getMessageFromMessageNode(Node node, Map<DMXMsgElements, String> dmxMessage) {
		Node child;
		boolean isMessageTextFound = false;
		StringBuilder textValue = new StringBuilder();
		Node msgNode = node.getFirstChild();
		
		while (msgNode != null) {
			child = msgNode;
			msgNode = child.getNextSibling();
			// Whitespace text, comments and the Issuer element are skipped without ending the
			// scan.
			if ((child.getNodeType() != Node.ELEMENT_NODE) || (child.getNodeName().compareToIgnoreCase(DMX_MESSAGE_ISSUER_TAG) == 0)) {
				continue;
			} else if (child.getNodeName().compareToIgnoreCase(DMX_MESSAGE_MNEMONIC_TAG) == 0) {
				textValue.setLength(0);
				if (getTextValue(child.getFirstChild(), textValue )) {
					String msgMnemonic = textValue.toString();
					// Clearing the map and returning false drops the whole message even when a
					// Text value was stored before the Mnemonic was reached.
					if ( ( msgMnemonic.compareToIgnoreCase("TASKID2") == 0 ) ||
					     ( msgMnemonic.compareToIgnoreCase("KILLED") == 0 ) ||
					     ( msgMnemonic.compareToIgnoreCase("VALOP") == 0 ) ||
					     ( msgMnemonic.compareToIgnoreCase("TBLCOUNT") == 0 )
						) {
						// These messages are skipped as they are not connector messages.
						dmxMessage.clear();
						isMessageTextFound = false;
						return isMessageTextFound;
					}
				}
				continue;
			} else if (child.getNodeName().compareToIgnoreCase(DMX_MESSAGE_TEXT_TAG) == 0) {
				textValue.setLength(0);
				if (getTextValue(child.getFirstChild(), textValue )) {
					dmxMessage.put(DMXMsgElements.MESSAGE_TEXT, textValue.toString());
					isMessageTextFound = true;
				}
			} else if (child.getNodeName().compareToIgnoreCase(DMX_MESSAGE_ASSOCIATED_MESSAGES_TAG) == 0) {
				textValue.setLength(0);
				if (getTextValue(child.getFirstChild(), textValue )) {
					dmxMessage.put(DMXMsgElements.MESSAGE_ASSOCIATEDMESSAGES, textValue.toString());
					isMessageTextFound = true;
					break;
				}
			} else {
				// Any other element ends the scan, so a Mnemonic or Text placed after it is never
				// read.
				break;
			}
		
		}
	
		return isMessageTextFound;
	}
	
	/**
	 * Returns the last StatusCode that has text, or 0 when there is none; non-numeric text makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static int getCompletionStatus(Node node) {
		Node child;
		Node completionStatusNode = node.getFirstChild();
		int completionStatus = 0;
		
		while (completionStatusNode != null) {
			child = completionStatusNode;
			completionStatusNode = child.getNextSibling();
			
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (child.getNodeName().compareToIgnoreCase(DMX_STATUS_CODE_TAG) == 0) {
					StringBuilder textValue = new StringBuilder();
					if (getTextValue(child.getFirstChild(), textValue)) {
						completionStatus = Integer.parseInt(textValue.toString());
					}
				}
			}
		}
		
		return completionStatus;
	}
	
	/**
	 * Messages are collected first and the decision is made only after the whole task is read,
	 * because CompletionStatus can follow them; e.g. Message A, Message B, status 2 adds both,
	 * while status 0 adds neither.
	 */
	private static void getDMXTaskErrorMessage(Node node, List<String> dmxMessageList) {
		Node child;
		List<Map<DMXMsgElements, String>> dmxTaskMessageList = new ArrayList<Map<DMXMsgElements, String>>();
		boolean isErrorMessage = false;
		Map<DMXMsgElements, String> dmxMessage;
		Node dmxTaskNode = node.getFirstChild();
		
		while ( dmxTaskNode != null ) {
			child = dmxTaskNode;
			dmxTaskNode = child.getNextSibling();

			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (child.getNodeName().compareToIgnoreCase(DMX_MESSAGE_TAG) == 0) {
				dmxMessage = new HashMap <DMXMsgElements, String>();
				if (getMessageFromMessageNode(child, dmxMessage)) {
					dmxTaskMessageList.add(dmxMessage);
				}
			} else if (child.getNodeName().compareToIgnoreCase(DMX_COMPLETION_STATUS_TAG) == 0) {
				int completionStatus = getCompletionStatus(child);
				if (completionStatus != 0) {
					isErrorMessage = true;
				}
			} else {
				continue;
			}
		}
	
		if (isErrorMessage)  {	
			for (int index = 0; index < dmxTaskMessageList.size(); index++ ) {
				dmxMessage = dmxTaskMessageList.get(index);
				String msgText = dmxMessage.get(DMXMsgElements.MESSAGE_TEXT);
				// Text and associated text are joined with no separator, e.g. "Load failed" and
				// "row 5" give "Load failedrow 5".
				if ( dmxMessage.get(DMXMsgElements.MESSAGE_ASSOCIATEDMESSAGES) != null) { 
					msgText += dmxMessage.get(DMXMsgElements.MESSAGE_ASSOCIATEDMESSAGES);
				}
				dmxMessageList.add(msgText);
			}
		}
		
		return;
	}
	
	/**
	 * Direct Message children are added with no status check, while task and trailer children are
	 * handed to the helpers that check one.
	 */
	static void getMessageFromJobLogEntryNode(Node node, List<String> dmxMessageList) {
		Node child;
		Map<DMXMsgElements, String> dmxMessage;
		Node jobLogEntryNode = node.getFirstChild();
		
		while ( jobLogEntryNode != null ) {
			child = jobLogEntryNode;
			jobLogEntryNode = child.getNextSibling();

			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (child.getNodeName().compareToIgnoreCase(DMX_MESSAGE_TAG) == 0) {
				dmxMessage = new HashMap <DMXMsgElements, String>();
				if (getMessageFromMessageNode(child, dmxMessage)) {
					String msgText = dmxMessage.get(DMXMsgElements.MESSAGE_TEXT);
					
					if ( dmxMessage.get(DMXMsgElements.MESSAGE_ASSOCIATEDMESSAGES) != null ) {	
						msgText += dmxMessage.get(DMXMsgElements.MESSAGE_ASSOCIATEDMESSAGES);
					}
					dmxMessageList.add(msgText);
				}
			} else if (child.getNodeName().compareToIgnoreCase(DMX_DMEXPRESS_TASK_TAG) == 0) {
				getDMXTaskErrorMessage (child, dmxMessageList);
			} else if (child.getNodeName().compareToIgnoreCase(DMX_JOB_TRAILER) == 0) {
				getDMXJobErrorMessage (child, dmxMessageList);
			} else {
				continue;
			}
		}
		
	}

	private static void getDMXJobErrorMessage(Node node, List<String> dmxMessageList) {
		
		Node dmxTrailerNode = node.getFirstChild();
		
		while ( dmxTrailerNode != null ) {
			Node child = dmxTrailerNode;
			dmxTrailerNode = child.getNextSibling();
			// Non-element children are not filtered, but their node names such as "#text" never
			// equal CompletionStatus.
			if (child.getNodeName().compareToIgnoreCase(DMX_COMPLETION_STATUS_TAG) == 0) {
				int completionStatus = getCompletionStatus(child);
				
				if (completionStatus != 0) {
					// The Text is looked up among the CompletionStatus element's own children, not
					// among the trailer's.
					String msgText = getFirstNodeContent(DMX_MESSAGE_TEXT_TAG, child);
					dmxMessageList.add(msgText);
				}
			}
		}
	
	}
	
	public static String getErrorMessagesFromDMXLog(String fileName, boolean isDebugMode) throws Exception {
    	String msgText = null;
		int retries = 3;
		boolean isLogProcessed = false;
		
		// The post-decrement allows exactly three attempts: retries becomes 2, 1, then 0, and the
		// catch treats the attempt that leaves 0 as the last.
		while ( (!isLogProcessed) && (retries-- > 0) ) {
			// A new factory is built on each attempt, and the setFeature calls run outside the
			// try, so their exceptions are not retried.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			/* Do not resolve external entities or DTDs */
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
	
			try {
				Document logDocument = documentBuilder.parse(new File(fileName));
				// Normalizing merges adjacent text nodes so that getTextValue sees a whole value
				// in a single first child.
				logDocument.getDocumentElement().normalize();
	
				/* Retrieve JobLogEntry nodes */
	            
				NodeList nList = logDocument.getElementsByTagName("JobLogEntry");
				List<String> dmxMessageList = new ArrayList<String>();
	
				for (int i = 0; i < nList.getLength(); i++) {
					Node node = nList.item(i);
					getMessageFromJobLogEntryNode(node, dmxMessageList);
				}
				Iterator<String> dmxMsgTextItr = dmxMessageList.iterator();
				// Joins with single spaces, e.g. ["A", "B"] gives "A B"; an empty list leaves
				// msgText null.
				while (dmxMsgTextItr.hasNext()) {
					if (msgText == null) {
						msgText = dmxMsgTextItr.next();
					} else {
						msgText += " " + dmxMsgTextItr.next();
					}
				}
				isLogProcessed = true;
	
			} catch (IOException | SAXException e) {
				// On the last attempt debug mode returns the raw file lines joined without line
				// breaks, while a missing file or non-debug mode rethrows the original exception.
				if (retries <= 0) {
					if (isDebugMode) {
						/* Debugging mode retrieve the error log content as it is */
						File debugFile = new File(fileName);
						if (debugFile.exists()) {
							BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
							boolean moreLines = true;
							StringBuilder msg = new StringBuilder();
							while (moreLines) {
								String line = br.readLine();
								if (line != null) {
									msg.append(line);
								} else {
									moreLines = false;
								}
							}
							msgText = msg.toString();
							br.close();
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				} else {
					logger.warn(e.getMessage());
					logger.warn("Retrying reading log file " + fileName + " after reading error:");
					// The two waits of 500 ms come between the three attempts; an
					// InterruptedException passes out through the throws clause.
					Thread.sleep(500);
					isLogProcessed = false;
				}

			}
		}
		
		return msgText;
	}
}
