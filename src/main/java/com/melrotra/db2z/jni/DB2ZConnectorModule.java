/*
 * Declares an empty public class with no fields or methods.
 */
package com.melrotra.db2z.jni;

public class DB2ZConnectorModule {
}
