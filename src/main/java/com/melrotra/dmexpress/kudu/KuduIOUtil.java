/*
 * Turns records in the internal record format into Kudu write operations and handles the setup
 * around them. The two convert...Rec2KuduRec methods pull one value per DMXKuduField from an
 * InternalRecordDeconstructor in list order, put each value on a PartialRow column and apply the
 * operation to the KuduSession. createInternalRecordLayout adds layout fields in the same list
 * order. getKuduInfo and kuduOutputSetup decode the serialized KuduIOInformation list from a
 * string and build the output field list from the live table schema.
 */
package com.melrotra.dmexpress.kudu;

import com.melrotra.dmexpress.generic.InternalRecordDeconstructor;
import com.melrotra.dmexpress.generic.InternalRecordLayout;
import com.melrotra.dmexpress.generic.MemorySegment;
import com.melrotra.dmexpress.generic.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.kudu.Type;
import org.apache.kudu.client.KuduSession;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.Operation;
import org.apache.kudu.client.PartialRow;

public class KuduIOUtil
{
  
  /** Logger. */
  private static final Log LOG = LogFactory.getLog(KuduIOUtil.class);
  
  /**
   * Numeric values arrive boxed and are cast directly, so INT8 needs a Byte and INT64 a Long; any
   * other box throws ClassCastException. BOOL, STRING and timestamp values arrive as MemorySegment
   * bytes decoded as UTF-8, and timestamps then go through Utils.timestampToMicros. A null value
   * sets the column to null, and any other type, such as DECIMAL, throws.
   */
  private static void convertInternalRecField2KuduField(Type kuduType, Object value, int columnIndex, PartialRow row) throws Exception 
  {
	if(value == null) 
	{
		row.setNull(columnIndex);
		return;
	}
  
	switch (kuduType)
	{
	  case INT8:
		row.addByte(columnIndex, (byte)value);
		break;
	  case INT16:
		row.addShort(columnIndex, (short)value);
		break;
	  case INT32:
		row.addInt(columnIndex, (int)value);
		break;
	  case INT64:
		row.addLong(columnIndex, (long)value);
		break;
	  case FLOAT:
		row.addFloat(columnIndex, (float)value);
		break;
	  case DOUBLE:
		row.addDouble(columnIndex, (double)value);
		break;
	  case BOOL:
		// Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes" becomes
		// false.
		row.addBoolean(columnIndex, Boolean.parseBoolean(((MemorySegment)value).getString("UTF-8")));
		break;
	  case STRING:
		row.addString(columnIndex, ((MemorySegment)value).getString("UTF-8"));
		break;
	  case UNIXTIME_MICROS:
		row.addLong(columnIndex, Utils.timestampToMicros(((MemorySegment)value).getString("UTF-8")));
	    break;
	  default:
		throw new  RuntimeException("Unknown data type");
	}
  }
  
  /**
   * Unlike convertInternalRecField2KuduField, this expects values that are already converted: a
   * Boolean for BOOL, a String for STRING and a Long of microseconds for UNIXTIME_MICROS. That is
   * what convertInternalCDCRecField2KuduObject produces.
   */
  private static void convertInternalCDCRecField2KuduField(Type kuduType, Object value, int columnIndex, PartialRow row) throws Exception 
  {
	if(value == null) 
	{
		row.setNull(columnIndex);
		return;
	}

	switch (kuduType) 
	{
	  case INT8:
		row.addByte(columnIndex, (byte)value);
		break;
	  case INT16:
		row.addShort(columnIndex, (short)value);
		break;
	  case INT32:
		row.addInt(columnIndex, (int)value);
		break;
	  case INT64:
		row.addLong(columnIndex, (long)value);
		break;
	  case FLOAT:
		row.addFloat(columnIndex, (float)value);
		break;
	  case DOUBLE:
		row.addDouble(columnIndex, (double)value);
		break;
	  case BOOL:
		row.addBoolean(columnIndex, (boolean)value);
		break;
	  case STRING:
		row.addString(columnIndex, (String)value);
		break;
	  case UNIXTIME_MICROS:
		row.addLong(columnIndex, (long)value);
		  break;
	  default:
		throw new  RuntimeException("Unknown data type");
	}
  }

  /**
   * Each call appends exactly one entry, including null, or throws. So a list entry's position
   * equals the field's position in dmxKuduFields, which the second pass of
   * convertInternalCDCRec2KuduRec relies on.
   */
  private static void convertInternalCDCRecField2KuduObject(Type kuduType, Object value, List<Object> objectValueList) throws Exception 
  {
	if(value == null) 
	{
	  objectValueList.add(null);
	  return;
	}
 
	switch (kuduType) 
	{
	  case INT8:
		objectValueList.add((byte)value);
		break;
	  case INT16:
		objectValueList.add((short)value);
		break;
	  case INT32:
		objectValueList.add((int)value);
		break;
	  case INT64:
		objectValueList.add((long)value);
		break;
	  case FLOAT:
		objectValueList.add((float)value);
		break;
	  case DOUBLE:
		objectValueList.add((double)value);
		break;
	  case BOOL:
		objectValueList.add( Boolean.parseBoolean(((MemorySegment)value).getString("UTF-8")));
		break;
	  case STRING:
		objectValueList.add(((MemorySegment)value).getString("UTF-8"));
		break;
	  case UNIXTIME_MICROS:
		objectValueList.add(Utils.timestampToMicros(((MemorySegment)value).getString("UTF-8")));
	    break;
	  default:
		throw new  RuntimeException("Unknown data type");
	}
  }
  
  /**
   * The second-to-last field holds the operation code and the last field is read but never
   * written. The first pass reads every field, buffers the data fields as converted objects and
   * picks the operation. That order is needed because the row cannot be filled before the
   * operation exists. "I" and "U" both become upserts, while "D" and "B" become deletes. The
   * second pass writes the buffered values at each field's table index.
   */
  public static void convertInternalCDCRec2KuduRec(List<DMXKuduField> dmxKuduFields, 
      InternalRecordDeconstructor internalRecordDeconstructor,
      List<Object> objectValueList, KuduTable table, KuduSession session) throws Exception 
  {

	// The list is reused between records, so without clearing it the get calls below would return
	// the previous record's values.
	objectValueList.clear();
	boolean isCDCDelete = false; 
	Operation o = null;

    int maxColumns = dmxKuduFields.size();
  	  
  	for(int columnCount = 0; columnCount < maxColumns; columnCount++) 
  	{
  	  DMXKuduField kuduField = dmxKuduFields.get(columnCount);
  	  Type colType = kuduField.getKuduType();
  	  Object objValue = internalRecordDeconstructor.getNextFieldObject();
  	  
  	  // Example with 5 fields: index 3 is the operation code, index 4 is skipped, and indices 0 to
  	  // 2 are buffered.
  	  if(columnCount + 2 == maxColumns) //cdc operation
  	  { 
  	    // The code is trimmed and upper-cased, so " d " counts as a delete.
  	    String opValue = ((MemorySegment)objValue).getString("UTF-8").trim().toUpperCase();
  	    if("I".equals(opValue)) // INSERT
  	    {
  		  o = table.newUpsert();
  	    } 
  	    else if("U".equals(opValue)) //UPDATE
  	    {
  		  o = table.newUpsert();
  	    } 
  	    else if ("D".equals(opValue) || "B".equals(opValue)) 
  	    { //DELETE
  	      o = table.newDelete();
  	      isCDCDelete = true;
  	    } 
  	    else 
  	    {
  		   throw new RuntimeException("Invalid cdc operation value " + opValue);
  	    }
  	  } 
  	  else if(columnCount + 1 != maxColumns) 
  	  {
  	    convertInternalCDCRecField2KuduObject(colType, objValue, objectValueList);
  	  }
    }
  	  
    // Only the data fields before the two trailing CDC fields are written to the row.
    maxColumns = dmxKuduFields.size() - 2;
  	PartialRow row = o.getRow();
  	for(int columnCount = 0; columnCount < maxColumns; columnCount++) 
  	{
  	  DMXKuduField kuduField = dmxKuduFields.get(columnCount);
  	  int  columnIdx = kuduField.getFieldIndex();
  	  Type colType = kuduField.getKuduType();
  	  // A delete row carries only the primary key columns, which identify the row to remove.
  	  if (isCDCDelete && !kuduField.isPrimaryKey()) 
  	  {
  	  	continue;
  	  }
  	  
  	  Object objValue = objectValueList.get(columnCount);
  	  convertInternalCDCRecField2KuduField(colType, objValue, columnIdx, row);
    }
  	
    session.apply(o);
  }
  
  /**
   * Here the caller supplies the operation. Columns whose table index appears in
   * updatedSkippedColumnSet are left unset; the set is matched against getFieldIndex, the schema
   * index, not against the position in the list. A null set skips nothing.
   */
  public static void convertInternalRec2KuduRec(List<DMXKuduField> dmxKuduFields, 
      InternalRecordDeconstructor internalRecordDeconstructor,
      Set<Integer> updatedSkippedColumnSet, Operation op, KuduSession session) throws Exception 
  {

	PartialRow row = op.getRow();
	 
    int maxColumns = dmxKuduFields.size();
  	  
  	for(int columnCount = 0; columnCount < maxColumns; columnCount++) 
  	{
  	  DMXKuduField kuduField = dmxKuduFields.get(columnCount);
  	  int  columnIdx = kuduField.getFieldIndex();
  	  Type colType = kuduField.getKuduType();
  	  // The value is read before the skip check so that the deconstructor stays aligned with the
  	  // field list even when a column is skipped.
  	  Object objValue = internalRecordDeconstructor.getNextFieldObject();
  	  
  	  if(updatedSkippedColumnSet != null && updatedSkippedColumnSet.contains(columnIdx)) 
  	  {
  		continue;
  	  }
  	  
  	  convertInternalRecField2KuduField(colType, objValue, columnIdx, row);
    }
    // One operation is applied per call; when it is sent depends on the session's flush mode.
    session.apply(op);
  }
  
  /**
   * Expects the decoded list to hold exactly one entry, a KuduOutputInformation, whose field list
   * is still empty. The asserts only run when assertions are enabled; otherwise the first entry is
   * used as is. Its field list is then rebuilt from the table schema.
   */
  public static KuduOutputInformation kuduOutputSetup(Configuration conf, KuduTable table, String kuduRecordInfoProp)
	      throws IOException
  {
    ArrayList<KuduIOInformation> kuduInfo = getKuduInfo(kuduRecordInfoProp);
	assert kuduInfo.size() == 1;	  
	
	KuduOutputInformation kuduOutput = (KuduOutputInformation) kuduInfo.get(0);
	assert kuduOutput.getDMXKuduFields().isEmpty();

    kuduOutput.setUpDMXKuduFields(table);
    return kuduOutput;
  }
 
  /**
   * The steps must run in this order: Utils.decodeBytes turns the string into bytes, these are
   * zlib-inflated, and the result is Java-deserialized into the list. A missing class is logged
   * and an empty list is returned, while I/O or stream format errors propagate as IOException.
   */
  public static ArrayList<KuduIOInformation> getKuduInfo(String kuduRecordInfoProp) throws IOException
  {
    final byte[] decoded = Utils.decodeBytes(kuduRecordInfoProp);
    final ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
    final Inflater inflater = new Inflater();
    final ObjectInputStream objReader = new ObjectInputStream(new InflaterInputStream(bis, inflater));
    
    ArrayList<KuduIOInformation> kuduInfo = new ArrayList<>();
    
    try
    {
      kuduInfo = (ArrayList<KuduIOInformation>) objReader.readObject();
    }
    catch (final ClassNotFoundException e)
    {
      LOG.error(e.getMessage());
      e.printStackTrace();
    }
    return kuduInfo;
  }
  
  public static void createInternalRecordLayout(List<DMXKuduField> referredKuduFieldInfos, InternalRecordLayout internalRecordLayout) 
  {    
    for(DMXKuduField kuduFieldInfo: referredKuduFieldInfos) 
    {
      createSingleInternalRecLayout(kuduFieldInfo, internalRecordLayout);
    }
  }
  
  /**
   * Numeric types get fixed-width fields. BOOL, STRING and timestamps get variable-length byte
   * arrays, matching the MemorySegment text that convertInternalRecField2KuduField parses. Every
   * field is added with true, and any other type, DECIMAL included, adds nothing.
   */
  public static void createSingleInternalRecLayout(DMXKuduField kuduFieldInfo, InternalRecordLayout internalRecordLayout) 
  {    
    switch (kuduFieldInfo.getKuduType())
    {
      case INT8:
    	internalRecordLayout.addByteField(true);
        break;
      case INT16:
    	internalRecordLayout.addShortField(true);
        break;
      case INT32:
    	internalRecordLayout.addIntegerField(true);
        break;
      case INT64:
    	internalRecordLayout.addLongField(true);
        break;
      case FLOAT:
    	internalRecordLayout.addFloatField(true);
        break;
      case DOUBLE:
    	internalRecordLayout.addDoubleField(true);
        break;
      case BOOL:
      case STRING:
      case UNIXTIME_MICROS:
      	internalRecordLayout.addVariableLengthByteArrayField(true);
    	break;
      default:
    	break;
    }
  }
}
