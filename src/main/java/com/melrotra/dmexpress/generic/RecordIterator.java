/*
 * next fills the caller-supplied InputRecordData and tells by its result whether a record was
 * produced; close ends the iteration.
 */
package com.melrotra.dmexpress.generic;

public interface RecordIterator
{
	boolean next(InputRecordData nextRecord);
	
	void close();
}
