/*
 * Holds the connection and layout details for one Kudu table: database and table names, master
 * address, column names in record order, a per-column DMXKuduField list and a record size. It is
 * Serializable so that KuduIOUtil.getKuduInfo can read a list of these back from an encoded
 * string. The two set methods either copy another instance or reset the names, and the output
 * subclass fills dmxKuduFields later.
 */
package com.melrotra.dmexpress.kudu;

import java.io.Serializable;
import java.util.List;

public class KuduIOInformation implements Serializable
{
	private static final long serialVersionUID = -1463316403708205517L;
	protected String databaseName;
	protected String tableName;
	protected String masterAddress;
	protected List<String> columnNames;
	protected List<DMXKuduField> dmxKuduFields;
	/**
	 * -1 is the value the no-arg constructor and the four-argument set use; getRecordSize unboxes
	 * it into an int.
	 */
	protected Integer recordSize;

	/**
	 * columnNames stays null here because no constructor assigns it.
	 */
	public KuduIOInformation() 
	{
		this(null, null, null, null, -1);
	}
	
	public KuduIOInformation(String dbName, String tblName, String masterAddress, List<DMXKuduField> dmxKuduFields, int recordSize) 
	{
		this.databaseName = dbName;
		this.tableName = tblName;
		this.masterAddress = masterAddress;
		this.dmxKuduFields = dmxKuduFields;
		this.recordSize = recordSize;
	}
	
	public String getDatabaseName() 
	{
	  return databaseName;
	}

	public String getTableName() 
	{
	  return tableName;
	}

	public List<String> getColumnNames() 
	{
	  return columnNames;
	}

	public List<DMXKuduField> getDMXKuduFields() 
	{
	  return dmxKuduFields;
	}

	public int getRecordSize() 
	{
	  return recordSize;
	}
	
	public String getMasterAddress() 
	{
	  return masterAddress;
	}

	/**
	 * Returns null rather than a partial string when columnNames is null. Otherwise it joins the
	 * names with commas and leaves no trailing comma, so names [a, b] end the string with
	 * ";Columns=a,b".
	 */
	public String toString() 
	{
	  StringBuilder sb = new StringBuilder();
	  sb.append("DatabaseName=").append(this.databaseName).append(";TableName=").append(this.tableName).append(";MasterAddress=").append(masterAddress).append(";Columns=");
	 
	  int index = 1;
	  if(null == this.columnNames)
	  {
		return null;
	  }

	  for(String col : this.columnNames) 
	  {
	    sb.append(col);

	    if(index != this.columnNames.size()) 
	    {
	      sb.append(',');
	    }
	    index++;
	  }

	  return sb.toString();
	}
	
	/**
	 * Copies the list references, so afterwards both instances share the same column-name and
	 * field lists.
	 */
	public void set(KuduIOInformation kuduIOInformation) 
	{
	    this.databaseName = kuduIOInformation.getDatabaseName();
	    this.tableName = kuduIOInformation.getTableName();
	    this.masterAddress = kuduIOInformation.getMasterAddress();
	    this.columnNames = kuduIOInformation.getColumnNames();
	    this.dmxKuduFields = kuduIOInformation.getDMXKuduFields();
	    this.recordSize = kuduIOInformation.getRecordSize();
	}

	/**
	 * dmxKuduFields keeps whatever it held before, and recordSize goes back to -1.
	 */
	public void set(String dbName, String tblName, String masterAddress, List<String> columnNames) 
	{
	    this.databaseName = dbName;
	    this.tableName = tblName;
	    this.masterAddress = masterAddress;
	    this.columnNames = columnNames;
	    this.recordSize = -1;
	}
	
	/**
	 * position is zero-based; List.get throws for an index out of range.
	 */
	public String getColumnNameAtPosition(int position) 
	{
	    return this.columnNames.get(position);
	}
}
