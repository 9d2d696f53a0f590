/*
 * Adapts InputStreamRecordIterator over standard input to java.util.Iterator. hasNext does the
 * reading: it loads the next record, at most maxRecordLength long, into one shared DMXRecordData.
 * next merely returns that same object, so each hasNext replaces what the previous next gave, and
 * callers must copy any data they keep.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXRecordData;
import com.melrotra.dmexpress.generic.InputStreamRecordIterator;
import com.melrotra.dmexpress.generic.VariableLengthRecordFormat;

import java.util.Iterator;

/**
 * Iterates over the variable-length records read from standard input.
 */
public class MRInputStreamRecordIterator implements Iterator<DMXRecordData> {

    private InputStreamRecordIterator inputIterator;
    private DMXRecordData hadoopMapperRecord;


    public MRInputStreamRecordIterator(int maxRecordLength, int inputBufferSize) {
        inputIterator =
                new InputStreamRecordIterator(System.in, inputBufferSize, new VariableLengthRecordFormat(maxRecordLength, true));
        hadoopMapperRecord = new DMXRecordData();
    }

    /**
     * Consumes a record on every call, so calling it twice in a row skips one record.
     */
    @Override
    public boolean hasNext() {

        return inputIterator.next(hadoopMapperRecord);
    }

    @Override
    public DMXRecordData next() {
        return hadoopMapperRecord;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
