/*
 * Converts between serialized table information, internal record layouts and Spark row arrays.
 * getSparkInfo inflates and deserializes the table list from an encoded property string, accepting
 * only primitive arrays and classes named under java.lang, java.util or this package.
 * createInternalRecordLayout declares one internal field per mapped column in field-list order.
 * The row converters read values from an InternalRecordDeconstructor in that same order, turning
 * text-held values into strings, decimals, timestamps or dates and passing numeric values through.
 * The CDC converter expects the operation and sequence columns as the last two fields and keeps
 * only key columns for deletes.
 */
package com.melrotra.dmexpress.spark;

import com.melrotra.dmexpress.generic.InternalRecordDeconstructor;
import com.melrotra.dmexpress.generic.InternalRecordLayout;
import com.melrotra.dmexpress.generic.MemorySegment;
import com.melrotra.dmexpress.generic.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SparkIOUtil implements Serializable {

	private static final long serialVersionUID = -9054865620943454111L;
	private static final Log LOG = LogFactory.getLog(SparkIOUtil.class);

	/**
	 * Maps one internal value to its Spark object. Text-like types, BOOLEAN included, come back as
	 * UTF-8 strings; DECIMAL, TIMESTAMP and DATE are parsed from UTF-8 text; BINARY yields the raw
	 * bytes; numeric types are returned unchanged; and a null value stays null.
	 */
	private static Object convertInternalRecField2SparkField(ConnectSparkField.SparkTypes sparkType, int precision,
			int scale, Object value) throws Exception {
		if (value == null) {
			return null;
		} else {
			switch (sparkType) {
			case STRING:
			case CHAR:
			case VARCHAR:
			case BOOLEAN:
				return ((MemorySegment) value).getString("UTF-8");
			case DECIMAL:
				return SparkIOUtil.convertToBigDecimal(((MemorySegment) value).getString("UTF-8"), precision, scale);
			case TIMESTAMP:
				return Utils.convertDateTimeInStringToTimestamp(((MemorySegment) (value)).getString("UTF-8"), "");
			case DATE:
				return Utils.convertDateTimeInStringToDate(((MemorySegment) (value)).getString("UTF-8"));
			case BINARY:
				return ((MemorySegment) (value)).getBytes();
			case BIGINT:
			case TINYINT:
			case SMALLINT:
			case INT:
			case FLOAT:
			case DOUBLE:
				return value;
			default:
				throw new RuntimeException("Unknown data type");
			}
		}
	}

	/**
	 * Same conversion as convertInternalRecField2SparkField, but the result, or null, is appended
	 * to objectValueList so the CDC path can look values up by field position later.
	 */
	private static void convertInternalCDCRecField2SparkObject(ConnectSparkField.SparkTypes sparkType, int precision,
			int scale, Object value, List<Object> objectValueList) throws Exception {
		if (value == null) {
			objectValueList.add(null);
		} else {
			switch (sparkType) {
			case STRING:
			case CHAR:
			case VARCHAR:
			case BOOLEAN:
				objectValueList.add(((MemorySegment) value).getString("UTF-8"));
				break;
			case DECIMAL:
				objectValueList.add(SparkIOUtil.convertToBigDecimal(((MemorySegment) value).getString("UTF-8"),
						precision, scale));
				break;
			case TIMESTAMP:
				objectValueList
						.add(Utils.convertDateTimeInStringToTimestamp(((MemorySegment) (value)).getString("UTF-8"), ""));
				break;
			case DATE:
				objectValueList.add(Utils.convertDateTimeInStringToDate(((MemorySegment) (value)).getString("UTF-8")));
				break;
			case BINARY:
				objectValueList.add(((MemorySegment) (value)).getBytes());
				break;
			case BIGINT:
			case TINYINT:
			case SMALLINT:
			case INT:
			case FLOAT:
			case DOUBLE:
				objectValueList.add(value);
				break;
			default:
				throw new RuntimeException("Unknown data type");
			}
		}
	}

	/**
	 * The result is indexed by each field's own index. Unmapped fields and fields in
	 * updatedSkippedColumnSet consume no value from the deconstructor, so it must supply exactly
	 * one value for each remaining field, in list order. Skipped columns stay null in the array.
	 */
	public static Object[] convertInternalRec2SparkRec(List<ConnectSparkField> sparkFields,
			InternalRecordDeconstructor internalRecordDeconstructor, Set<Integer> updatedSkippedColumnSet)
			throws Exception {
		int maxColumns = sparkFields.size();
		Object[] convertedSparkFields = new Object[maxColumns];
		for (int columnCount = 0; columnCount < maxColumns; columnCount++) {
			ConnectSparkField sparkField = sparkFields.get(columnCount);
			ConnectSparkField.SparkTypes colType = sparkField.getSparkType();
			int columnIdx = sparkField.getIndex();
			if (!sparkField.isMapped()) {
				convertedSparkFields[columnIdx] = null;
			} else {
				if (updatedSkippedColumnSet.contains(columnIdx)) {
					continue;
				} else {
					Object value = internalRecordDeconstructor.getNextFieldObject();
					convertedSparkFields[columnIdx] = convertInternalRecField2SparkField(colType,
							sparkField.getPrecision(), sparkField.getScale(), value);
				}
			}
		}
		return convertedSparkFields;
	}

	public static Object[] convertInternalCDCRec2SparkRec(List<ConnectSparkField> sparkFields,
			InternalRecordDeconstructor internalRecordDeconstructor, List<Object> objectValueList) throws Exception {
		objectValueList.clear();
		boolean isCDCDelete = false;
		int maxColumns = sparkFields.size();
		Object[] convertedSparkFields = new Object[maxColumns];
		for (int columnCount = 0; columnCount < maxColumns; columnCount++) {
			ConnectSparkField sparkField = sparkFields.get(columnCount);
			ConnectSparkField.SparkTypes colType = sparkField.getSparkType();
			Object objValue = internalRecordDeconstructor.getNextFieldObject();
			if (columnCount + 2 == maxColumns) {
				String opValue = ((MemorySegment) objValue).getString("UTF-8").trim().toUpperCase();
				if ("I".equals(opValue) || "U".equals(opValue))
					continue;
				else if ("D".equals(opValue) || "B".equals(opValue))
					isCDCDelete = true;
				else {
					// Any operation other than I, U, D or B aborts the whole record.
					throw new RuntimeException("Invalid cdc operation value " + opValue);
				}
			} else if (columnCount + 1 != maxColumns) {
				convertInternalCDCRecField2SparkObject(colType, sparkField.getPrecision(), sparkField.getScale(),
						objValue, objectValueList);
			}
		}

		// Leaves out the trailing operation and sequence fields, which have no slot in
		// objectValueList.
		maxColumns = sparkFields.size() - 2;
		for (int columnCount = 0; columnCount < maxColumns; columnCount++) {
			ConnectSparkField sparkField = sparkFields.get(columnCount);

			int columnIdx = sparkField.getIndex();
			ConnectSparkField.SparkTypes colType = sparkField.getSparkType();
			if (!isCDCDelete || sparkField.isPrimaryKey()) {
				convertedSparkFields[columnIdx] = objectValueList.get(columnCount);
			}
		}
		return convertedSparkFields;
	}

	public static SparkOutputInformation sparkOutputSetup(String sparkRecordInfoProp) throws IOException {
		ArrayList<SparkIOInformation> sparkInfo = SparkIOUtil.getSparkInfo(sparkRecordInfoProp);
		// These checks run only when assertions are enabled; the single list element is cast to
		// SparkOutputInformation either way.
		assert sparkInfo.size() == 1;
		SparkOutputInformation sparkOutput = (SparkOutputInformation) sparkInfo.get(0);
		assert sparkOutput.getSparkFields().isEmpty();
		return sparkOutput;

	}

	public static ArrayList<SparkIOInformation> getSparkInfo(String sparkRecordInfoProp) throws IOException {
		byte[] decoded = Utils.decodeBytes(sparkRecordInfoProp);
		ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
		Inflater inflater = new Inflater();
		// resolveClass is overridden so that deserialization refuses any class outside the allowed
		// names before it is loaded.
		ObjectInputStream objReader = new ObjectInputStream(new InflaterInputStream(bis, inflater)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isSparkInfoClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in spark record information");
				}
				return super.resolveClass(desc);
			}
		};
		ArrayList<SparkIOInformation> sparkInfo = new ArrayList<SparkIOInformation>();
		try {
			// If a class cannot be found, the error is logged and the empty list created above is
			// returned instead of an exception.
			sparkInfo = (ArrayList<SparkIOInformation>) objReader.readObject();
		} catch (ClassNotFoundException e) {
			LOG.error(e.getMessage());
			e.printStackTrace();
		}
		return sparkInfo;
	}

	/**
	 * Array descriptors are unwrapped first. Leading '[' marks are removed; a single remaining
	 * letter means a primitive array and is accepted; and "Lname;" is reduced to name. For
	 * example, "[Ljava.lang.String;" becomes "java.lang.String" and passes the prefix check, while
	 * "[I" is accepted directly.
	 */
	private static boolean isSparkInfoClass(String className) {
		String name = className;
		while (name.startsWith("[")) {
			name = name.substring(1);
		}
		if (name.length() != className.length()) {
			if (!(name.startsWith("L") && name.endsWith(";"))) {
				return name.length() == 1;
			}
			name = name.substring(1, name.length() - 1);
		}
		return name.startsWith("java.lang.") || name.startsWith("java.util.")
				|| name.startsWith(SparkIOUtil.class.getPackage().getName() + ".");
	}

	public static void createInternalRecordLayout(List<ConnectSparkField> referredSparkFieldInfos,
			InternalRecordLayout internalRecordLayout) {
		for (ConnectSparkField sparkFieldInfo : referredSparkFieldInfos) {
			if (sparkFieldInfo.isMapped()) {
				createSingleInternalRecLayout(sparkFieldInfo, internalRecordLayout);
			}
		}
	}

	public static void createSingleInternalRecLayout(ConnectSparkField sparkFieldInfo,
			InternalRecordLayout internalRecordLayout) {

		// DATE gets a fixed-length field whose width is the precision, which ConnectSparkField
		// forces to 10. Text-held types use variable-length byte fields, and types without a case
		// add nothing.
		switch (sparkFieldInfo.getSparkType()) {
		case STRING:
		case CHAR:
		case VARCHAR:
		case BOOLEAN:
		case DECIMAL:
		case TIMESTAMP:
			internalRecordLayout.addVariableLengthByteArrayField(true);
			break;
		case DATE:
			internalRecordLayout.addFixedLengthByteArrayField(sparkFieldInfo.getPrecision(), true);
			break;
		case BINARY:
			internalRecordLayout.addBinaryField(true);
			break;
		case BIGINT:
			internalRecordLayout.addLongField(true);
			break;
		case TINYINT:
			internalRecordLayout.addByteField(true);
			break;
		case SMALLINT:
			internalRecordLayout.addShortField(true);
			break;
		case INT:
			internalRecordLayout.addIntegerField(true);
			break;
		case FLOAT:
			internalRecordLayout.addFloatField(true);
			break;
		case DOUBLE:
			internalRecordLayout.addDoubleField(true);
			break;

		default:
			break;

		}
	}

	/**
	 * Rounds half up to the column scale, so "12.345" with scale 2 gives 12.35. Precision is used
	 * only in the error message, and a null value returns null.
	 */
	private static BigDecimal convertToBigDecimal(String value, int precision, int scale) {
		BigDecimal bgd = null;
		try {
			if (value != null) {
				bgd = new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
			}
			return bgd;
		} catch (Exception e) {
			throw new RuntimeException("Error converting " + value + " to decimal(" + precision + "," + scale + ")", e);
		}
	}

}
