/*
 * Holds the data segment for one input record and writes it to a stream. Callers set the segments
 * with setRecordAndData or setData, then query the length, write the bytes with writeData, or copy
 * the segment's buffer, offset and length out with getData. The data length must lie between 0 and
 * 16 MiB.
 */
package com.melrotra.dmexpress.generic;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Record data holder that writes a data segment to an output stream
 */
public class DMXRecordData implements InputRecordData
{
    /**
     * Minimum data length value
     */
    @Override
    public int getMinimumDataLength()
    {
        return 0;
    }
    
    /**
     * Maximum data length value
     */
    @Override
    public int getMaximumDataLength()
    {
        // 16 * 1024 * 1024, which is 16,777,216 bytes.
        return 16 * 1024 * 1024;
    }

    /**
     * Maximum record length - same as data length
     */
    @Override
    public int getMaximumRecordLengthAllowed()
    {
        return 16 * 1024 * 1024;
    }

    /**
     * Get the data layout
     * @return null, no data layout is defined
     */
    @Override
    public String getDataLayout()
    {
        return null;
    }
    
    private MemorySegment m_recordSegment;
    private MemorySegment m_dataSegment;

    /**
     * @return data buffer's data length
     */
    @Override
    public int getDataLength()
    {
        // setData or setRecordAndData must have been called first. The assertion is only checked
        // when assertions are enabled.
        assert(m_dataSegment != null);
        return m_dataSegment.length;
    }

    /**
     * Write data buffer to output stream
     * @param outStream output stream
     * @return always 0
     * @throws IOException if failed to write to output stream
     */
    @Override
    public int writeData(OutputStream outStream)
            throws IOException
    {
        assert(m_dataSegment != null);
        // Writes exactly length bytes, starting at offset, from the segment's buffer. The return
        // value is always 0, and errors arrive as IOException.
        outStream.write(m_dataSegment.buffer, m_dataSegment.offset, m_dataSegment.length);
        return 0;
    }

    /**
     * Stream format is always 'false'
     */
    @Override
    public boolean isStreamFormat()
    {
        return false;
    }

    /**
     * Sets pointers to record and data segments
     * @param recordSegment pointer to memory for record
     * @param dataSegment pointer to memory for data buffer
     */
    @Override
    public void setRecordAndData(MemorySegment recordSegment, MemorySegment dataSegment)
    {
        m_recordSegment = recordSegment;
        // The data segment goes through setData, so both setters share one path.
        setData(dataSegment);
    }
    
    /**
     * Sets current data segment for writing
     * @param memory pointer to memory for data
     */
    @Override
    public void setData(MemorySegment memory)
    {
        m_dataSegment = memory;
    }
    
    /** Gets current data segment for writing
     * @param memory pointer to memory for data
     */
    @Override
    public void getData(MemorySegment memory)
    {
        assert(m_dataSegment != null);
        // Copies the three fields into the caller's segment. The buffer reference is shared, not
        // the array contents.
        memory.buffer = m_dataSegment.buffer;
        memory.offset = m_dataSegment.offset;
        memory.length = m_dataSegment.length;
    }
}
