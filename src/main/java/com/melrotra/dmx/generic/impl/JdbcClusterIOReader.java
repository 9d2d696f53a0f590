/*
 * Turns records pulled from the inherited record iterator into connector fields. Each record's
 * bytes are loaded into a reusable buffer and walked field by field with a deconstructor driven by
 * the internal record layout. Each non-null value is then encoded into a byte array on the field
 * at the same position. A subclass must assign internalRecordDeconstructor and fill the layout
 * before processRecord runs. resetFields must first size the field list, because processRecord
 * indexes fields by layout position.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXRecordData;
import com.melrotra.dmexpress.generic.InternalRecordDeconstructor;
import com.melrotra.dmexpress.generic.InternalRecordLayout;
import com.melrotra.dmexpress.generic.MemorySegment;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.util.SimpleFieldImpl;
import com.melrotra.streaming.impl.StreamingNativeIOReader;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class JdbcClusterIOReader extends StreamingNativeIOReader<DMXRecordData>{

  private static final Logger logger = LogManager.getLogger(JdbcClusterIOReader.class);

  //Local Memory Cache fields to be used for holding intermediate data records
  protected InternalRecordLayout internalRecordLayout = null;
  /**
   * Left null here, and processRecord dereferences it directly.
   */
  protected InternalRecordDeconstructor internalRecordDeconstructor = null;
  //Reusable buffer holding the data of the current record
  protected MemorySegment recordBuffer;

  public JdbcClusterIOReader(){
    internalRecordLayout = new InternalRecordLayout();
    recordBuffer = new MemorySegment();
  }

  /**
   * The first call (empty list) adds one field per entry in fieldNames. Later calls expect at
   * least that many SimpleFieldImpl entries and reset each to ZERO_BYTE with flag true.
   */
  protected void resetFields(ArrayList<Field> fields){
    if (fields.size() == 0){
      for (int i = 0; i < fieldNames.size(); i++) {
        fields.add(new SimpleFieldImpl(ZERO_BYTE, true));
      }
    }else{
      for (int i = 0; i < fieldNames.size(); i++) {
        SimpleFieldImpl jdbcFieldImpl = (SimpleFieldImpl)fields.get(i);
        jdbcFieldImpl.setBuffer(ZERO_BYTE, true);
      }
    }
  }

  protected void processRecord(ArrayList<Field> fields) throws Exception {

    // Assumes the caller has already confirmed that another record exists. recordBuffer is reused,
    // so each call overwrites the previous record's bytes.
    DMXRecordData hadoopMapperRecord = recordIterator.next();

    hadoopMapperRecord.getData(recordBuffer);
    internalRecordDeconstructor.setRecordData(recordBuffer);
    ArrayList<InternalRecordLayout.InternalRecordFieldDataType> fieldDataTypes = internalRecordLayout.getRecordTypes();

    //Fill the DMX fields from the internal record
    Object obj = null;
    
    // The loop count comes from the layout, not from fields, so fields must hold at least as many
    // entries as the layout has types.
    int fieldSize = fieldDataTypes.size();
    for (int currFieldIndex=0;currFieldIndex < fieldSize;++currFieldIndex) {

      //Data type of the current field, used to decode its value
      InternalRecordLayout.InternalRecordFieldDataType fieldDataType = fieldDataTypes.get(currFieldIndex);
      //Get next field of the row set
      SimpleFieldImpl jdbcFieldImpl = (SimpleFieldImpl) fields.get(currFieldIndex);
      // Values come out in layout order, one per call, keeping the deconstructor in step with
      // currFieldIndex. A null value resets the field to ZERO_BYTE with flag true.
      obj = internalRecordDeconstructor.getNextFieldObject();
      if ( obj!=null ) {
        convertInternalRecord2DMXField(jdbcFieldImpl, obj, fieldDataType);
      } else {
        jdbcFieldImpl.setBuffer(ZERO_BYTE,true);    
      }
    }
  }

  private void convertInternalRecord2DMXField(SimpleFieldImpl jdbcFieldImpl, Object internalField, InternalRecordLayout.InternalRecordFieldDataType internalFieldType) {

    byte[] byteValue = null;
    switch (internalFieldType) {
    case Byte:
    {
      // Byte and Short values are widened to int and go through the integer encoder. Every numeric
      // encoder here is called with the same false flag.
      byteValue = JdbcIOChannelImpl.int2ByteArray(((Byte)internalField).byteValue(),false);
      jdbcFieldImpl.setBuffer(byteValue);
      break;
    }
    case Short:
    {
      byteValue = JdbcIOChannelImpl.int2ByteArray((((Short)internalField)).shortValue(),false);
      jdbcFieldImpl.setBuffer(byteValue);
      break;
    }
    case Integer:
    {
      byteValue = JdbcIOChannelImpl.int2ByteArray((Integer)internalField,false);
      jdbcFieldImpl.setBuffer(byteValue);
      break;
    }
    case Long:
    {
      byteValue = JdbcIOChannelImpl.long2ByteArray((Long)internalField,false);
      jdbcFieldImpl.setBuffer(byteValue);
      break;
    }
    case Float:
    {
      byteValue = JdbcIOChannelImpl.float2ByteArray((Float)internalField,false);
      jdbcFieldImpl.setBuffer(byteValue);
      break;
    }
    case Double:
    {
      byteValue = JdbcIOChannelImpl.double2ByteArray((Double)internalField,false);
      jdbcFieldImpl.setBuffer(byteValue);
      break;
    }
    case Binary:
    case FixedLengthByteArray:
    case VariableLengthByteArray:
    {
      // All three binary kinds arrive as a MemorySegment, and the field takes its bytes from
      // getBytes.
      MemorySegment memSeg = (MemorySegment)internalField;
      byteValue = memSeg.getBytes();
      jdbcFieldImpl.setBuffer(byteValue);
      break;
    }
    // With assertions disabled, an unlisted type leaves the field's buffer holding whatever it
    // held before.
    default : assert false : "Should never have this type " + internalFieldType + " for field.";
    }
  }

}
