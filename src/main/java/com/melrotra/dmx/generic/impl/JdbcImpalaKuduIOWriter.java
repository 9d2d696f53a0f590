/*
 * Writes fields into an internal record for a Kudu-typed table, working from a list of Kudu field
 * descriptions. The constructor derives the internal record layout from those descriptions. For
 * each field, addField2InternalRecord range-checks INT8 and INT16 values through the Impala output
 * channel validators, copies other types as raw bytes, and turns null or empty input into a null
 * field.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.InternalRecordConstructor;
import com.melrotra.dmexpress.kudu.DMXKuduField;
import com.melrotra.dmexpress.kudu.KuduIOUtil;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.MemorySegment;

import java.util.ArrayList;
import java.util.List;

import org.apache.kudu.Type;

public class JdbcImpalaKuduIOWriter extends JdbcClusterIOWriter {


	private ArrayList<DMXKuduField> kuduFieldArray = null;

	public JdbcImpalaKuduIOWriter(int maxRecordLength, List<String> fieldNames,ArrayList<DMXKuduField> kuduFieldArray)
	{
		super(maxRecordLength, fieldNames);
		this.kuduFieldArray = kuduFieldArray;
		// The inherited layout must be filled before the record constructor is built from it;
		// reversing these two steps would give the constructor an empty layout.
		KuduIOUtil.createInternalRecordLayout(kuduFieldArray, internalRecordLayout);
		internalRecordConstructor = new InternalRecordConstructor(internalRecordLayout);
	}

	@Override
	protected void addField2InternalRecord(MemorySegment fieldBytesMemSeg, int fieldIndex, List<ConnectorMessage> messages) throws Exception
	{
		if( fieldBytesMemSeg != null && fieldBytesMemSeg.getLength() != 0 )
		{

			// fieldIndex indexes kuduFieldArray by incoming field position, so the array must hold
			// one entry per field in record order.
			Type kuduType = kuduFieldArray.get(fieldIndex).getKuduType();
			if( kuduType == Type.INT8 )
			{
				JdbcImpalaOutputChannelImpl.validateValueForTinyIntColumn( fieldMem, fieldBytesMemSeg, messages );
			}
			else if( kuduType == Type.INT16 )
			{
				JdbcImpalaOutputChannelImpl.validateValueForShortIntColumn( fieldMem, fieldBytesMemSeg, messages );
			}
			else
			{
				fieldMem.set( fieldBytesMemSeg.getBuffer(), fieldBytesMemSeg.getOffset(), fieldBytesMemSeg.getLength() );
			}
		}
		else	//---- Set NULL value -----
		{
			fieldMem.set( null, 0, 0 );
		}
	}

}
