/*
 * Keys for the string completion details filled in after CDC writes.
 */
package com.melrotra.dmx.connector.internal;

public enum InternalCDCCompletionInfo {
	ReturnCode,
    ErrorMessage,
    ExceptionErrorMessage,
    DMXJobLogFilePath;
}
