/*
 * Extends RecordData with methods that bind a record and its data to memory segments while input
 * is scanned.
 */
package com.melrotra.dmexpress.generic;

public interface InputRecordData extends RecordData {
	public void setRecordAndData(MemorySegment recordSegment, MemorySegment dataSegment);

	public void setData(MemorySegment data);

	public void getData(MemorySegment data);
}
