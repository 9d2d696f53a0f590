/*
 * SWIG proxy for a native connector message with a severity, a text and an SQD message code. It
 * uses the same pointer and ownership scheme as the list proxies. getConnectorMessage turns the
 * native message into the connector API's ConnectorMessage.
 */
package com.melrotra.db2z.jni;

import com.melrotra.dmx.connector.ConnectorMessage;

public class DB2ConnectorMessage {
	  private transient long swigCPtr;

	  protected transient boolean swigCMemOwn;

	  /**
	   * DB2ConnectorMessageList.get builds instances with cMemoryOwn false, so deleting those
	   * views leaves the list element in place.
	   */
	  protected DB2ConnectorMessage(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(DB2ConnectorMessage obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  protected void finalize() {
	    delete();
	  }

	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        DB2ZConnectorModuleJNI.delete_DB2ConnectorMessage(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public DB2ConnectorMessage() {
	    this(DB2ZConnectorModuleJNI.new_DB2ConnectorMessage__SWIG_0(), true);
	  }

	  /**
	   * The severity enum crosses to native code as its swigValue integer.
	   */
	  public DB2ConnectorMessage(DB2ConnectorMessageSeverity severity, String message) {
	    this(DB2ZConnectorModuleJNI.new_DB2ConnectorMessage__SWIG_1(severity.swigValue(), message), true);
	  }

	  public DB2ConnectorMessage(DB2ConnectorMessageSeverity severity, String message, SQDMessageCode sqdMessageCode) {
	    this(DB2ZConnectorModuleJNI.new_DB2ConnectorMessage__SWIG_2(severity.swigValue(), message, sqdMessageCode.swigValue()), true);
	  }

	  public String getMessage() {
	    return DB2ZConnectorModuleJNI.DB2ConnectorMessage_getMessage(swigCPtr, this);
	  }

	  public DB2ConnectorMessageSeverity getMessageSeverity() {
	    // swigToEnum throws IllegalArgumentException if the native side returns a value that no
	    // constant has.
	    return DB2ConnectorMessageSeverity.swigToEnum(DB2ZConnectorModuleJNI.DB2ConnectorMessage_getMessageSeverity(swigCPtr, this));
	  }

	  public void setMessageSeverity(DB2ConnectorMessageSeverity severity, String message) {
	    DB2ZConnectorModuleJNI.DB2ConnectorMessage_setMessageSeverity(swigCPtr, this, severity.swigValue(), message);
	  }

	  public SQDMessageCode getSqdMessageCode() {
	    return SQDMessageCode.swigToEnum(DB2ZConnectorModuleJNI.DB2ConnectorMessage_getSqdMessageCode(swigCPtr, this));
	  }

	  public void setSqdMessageCode(SQDMessageCode sqdMessageCode) {
	    DB2ZConnectorModuleJNI.DB2ConnectorMessage_setSqdMessageCode(swigCPtr, this, sqdMessageCode.swigValue());
	  }
	  
	  public ConnectorMessage getConnectorMessage() {
		  // only the severity and the text are carried over; the SQD message code is not
		  DB2ConnectorMessageSeverity nativeMsgMessageSeverity = getMessageSeverity();
		  
		  // Only ERROR and WARNING are tested, so any other severity maps to INFORMATIONAL,
		  // including DB2CONNECTORMESSAGESEVERITY_INFORMATIONAL itself.
		  ConnectorMessage.MessageSeverity messageServerity = ConnectorMessage.MessageSeverity.INFORMATIONAL;
		  if(nativeMsgMessageSeverity == DB2ConnectorMessageSeverity.DB2CONNECTORMESSAGESEVERITY_ERROR) {
			  messageServerity = ConnectorMessage.MessageSeverity.ERROR;
		  } else if(nativeMsgMessageSeverity == DB2ConnectorMessageSeverity.DB2CONNECTORMESSAGESEVERITY_WARNING) {
			  messageServerity = ConnectorMessage.MessageSeverity.WARNING;
		  }

		  ConnectorMessage msg = new ConnectorMessage(messageServerity, getMessage());
		  
		  return msg;
	  }


}
