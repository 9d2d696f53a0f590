/*
 * Reads HCatRecord rows from the inherited record iterator and turns selected columns into
 * connector fields. resetFields prepares one field per inherited field name, all marked null.
 * processRecord then takes the next record and overwrites field i with the converted value of the
 * column at the i-th DMXHCatalogField's field index. Numeric values are encoded with
 * JdbcIOChannelImpl helpers, text-like values as UTF-8 strings and binary values as their raw
 * bytes.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXHCatalogField;
import com.melrotra.dmx.connector.Field;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.util.SimpleFieldImpl;
import com.melrotra.streaming.impl.StreamingNativeIOReader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hive.hcatalog.data.HCatRecord;

public class JdbcHiveHCatNativeIOReader extends StreamingNativeIOReader<HCatRecord> {

	private List<DMXHCatalogField> referredHCatFieldInfos = null;

	private List<FieldProperties> hCatalogColumnList = null;

	public JdbcHiveHCatNativeIOReader(ArrayList<DMXHCatalogField> hcatFieldArray, List<FieldProperties> hCatCols) {
		referredHCatFieldInfos = hcatFieldArray;
		hCatalogColumnList = hCatCols;
	}

	protected void resetFields(ArrayList<Field> fields) {
		// The first call creates the fields, and later calls reuse the same SimpleFieldImpl
		// objects, so the list must hold only fields of that type.
		if (fields.size() == 0) {
			for (int i = 0; i < fieldNames.size(); i++)
				fields.add(new SimpleFieldImpl(ZERO_BYTE, true));
		} else {
			for (int i = 0; i < fieldNames.size(); i++) {
				SimpleFieldImpl jdbcFieldImpl = (SimpleFieldImpl) fields.get(i);
				jdbcFieldImpl.setBuffer(ZERO_BYTE, true);
			}
		}
	}

	protected void processRecord(ArrayList<Field> fields) throws Exception {
		HCatRecord hCatRecord = recordIterator.next();
		int columnIdx;
		Object columnValue;
		DMXHCatalogField hCatField;

		for (int currFieldIndex = 0; currFieldIndex < referredHCatFieldInfos.size(); currFieldIndex++) {
			hCatField = referredHCatFieldInfos.get(currFieldIndex);
			// Columns are read at the field's own index in the HCatalog record, not at
			// currFieldIndex, so the output field order follows referredHCatFieldInfos.
			columnIdx = hCatField.getFieldIndex();
			columnValue = hCatRecord.get(columnIdx);
			com.melrotra.dmexpress.generic.DMXHCatalogField.HCatalogTypes hcatType = hCatField.getHcatType();
			SimpleFieldImpl jdbcFieldImpl = (SimpleFieldImpl) fields.get(currFieldIndex);
			convertHCatRecord2DMXField(jdbcFieldImpl, columnValue, hcatType);
		}
	}

	public String getColumnNameAtPosition(int position) {
		// Positions index the column list passed to the constructor.
		return hCatalogColumnList.get(position).getName();
	}

	private void convertHCatRecord2DMXField(SimpleFieldImpl jdbcFieldImpl, Object columnValue,
			com.melrotra.dmexpress.generic.DMXHCatalogField.HCatalogTypes hcatType) {
		byte[] srcByteValue = null;
		if (columnValue != null) {
			// Each numeric case casts the value to the boxed type for that column type; a value of
			// any other type throws ClassCastException out of processRecord.
			switch (hcatType) {
			case TINYINT:
				jdbcFieldImpl.setBuffer(JdbcIOChannelImpl.int2ByteArray(((Byte) columnValue).intValue(), false));
				break;
			case SMALLINT:
				jdbcFieldImpl.setBuffer(JdbcIOChannelImpl.int2ByteArray(((Short) columnValue).intValue(), false));
				break;
			case INT:
				jdbcFieldImpl.setBuffer(JdbcIOChannelImpl.int2ByteArray(((Integer) columnValue).intValue(), false));
				break;
			case BIGINT:
				jdbcFieldImpl.setBuffer(JdbcIOChannelImpl.long2ByteArray(((Long) columnValue).longValue(), false));
				break;
			case FLOAT:
				jdbcFieldImpl.setBuffer(JdbcIOChannelImpl.float2ByteArray(((Float) columnValue).floatValue(), false));
				break;
			case DOUBLE:
				jdbcFieldImpl.setBuffer(JdbcIOChannelImpl.double2ByteArray(((Double) columnValue).doubleValue(), false));
				break;
			case DECIMAL:
			case TIMESTAMP:
			case DATE:
			case STRING:
			case VARCHAR:
			case CHAR:
			case BOOLEAN:
				try {
					// DECIMAL, TIMESTAMP, DATE, BOOLEAN and the string types are all sent as the
					// UTF-8 bytes of toString(); for example, BOOLEAN true becomes the four bytes
					// of "true".
					srcByteValue = columnValue.toString().getBytes("UTF-8");
					jdbcFieldImpl.setBuffer(srcByteValue);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					jdbcFieldImpl.setBuffer(ZERO_BYTE, true);
				}
				break;
			case BINARY:
				srcByteValue = (byte[]) columnValue;
				jdbcFieldImpl.setBuffer(srcByteValue);
				break;
			default:
				// With assertions disabled, an unlisted type leaves the field unchanged, which
				// after resetFields means null with ZERO_BYTE.
				assert false : "Should never have this type " + hcatType + " for column";
			}
		} else {
			// A null column value becomes a null field holding ZERO_BYTE.
			jdbcFieldImpl.setBuffer(ZERO_BYTE, true);
		}
	}
}
