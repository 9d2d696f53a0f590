/*
 * Writes connector records to standard output in a variable-length record format.
 * writeRecordToStdOut builds an internal record by passing each field's bytes, in iterator order,
 * through addField2InternalRecord into the shared fieldMem segment and then into
 * internalRecordConstructor. It then writes the result. Any exception is added to messages and
 * reported as a failure code instead of being thrown. A subclass must assign
 * internalRecordConstructor, which the constructor leaves unset.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXRecordData;
import com.melrotra.dmexpress.generic.InternalRecordConstructor;
import com.melrotra.dmexpress.generic.InternalRecordLayout;
import com.melrotra.dmexpress.generic.MemorySegment;
import com.melrotra.dmexpress.generic.VariableLengthRecordFormat;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.Record;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class JdbcClusterIOWriter {

  //Local Memory Cache fields to be used for holding intermediate data records
  protected VariableLengthRecordFormat varLenRecordFormat = null;
  protected DMXRecordData dmxRecordData = null;
  protected InternalRecordLayout internalRecordLayout;
  protected InternalRecordConstructor internalRecordConstructor;

  protected MemorySegment fieldMem = null;
  private static final Logger logger = LogManager.getLogger(JdbcClusterIOWriter.class);

  public JdbcClusterIOWriter(int maxRecordLength, final List<String> fieldNames){
    //Construct internal DMX Format
    fieldMem = new MemorySegment(); 
    internalRecordLayout = new InternalRecordLayout();
    // maxRecordLength is handed to the variable-length format that frames each written record.
    varLenRecordFormat = new VariableLengthRecordFormat(maxRecordLength, true);
    dmxRecordData = new DMXRecordData();
  }

  protected void addField2InternalRecord(com.melrotra.dmx.connector.MemorySegment fieldBytesMemSeg, int index, List<ConnectorMessage> messages) throws Exception {
    // Null and zero-length fields both become an empty segment, so the output does not tell them
    // apart.
    if( fieldBytesMemSeg != null && fieldBytesMemSeg.getLength()!=0){ 
      fieldMem.set(fieldBytesMemSeg.getBuffer(),fieldBytesMemSeg.getOffset(),fieldBytesMemSeg.getLength());
    }else{
      fieldMem.set(null, 0,0);
    }
  }

  private MemorySegment constructInternalRecFormat(Record individualRecord, List<ConnectorMessage> messages) throws Exception {
    // The constructor is reused for every write, so reset clears the previous record first.
    internalRecordConstructor.reset();

    //Get the fields from the input record and add them to the internal record

    Iterator<Field> fieldsIterator = individualRecord.getFields(messages);
    // A record with no field iterator fails with message SSJDBC-176, which writeRecordToStdOut
    // turns into a failure code.
    if (fieldsIterator==null) throw new RuntimeException(JdbcUtility.getPropertyMessage("SSJDBC-176"));
    int index = 0;

    //Create the internal record format
    while (fieldsIterator.hasNext()) {
      com.melrotra.dmx.connector.MemorySegment memSeg = fieldsIterator.next().getField();

      addField2InternalRecord(memSeg, index, messages);
      // fieldMem is rewritten by the next field, so it is handed over right after each
      // addField2InternalRecord call.
      internalRecordConstructor.putMemSegField(fieldMem);
      index++;
    }

    return internalRecordConstructor.getConstructedRecordData();
  }

  public int writeRecordToStdOut(Record record, List<ConnectorMessage> messages) {
    int returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
    try {
      dmxRecordData.setData(constructInternalRecFormat(record, messages));
      //System.out/standard output used for IPC communication with DMX and not for logging or printing messages
      varLenRecordFormat.writeRecord(dmxRecordData, System.out);
    } catch (Exception e) {
      JdbcUtility.printStackTraceIfNeeded(e);
      JdbcUtility.addErrorMessage(e.toString(), messages);
      returnCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
    }
    // The success code is returned unless building or writing the record threw.
    return returnCode;
  }
}
