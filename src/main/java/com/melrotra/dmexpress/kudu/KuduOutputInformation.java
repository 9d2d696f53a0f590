/*
 * Adds output details to KuduIOInformation: lists of matched, not-matched and match-condition
 * column names, and the names of the two CDC columns once they are found.
 * KuduIOUtil.kuduOutputSetup calls setUpDMXKuduFields on the open table. That call builds
 * dmxKuduFields, one entry per column name in order, which the KuduIOUtil converters walk.
 */
package com.melrotra.dmexpress.kudu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.Job;
import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Schema;
import org.apache.kudu.Type;
import org.apache.kudu.client.KuduTable;

public class KuduOutputInformation extends KuduIOInformation
{
	private static final long serialVersionUID = -525728807969896051L;
	private static final Log LOG = LogFactory.getLog(KuduOutputInformation.class);
	protected List<String> matchedColumnNames;
	protected List<String> notmatchedColumnNames;
	protected List<String> matchConditionColumnNames;
	private String cdcOperationColumnName = null;
	private String cdcSequenceColumnName = null;

	public KuduOutputInformation() 
	{
	  super(); 
	}
	
	/**
	 * Columns are recorded by name only; dmxKuduFields stays null until setUpDMXKuduFields runs.
	 */
	public KuduOutputInformation(String dbName, String tblName, String masterAddress, List<String> colNames,
										List<String> matchedColumnNames, 
										List<String> notmatchedColumnNames, 
										List<String> matchConditionColumnNames, Job job)
										throws IOException 
	{
		this.set(dbName, tblName, masterAddress, colNames);
		this.matchedColumnNames = matchedColumnNames;
		this.notmatchedColumnNames = notmatchedColumnNames;
		this.matchConditionColumnNames = matchConditionColumnNames;
	}

	/**
	 * For each column name in order, the CDC operation and sequence columns, matched ignoring
	 * case, get a STRING placeholder with index -1 that is not a key, and their names are
	 * remembered. Every other name is looked up in the Kudu schema to take its index, type and key
	 * flag. The new list replaces any earlier one.
	 */
	public void setUpDMXKuduFields(KuduTable table) throws IOException 
	{
	  Schema schema = table.getSchema();
	  int colIndex = 0;
	  this.dmxKuduFields = new ArrayList<DMXKuduField>();
	  for (String columnName : this.columnNames) 
	  {
	    if ("DMX_CDC_OP".equalsIgnoreCase(columnName)) 
	    {
	      cdcOperationColumnName = columnName;
	      this.dmxKuduFields.add(new DMXKuduField(Type.STRING, -1, -1, false));
	      continue;
	    }
		   
	    if ("DMX_CDC_SEQ".equalsIgnoreCase(columnName)) 
	    {
	      cdcSequenceColumnName = columnName;
	      this.dmxKuduFields.add(new DMXKuduField(Type.STRING, -1, -1, false));
	      continue;
	    }
		
		// The name is lower-cased before the lookup, so "CustId" finds the schema column "custid".
		colIndex = schema.getColumnIndex(columnName.toLowerCase());
		ColumnSchema colSchema = schema.getColumnByIndex(colIndex);
		Type colType = colSchema.getType();
		this.dmxKuduFields.add(new DMXKuduField(colType, -1, colIndex, colSchema.isKey()));
	  }
	}
	
	public List<String> getMatchedColumnNames()
	{
	  return matchedColumnNames;
	}

	public List<String> getNotmatchedColumnNames()
	{
	  return notmatchedColumnNames;
	}
	
	public String getCDCOperationColumnName() 
	{
	  return cdcOperationColumnName;
	}

	public String getCDCSequenceColumnName() 
	{
	  return cdcSequenceColumnName;
	}
}
