/*
 * Binds Java to a native library: the library is loaded when the class initializes, and the class
 * then declares static native entry points for the connector's operations. Each native object is
 * reached through a long handle. A new_ method returns one, the methods sharing its prefix take it
 * back as their first argument together with a Java wrapper of the same type, and a delete_ method
 * releases it. Many operations fill a list passed in by handle instead of returning data, return
 * an int, and take a DB2ConnectorMessageList handle that receives messages. Because loading
 * happens in the static initializer, the first use of any member triggers it.
 */
package com.melrotra.db2z.jni;

@SuppressWarnings("javadoc")
public class DB2ZConnectorModuleJNI {
	/**
	 * Set true only after a System.loadLibrary call inside the try block returns; it lets later
	 * calls to loadNativeLibrary skip loading.
	 */
	static boolean m_isLibraryLoaded = false;

	static {
		// Runs once when the class is initialized, so a library is bound before any native method
		// here is invoked. If both load attempts fail, the UnsatisfiedLinkError escapes the
		// initializer, and later uses of the class fail with NoClassDefFoundError.
		loadNativeLibrary();
	}
	/**
	 * Synchronized on the class, so two threads cannot attempt loading at the same time, and the
	 * flag check makes a call after a successful first-choice load do nothing. The architecture
	 * that matches os.arch is tried first, then the other one.
	 */
	protected synchronized static void loadNativeLibrary() {
		if (! m_isLibraryLoaded) {
			// If the OS is x86_32, try to load the 32 bit.  If that fails, load the 64 bit.
			// Otherwise, try to load the 64 bit.  If that fails, load the 32 bit.
			String nextArchitectureToTry = "ChangeDataCaptureForShare_32";
			try {
				// Lower-casing makes the test case-insensitive: "X86_32" becomes "x86_32" and
				// takes the 32-bit branch, while "amd64" or "x86_64" go to the 64-bit branch. A
				// bare "x86" contains no "32", so it also tries 64-bit first and falls back to
				// 32-bit.
				String arch = System.getProperty("os.arch").toString().toLowerCase();
				if (arch.contains("x86") && arch.contains("32")) {
					nextArchitectureToTry = "ChangeDataCaptureForShare_64";
					// System.loadLibrary maps the base name to the platform file name, for example
					// libChangeDataCaptureForShare_32.so on Linux or
					// ChangeDataCaptureForShare_32.dll on Windows, and searches java.library.path.
					System.loadLibrary("ChangeDataCaptureForShare_32");
					m_isLibraryLoaded = true;
				} else {
					nextArchitectureToTry = "ChangeDataCaptureForShare_32";
					System.loadLibrary("ChangeDataCaptureForShare_64");
					m_isLibraryLoaded = true;
				}
			} catch (UnsatisfiedLinkError ex) {
				// Only UnsatisfiedLinkError is caught here; any other throwable from the first
				// attempt leaves the method without the fallback being tried.
				m_isLibraryLoaded = false;
			}
			// Fallback attempt with the other architecture; its UnsatisfiedLinkError is not
			// caught, so a second failure propagates to the caller or the static initializer.
			if (! m_isLibraryLoaded)
				System.loadLibrary(nextArchitectureToTry);
		}
	}

  /**
   * Each getter returns one int constant defined by the loaded library, so the values come from
   * whichever library build was bound and cannot be read from Java source.
   */
  public final static native int DMX_CONNECTOR_CAPABILITY_CAN_DO_IO_get();
  public final static native int DMX_CONNECTOR_CAPABILITY_CAN_LIST_OBJECTS_get();
  public final static native int DMX_CONNECTOR_CAPABILITY_CAN_PARSE_CUSTOM_QUERY_get();
  public final static native int DMX_CONNECTOR_CAPABILITY_CAN_CREATE_OBJECTS_get();
  public final static native int DMX_CONNECTOR_CAPABILITY_CAN_DO_ASYNCHRONOUS_WRITE_get();
  /**
   * Message-code constants, fetched by name from the library in the same way as the capability
   * values above.
   */
  public final static native int SQDMESSAGECODE_UNKNNOWN_get();
  public final static native int SQDMESSAGECODE_SQDLIB_MEMORY_ERROR_get();
  public final static native int SQDMESSAGECODE_SQDLIB_INVALID_URL_ERROR_get();
  public final static native int SQDMESSAGECODE_SQDLIB_TARGET_ERROR_get();
  public final static native int SQDMESSAGECODE_SQDLIB_CANNOT_CONNECT_get();
  public final static native int SQDMESSAGECODE_SQDLIB_NOT_AUTHORIZED_get();
  public final static native int SQDMESSAGECODE_SQDLIB_TRANSFER_ERROR_get();
  public final static native int SQDMESSAGECODE_SQDLIB_TIMED_OUT_get();
  public final static native int SQDMESSAGECODE_SQDLIB_CLOSED_get();
  public final static native int SQDMESSAGECODE_SQDLIB_NET_ERROR_get();
  public final static native int SQDMESSAGECODE_SQDLIB_NACL_SETUP_ERROR_get();
  /**
   * Three constructors, told apart by the suffix because the native overloads differ only in their
   * arguments: none, an int and a String, or an int, a String and another int. Each returns a
   * fresh handle for the DB2ConnectorMessage methods that follow.
   */
  public final static native long new_DB2ConnectorMessage__SWIG_0();
  public final static native long new_DB2ConnectorMessage__SWIG_1(int jarg1, String jarg2);
  public final static native long new_DB2ConnectorMessage__SWIG_2(int jarg1, String jarg2, int jarg3);
  /**
   * Instance calls pass the handle first and a DB2ConnectorMessage wrapper second; the handle is
   * what selects the native object.
   */
  public final static native String DB2ConnectorMessage_getMessage(long jarg1, DB2ConnectorMessage jarg1_);
  public final static native int DB2ConnectorMessage_getMessageSeverity(long jarg1, DB2ConnectorMessage jarg1_);
  /**
   * Unlike the other setters here, which take only the new value, the severity setter takes a
   * String along with the int.
   */
  public final static native void DB2ConnectorMessage_setMessageSeverity(long jarg1, DB2ConnectorMessage jarg1_, int jarg2, String jarg3);
  public final static native int DB2ConnectorMessage_getSqdMessageCode(long jarg1, DB2ConnectorMessage jarg1_);
  public final static native void DB2ConnectorMessage_setSqdMessageCode(long jarg1, DB2ConnectorMessage jarg1_, int jarg2);
  /**
   * Releases the native message behind the handle; the handle is not to be passed to any other
   * method afterwards.
   */
  public final static native void delete_DB2ConnectorMessage(long jarg1);
  public final static native long new_DB2ConnectorProperties();
  /**
   * Two key lookups: the second form carries one more String argument than the first.
   */
  public final static native String DB2ConnectorProperties_getProperty__SWIG_0(long jarg1, DB2ConnectorProperties jarg1_, String jarg2);
  public final static native String DB2ConnectorProperties_getProperty__SWIG_1(long jarg1, DB2ConnectorProperties jarg1_, String jarg2, String jarg3);
  public final static native void DB2ConnectorProperties_setProperty(long jarg1, DB2ConnectorProperties jarg1_, String jarg2, String jarg3);
  /**
   * getAllKeys returns nothing. It writes into a ConnectorStringList passed by handle, so the
   * caller first creates that list with new_ConnectorStringList and then reads it with
   * ConnectorStringList_size and ConnectorStringList_get.
   */
  public final static native void DB2ConnectorProperties_getAllKeys(long jarg1, DB2ConnectorProperties jarg1_, long jarg2, ConnectorStringList jarg2_);
  /**
   * getAllProperties returns a new handle instead of filling a list the caller supplies.
   */
  public final static native long DB2ConnectorProperties_getAllProperties(long jarg1, DB2ConnectorProperties jarg1_);
  public final static native void delete_DB2ConnectorProperties(long jarg1);
  public final static native long new_DMXCDCConnectorWrapper__SWIG_0();
  /**
   * The second constructor takes a DB2ConnectorProperties handle; setProperties accepts one later,
   * for wrappers built with the no-argument form.
   */
  public final static native long new_DMXCDCConnectorWrapper__SWIG_1(long jarg1, DB2ConnectorProperties jarg1_);
  public final static native void delete_DMXCDCConnectorWrapper(long jarg1);
  public final static native void DMXCDCConnectorWrapper_setProperties(long jarg1, DMXCDCConnectorWrapper jarg1_, long jarg2, DB2ConnectorProperties jarg2_);
  public final static native String DMXCDCConnectorWrapper_getAPIVersion(long jarg1, DMXCDCConnectorWrapper jarg1_);
  public final static native String DMXCDCConnectorWrapper_getVersion(long jarg1, DMXCDCConnectorWrapper jarg1_);
  public final static native String DMXCDCConnectorWrapper_getLowestSupportedAPIVersion(long jarg1, DMXCDCConnectorWrapper jarg1_);
  /**
   * The query methods share one shape: the connector handle, input handles, an output
   * ConnectorStringList to fill, and a DB2ConnectorMessageList for messages, with the native int
   * result returned.
   */
  public final static native int DMXCDCConnectorWrapper_getDataSources(long jarg1, DMXCDCConnectorWrapper jarg1_, long jarg2, ConnectorStringList jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  /**
   * getConnection returns a long handle rather than an int status, with the properties and message
   * list as inputs.
   */
  public final static native long DMXCDCConnectorWrapper_getConnection(long jarg1, DMXCDCConnectorWrapper jarg1_, long jarg2, DB2ConnectorProperties jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  public final static native int DMXCDCConnectorWrapper_getAgentList(long jarg1, DMXCDCConnectorWrapper jarg1_, long jarg2, DB2ConnectorProperties jarg2_, long jarg3, ConnectorStringList jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  /**
   * getAgentInfo returns its answer as a String instead of filling a list.
   */
  public final static native String DMXCDCConnectorWrapper_getAgentInfo(long jarg1, DMXCDCConnectorWrapper jarg1_, long jarg2, DB2ConnectorProperties jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  public final static native int DMXCDCConnectorWrapper_getPublisherList(long jarg1, DMXCDCConnectorWrapper jarg1_, long jarg2, DB2ConnectorProperties jarg2_, long jarg3, ConnectorStringList jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  public final static native int DMXCDCConnectorWrapper_getPublisherSourceList(long jarg1, DMXCDCConnectorWrapper jarg1_, long jarg2, DB2ConnectorProperties jarg2_, long jarg3, ConnectorStringList jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  public final static native int DMXCDCConnectorWrapper_getCaptureSourceList(long jarg1, DMXCDCConnectorWrapper jarg1_, long jarg2, DB2ConnectorProperties jarg2_, long jarg3, ConnectorStringList jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  public final static native long new_DMXCDCConnectionWrapper__SWIG_0();
  /**
   * Connection wrappers can also be built directly from a DB2ConnectorProperties handle.
   */
  public final static native long new_DMXCDCConnectionWrapper__SWIG_1(long jarg1, DB2ConnectorProperties jarg1_);
  public final static native void delete_DMXCDCConnectionWrapper(long jarg1);
  /**
   * listObjects has two forms: one takes a DB2ConnectorProperties handle and the other a
   * ConnectorStringList handle, and both take a message list.
   */
  public final static native int DMXCDCConnectionWrapper_listObjects__SWIG_0(long jarg1, DMXCDCConnectionWrapper jarg1_, long jarg2, DB2ConnectorProperties jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  public final static native int DMXCDCConnectionWrapper_listObjects__SWIG_1(long jarg1, DMXCDCConnectionWrapper jarg1_, long jarg2, ConnectorStringList jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  /**
   * createInputChannel returns a long handle; the second form adds a String argument before the
   * message list.
   */
  public final static native long DMXCDCConnectionWrapper_createInputChannel__SWIG_0(long jarg1, DMXCDCConnectionWrapper jarg1_, long jarg2, DB2ConnectorMessageList jarg2_);
  public final static native long DMXCDCConnectionWrapper_createInputChannel__SWIG_1(long jarg1, DMXCDCConnectionWrapper jarg1_, String jarg2, long jarg3, DB2ConnectorMessageList jarg3_);
  /**
   * Returns an int status. It is a separate call from delete_DMXCDCConnectionWrapper, which
   * releases the handle itself.
   */
  public final static native int DMXCDCConnectionWrapper_closeConnection(long jarg1, DMXCDCConnectionWrapper jarg1_, long jarg2, DB2ConnectorMessageList jarg2_);
  /**
   * Returns a String, with a message list for problems found on the way.
   */
  public final static native String DMXCDCConnectionWrapper_getMetadataAsJson(long jarg1, DMXCDCConnectionWrapper jarg1_, long jarg2, DB2ConnectorMessageList jarg2_);
  public final static native long new_DMXCDCFieldPropertiesWrapper__SWIG_0();
  /**
   * The full constructor takes a String, three ints, a boolean, an int, two Strings and a final
   * int, all by position. Java cannot check which int means what, so swapping two int arguments
   * still compiles but passes the wrong values.
   */
  public final static native long new_DMXCDCFieldPropertiesWrapper__SWIG_1(String jarg1, int jarg2, int jarg3, int jarg4, boolean jarg5, int jarg6, String jarg7, String jarg8, int jarg9);
  public final static native String DMXCDCFieldPropertiesWrapper_getName(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setName(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, String jarg2);
  public final static native int DMXCDCFieldPropertiesWrapper_getType(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setType(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, int jarg2);
  public final static native int DMXCDCFieldPropertiesWrapper_getSize(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setSize(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, int jarg2);
  public final static native int DMXCDCFieldPropertiesWrapper_getScale(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setScale(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, int jarg2);
  /**
   * Nullability has both a getter and a setter, while isPrimaryKey at the end of this group has no
   * setter here.
   */
  public final static native boolean DMXCDCFieldPropertiesWrapper_isNullable(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setIsNullable(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, boolean jarg2);
  public final static native int DMXCDCFieldPropertiesWrapper_getEncoding(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setEncoding(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, int jarg2);
  public final static native String DMXCDCFieldPropertiesWrapper_getDateTimeFormat(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setDateTimeFormat(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, String jarg2);
  public final static native String DMXCDCFieldPropertiesWrapper_getNativeTypeName(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setNativeTypeName(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, String jarg2);
  public final static native int DMXCDCFieldPropertiesWrapper_getUsageIndicator(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  public final static native void DMXCDCFieldPropertiesWrapper_setUsageIndicator(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_, int jarg2);
  public final static native boolean DMXCDCFieldPropertiesWrapper_isPrimaryKey(long jarg1, DMXCDCFieldPropertiesWrapper jarg1_);
  /**
   * Releases the native field-properties object behind the handle.
   */
  public final static native void delete_DMXCDCFieldPropertiesWrapper(long jarg1);
  public final static native long new_DMXCDCFieldWrapper();
  public final static native void delete_DMXCDCFieldWrapper(long jarg1);
  /**
   * Raw and formatted data come back as byte arrays, each with its own size getter; getFieldAsText
   * returns a String view instead.
   */
  public final static native byte[] DMXCDCFieldWrapper_getData(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native int DMXCDCFieldWrapper_getDataSize(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native byte[] DMXCDCFieldWrapper_getFormatedData(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native int DMXCDCFieldWrapper_getFormatedDataSize(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native String DMXCDCFieldWrapper_getFieldAsText(long jarg1, DMXCDCFieldWrapper jarg1_);
  /**
   * CCSID is the IBM coded character set identifier, an int that names a character encoding.
   */
  public final static native int DMXCDCFieldWrapper_getCCSID(long jarg1, DMXCDCFieldWrapper jarg1_);
  /**
   * Each type test is a separate boolean native call, so checking several types costs several
   * crossings into native code.
   */
  public final static native boolean DMXCDCFieldWrapper_isNull(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native boolean DMXCDCFieldWrapper_isNumeric(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native boolean DMXCDCFieldWrapper_isInteger(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native boolean DMXCDCFieldWrapper_isFloat(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native boolean DMXCDCFieldWrapper_isPackedDecimal(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native boolean DMXCDCFieldWrapper_isDateTime(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native boolean DMXCDCFieldWrapper_isBinary(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native boolean DMXCDCFieldWrapper_isText(long jarg1, DMXCDCFieldWrapper jarg1_);
  /**
   * Returns the field's data type as a single int code.
   */
  public final static native int DMXCDCFieldWrapper_getDataType(long jarg1, DMXCDCFieldWrapper jarg1_);
  public final static native long new_DMXCDCRecordWrapper();
  public final static native void delete_DMXCDCRecordWrapper(long jarg1);
  public final static native byte[] DMXCDCRecordWrapper_getData(long jarg1, DMXCDCRecordWrapper jarg1_);
  public final static native int DMXCDCRecordWrapper_getDataSize(long jarg1, DMXCDCRecordWrapper jarg1_);
  /**
   * getFieldList fills a DMXCDCFieldList that the caller created and passes by handle, and returns
   * an int.
   */
  public final static native int DMXCDCRecordWrapper_getFieldList(long jarg1, DMXCDCRecordWrapper jarg1_, long jarg2, DMXCDCFieldList jarg2_);
  /**
   * A record reports whether it is a before image or an after image through two separate boolean
   * calls.
   */
  public final static native boolean DMXCDCRecordWrapper_isBeforeRecordImage(long jarg1, DMXCDCRecordWrapper jarg1_);
  public final static native boolean DMXCDCRecordWrapper_isAfterRecordImage(long jarg1, DMXCDCRecordWrapper jarg1_);
  public final static native String DMXCDCRecordWrapper_getRecordActionIndicator(long jarg1, DMXCDCRecordWrapper jarg1_);
  /**
   * A data message has only a no-argument constructor here; the getters below read its state.
   */
  public final static native long new_DMXCDCDataMessage();
  public final static native void delete_DMXCDCDataMessage(long jarg1);
  /**
   * Classification tests on a message: its kind (record, metadata or commit), its origin (DB2ZOS
   * or VSAM) and its record operation (update, insert or delete).
   */
  public final static native boolean DMXCDCDataMessage_isRecordMessage(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native boolean DMXCDCDataMessage_isMetadataMessage(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native boolean DMXCDCDataMessage_isCommitMessage(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native boolean DMXCDCDataMessage_isDB2ZOSMessage(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native boolean DMXCDCDataMessage_isVSAMMessage(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native boolean DMXCDCDataMessage_isUpdateRecordMessage(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native boolean DMXCDCDataMessage_isInsertRecordMessage(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native boolean DMXCDCDataMessage_isDeleteRecordMessage(long jarg1, DMXCDCDataMessage jarg1_);
  /**
   * These getters return Strings, so no numeric conversion happens on the Java side.
   */
  public final static native String DMXCDCDataMessage_getUniqueOfWorkHex(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native String DMXCDCDataMessage_getLogSequenceNumberInHex(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native String DMXCDCDataMessage_getCommitLogSequenceNumberInHex(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native String DMXCDCDataMessage_getTransactionDateTime(long jarg1, DMXCDCDataMessage jarg1_);
  /**
   * Unlike the record-level getter of the same name, which takes no argument, this one takes a
   * boolean.
   */
  public final static native String DMXCDCDataMessage_getRecordActionIndicator(long jarg1, DMXCDCDataMessage jarg1_, boolean jarg2);
  public final static native String DMXCDCDataMessage_getObjectName(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native String DMXCDCDataMessage_getAuthenticaionId(long jarg1, DMXCDCDataMessage jarg1_);
  /**
   * getFirstRecord and getSecondRecord return long handles, which are read through record methods
   * rather than as Java objects.
   */
  public final static native long DMXCDCDataMessage_getFirstRecord(long jarg1, DMXCDCDataMessage jarg1_);
  public final static native long DMXCDCDataMessage_getSecondRecord(long jarg1, DMXCDCDataMessage jarg1_);
  /**
   * No new_ method is declared for DMXCDCIOChannelWrapper, so a handle of this type has to come
   * from some other call; only its delete_ and instance methods appear here.
   */
  public final static native void delete_DMXCDCIOChannelWrapper(long jarg1);
  /**
   * getFields has two forms; the second adds a String argument before the output
   * DMXCDCFieldPropertiesList.
   */
  public final static native int DMXCDCIOChannelWrapper_getFields__SWIG_0(long jarg1, DMXCDCIOChannelWrapper jarg1_, long jarg2, DMXCDCFieldPropertiesList jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  public final static native int DMXCDCIOChannelWrapper_getFields__SWIG_1(long jarg1, DMXCDCIOChannelWrapper jarg1_, String jarg2, long jarg3, DMXCDCFieldPropertiesList jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  /**
   * initializeIO takes a ConnectorStringList and a DB2ConnectorProperties handle as inputs, plus a
   * message list.
   */
  public final static native int DMXCDCIOChannelWrapper_initializeIO(long jarg1, DMXCDCIOChannelWrapper jarg1_, long jarg2, ConnectorStringList jarg2_, long jarg3, DB2ConnectorProperties jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  /**
   * Acknowledgement takes a DMXCDCDataMessage handle together with its wrapper, plus a message
   * list.
   */
  public final static native int DMXCDCIOChannelWrapper_acknoledgeMessage(long jarg1, DMXCDCIOChannelWrapper jarg1_, long jarg2, DMXCDCDataMessage jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  /**
   * Keep-alive and close each take only the channel handle and a message list and return an int.
   */
  public final static native int DMXCDCIOChannelWrapper_sendSoftKeepAliveCDCMessage(long jarg1, DMXCDCIOChannelWrapper jarg1_, long jarg2, DB2ConnectorMessageList jarg2_);
  public final static native int DMXCDCIOChannelWrapper_close(long jarg1, DMXCDCIOChannelWrapper jarg1_, long jarg2, DB2ConnectorMessageList jarg2_);
  /**
   * The input-channel group repeats the IO-channel methods and adds receiveMessages and a second
   * initializeIO form that takes a DMXCDCFieldPropertiesList instead of a ConnectorStringList.
   */
  public final static native long new_DMXCDCInputChannelWrapper__SWIG_0();
  /**
   * An input channel can be constructed from a DMXCDCConnectionWrapper handle and a String.
   */
  public final static native long new_DMXCDCInputChannelWrapper__SWIG_1(long jarg1, DMXCDCConnectionWrapper jarg1_, String jarg2);
  public final static native void delete_DMXCDCInputChannelWrapper(long jarg1);
  public final static native int DMXCDCInputChannelWrapper_getFields__SWIG_0(long jarg1, DMXCDCInputChannelWrapper jarg1_, long jarg2, DMXCDCFieldPropertiesList jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  public final static native int DMXCDCInputChannelWrapper_getFields__SWIG_1(long jarg1, DMXCDCInputChannelWrapper jarg1_, String jarg2, long jarg3, DMXCDCFieldPropertiesList jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  public final static native int DMXCDCInputChannelWrapper_initializeIO__SWIG_0(long jarg1, DMXCDCInputChannelWrapper jarg1_, long jarg2, ConnectorStringList jarg2_, long jarg3, DB2ConnectorProperties jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  public final static native int DMXCDCInputChannelWrapper_initializeIO__SWIG_1(long jarg1, DMXCDCInputChannelWrapper jarg1_, long jarg2, DMXCDCFieldPropertiesList jarg2_, long jarg3, DB2ConnectorProperties jarg3_, long jarg4, DB2ConnectorMessageList jarg4_);
  /**
   * receiveMessages fills a DMXCDCDataMessageList created by the caller; the int argument between
   * that list and the message list is passed to native code as it stands.
   */
  public final static native int DMXCDCInputChannelWrapper_receiveMessages(long jarg1, DMXCDCInputChannelWrapper jarg1_, long jarg2, DMXCDCDataMessageList jarg2_, int jarg3, long jarg4, DB2ConnectorMessageList jarg4_);
  public final static native int DMXCDCInputChannelWrapper_acknoledgeMessage(long jarg1, DMXCDCInputChannelWrapper jarg1_, long jarg2, DMXCDCDataMessage jarg2_, long jarg3, DB2ConnectorMessageList jarg3_);
  public final static native int DMXCDCInputChannelWrapper_sendSoftKeepAliveCDCMessage(long jarg1, DMXCDCInputChannelWrapper jarg1_, long jarg2, DB2ConnectorMessageList jarg2_);
  public final static native int DMXCDCInputChannelWrapper_close(long jarg1, DMXCDCInputChannelWrapper jarg1_, long jarg2, DB2ConnectorMessageList jarg2_);
  /**
   * Five list types share one shape: two constructors, size and capacity returned as long,
   * reserve, isEmpty, clear, add, get and set by int index, and delete_. The second constructor
   * takes a single long.
   */
  public final static native long new_DB2ConnectorMessageList__SWIG_0();
  public final static native long new_DB2ConnectorMessageList__SWIG_1(long jarg1);
  /**
   * Sizes come back as long while get and set take an int index, so a position beyond
   * Integer.MAX_VALUE cannot be addressed even if size reports one.
   */
  public final static native long DB2ConnectorMessageList_size(long jarg1, DB2ConnectorMessageList jarg1_);
  public final static native long DB2ConnectorMessageList_capacity(long jarg1, DB2ConnectorMessageList jarg1_);
  public final static native void DB2ConnectorMessageList_reserve(long jarg1, DB2ConnectorMessageList jarg1_, long jarg2);
  public final static native boolean DB2ConnectorMessageList_isEmpty(long jarg1, DB2ConnectorMessageList jarg1_);
  public final static native void DB2ConnectorMessageList_clear(long jarg1, DB2ConnectorMessageList jarg1_);
  public final static native void DB2ConnectorMessageList_add(long jarg1, DB2ConnectorMessageList jarg1_, long jarg2, DB2ConnectorMessage jarg2_);
  /**
   * get returns a long handle for the element; set takes an index plus an element handle and its
   * wrapper.
   */
  public final static native long DB2ConnectorMessageList_get(long jarg1, DB2ConnectorMessageList jarg1_, int jarg2);
  public final static native void DB2ConnectorMessageList_set(long jarg1, DB2ConnectorMessageList jarg1_, int jarg2, long jarg3, DB2ConnectorMessage jarg3_);
  /**
   * Releases the native list behind the handle.
   */
  public final static native void delete_DB2ConnectorMessageList(long jarg1);
  /**
   * ConnectorStringList moves Java Strings directly, so add, get and set need no element handle.
   */
  public final static native long new_ConnectorStringList__SWIG_0();
  public final static native long new_ConnectorStringList__SWIG_1(long jarg1);
  public final static native long ConnectorStringList_size(long jarg1, ConnectorStringList jarg1_);
  public final static native long ConnectorStringList_capacity(long jarg1, ConnectorStringList jarg1_);
  public final static native void ConnectorStringList_reserve(long jarg1, ConnectorStringList jarg1_, long jarg2);
  public final static native boolean ConnectorStringList_isEmpty(long jarg1, ConnectorStringList jarg1_);
  public final static native void ConnectorStringList_clear(long jarg1, ConnectorStringList jarg1_);
  public final static native void ConnectorStringList_add(long jarg1, ConnectorStringList jarg1_, String jarg2);
  public final static native String ConnectorStringList_get(long jarg1, ConnectorStringList jarg1_, int jarg2);
  public final static native void ConnectorStringList_set(long jarg1, ConnectorStringList jarg1_, int jarg2, String jarg3);
  public final static native void delete_ConnectorStringList(long jarg1);
  /**
   * A map from String to String. Its second constructor takes another map's handle and wrapper,
   * and has_key tests for a key separately from get.
   */
  public final static native long new_MapOfStringToString__SWIG_0();
  public final static native long new_MapOfStringToString__SWIG_1(long jarg1, MapOfStringToString jarg1_);
  public final static native long MapOfStringToString_size(long jarg1, MapOfStringToString jarg1_);
  public final static native boolean MapOfStringToString_empty(long jarg1, MapOfStringToString jarg1_);
  public final static native void MapOfStringToString_clear(long jarg1, MapOfStringToString jarg1_);
  public final static native String MapOfStringToString_get(long jarg1, MapOfStringToString jarg1_, String jarg2);
  public final static native void MapOfStringToString_set(long jarg1, MapOfStringToString jarg1_, String jarg2, String jarg3);
  /**
   * del removes the entry for one key.
   */
  public final static native void MapOfStringToString_del(long jarg1, MapOfStringToString jarg1_, String jarg2);
  public final static native boolean MapOfStringToString_has_key(long jarg1, MapOfStringToString jarg1_, String jarg2);
  /**
   * Releases the native map behind the handle.
   */
  public final static native void delete_MapOfStringToString(long jarg1);
  /**
   * The list of field properties, with elements passed as DMXCDCFieldPropertiesWrapper handles.
   */
  public final static native long new_DMXCDCFieldPropertiesList__SWIG_0();
  public final static native long new_DMXCDCFieldPropertiesList__SWIG_1(long jarg1);
  public final static native long DMXCDCFieldPropertiesList_size(long jarg1, DMXCDCFieldPropertiesList jarg1_);
  public final static native long DMXCDCFieldPropertiesList_capacity(long jarg1, DMXCDCFieldPropertiesList jarg1_);
  public final static native void DMXCDCFieldPropertiesList_reserve(long jarg1, DMXCDCFieldPropertiesList jarg1_, long jarg2);
  public final static native boolean DMXCDCFieldPropertiesList_isEmpty(long jarg1, DMXCDCFieldPropertiesList jarg1_);
  public final static native void DMXCDCFieldPropertiesList_clear(long jarg1, DMXCDCFieldPropertiesList jarg1_);
  public final static native void DMXCDCFieldPropertiesList_add(long jarg1, DMXCDCFieldPropertiesList jarg1_, long jarg2, DMXCDCFieldPropertiesWrapper jarg2_);
  public final static native long DMXCDCFieldPropertiesList_get(long jarg1, DMXCDCFieldPropertiesList jarg1_, int jarg2);
  public final static native void DMXCDCFieldPropertiesList_set(long jarg1, DMXCDCFieldPropertiesList jarg1_, int jarg2, long jarg3, DMXCDCFieldPropertiesWrapper jarg3_);
  public final static native void delete_DMXCDCFieldPropertiesList(long jarg1);
  /**
   * The list of fields, with elements passed as DMXCDCFieldWrapper handles;
   * DMXCDCRecordWrapper_getFieldList fills one.
   */
  public final static native long new_DMXCDCFieldList__SWIG_0();
  public final static native long new_DMXCDCFieldList__SWIG_1(long jarg1);
  public final static native long DMXCDCFieldList_size(long jarg1, DMXCDCFieldList jarg1_);
  public final static native long DMXCDCFieldList_capacity(long jarg1, DMXCDCFieldList jarg1_);
  public final static native void DMXCDCFieldList_reserve(long jarg1, DMXCDCFieldList jarg1_, long jarg2);
  public final static native boolean DMXCDCFieldList_isEmpty(long jarg1, DMXCDCFieldList jarg1_);
  public final static native void DMXCDCFieldList_clear(long jarg1, DMXCDCFieldList jarg1_);
  public final static native void DMXCDCFieldList_add(long jarg1, DMXCDCFieldList jarg1_, long jarg2, DMXCDCFieldWrapper jarg2_);
  public final static native long DMXCDCFieldList_get(long jarg1, DMXCDCFieldList jarg1_, int jarg2);
  public final static native void DMXCDCFieldList_set(long jarg1, DMXCDCFieldList jarg1_, int jarg2, long jarg3, DMXCDCFieldWrapper jarg3_);
  public final static native void delete_DMXCDCFieldList(long jarg1);
  /**
   * The list of data messages that DMXCDCInputChannelWrapper_receiveMessages fills.
   */
  public final static native long new_DMXCDCDataMessageList__SWIG_0();
  public final static native long new_DMXCDCDataMessageList__SWIG_1(long jarg1);
  public final static native long DMXCDCDataMessageList_size(long jarg1, DMXCDCDataMessageList jarg1_);
  public final static native long DMXCDCDataMessageList_capacity(long jarg1, DMXCDCDataMessageList jarg1_);
  public final static native void DMXCDCDataMessageList_reserve(long jarg1, DMXCDCDataMessageList jarg1_, long jarg2);
  public final static native boolean DMXCDCDataMessageList_isEmpty(long jarg1, DMXCDCDataMessageList jarg1_);
  public final static native void DMXCDCDataMessageList_clear(long jarg1, DMXCDCDataMessageList jarg1_);
  public final static native void DMXCDCDataMessageList_add(long jarg1, DMXCDCDataMessageList jarg1_, long jarg2, DMXCDCDataMessage jarg2_);
  public final static native long DMXCDCDataMessageList_get(long jarg1, DMXCDCDataMessageList jarg1_, int jarg2);
  public final static native void DMXCDCDataMessageList_set(long jarg1, DMXCDCDataMessageList jarg1_, int jarg2, long jarg3, DMXCDCDataMessage jarg3_);
  public final static native void delete_DMXCDCDataMessageList(long jarg1);
  /**
   * Takes an input-channel handle and returns a long. By its name it yields the handle of the same
   * object viewed as its base type, and that value need not equal the argument.
   */
  public final static native long DMXCDCInputChannelWrapper_SWIGUpcast(long jarg1);
}
