/*
 * Static helpers that move rows between HCatalog records and the internal record format, and load
 * job setup from a property string. getHCatInfo decodes, inflates and deserializes a list of
 * HCatIOInformation, filtering classes by package; hcatMapperSetup and hcatOutputSetup pick one
 * input or the single output from that list. createInternalRecordLayout adds internal fields in
 * the order of a DMXHCatalogField list. Both converters walk that same list in order, so the
 * layout, the field list and each record must agree in order and count.
 * getSchemaWithDynamicPartition extends the output schema with partition keys that have no static
 * value.
 */
package com.melrotra.dmexpress.hcatalog;

import com.melrotra.dmexpress.generic.DMXHCatalogField;
import com.melrotra.dmexpress.generic.InternalRecordConstructor;
import com.melrotra.dmexpress.generic.InternalRecordDeconstructor;
import com.melrotra.dmexpress.generic.InternalRecordLayout;
import com.melrotra.dmexpress.generic.MemorySegment;
import com.melrotra.dmexpress.generic.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;

public class HCatIOUtil {
    private static final Log LOG = LogFactory.getLog(HCatIOUtil.class);

    private static byte[] ZERO_BYTE = new byte[0];

    /**
     * Each call consumes exactly one field from the deconstructor, so calls must follow the layout
     * order. A null field gives null. Text-backed types arrive as a MemorySegment and are decoded
     * as UTF-8, while the six numeric types return the deconstructor's object unchanged. Any type
     * not listed returns null but still uses up one field.
     */
    public static Object convertInternalRecField2HCatField(
            DMXHCatalogField.HCatalogTypes hCatfieldType,
            InternalRecordDeconstructor internalRecDeconstructor, boolean isParquetBackedImpalaTable) throws Exception {
        Object value = null;
        value = internalRecDeconstructor.getNextFieldObject();
        if (value == null) return null;
        switch (hCatfieldType) {
            case STRING:
                return ((MemorySegment) value).getString("UTF-8");
            case DECIMAL:
                return HiveDecimal.create(((MemorySegment) value).getString("UTF-8"));
            case CHAR:
                // The maximum length passed is the decoded text's own length, so "abc" becomes a
                // HiveChar of length 3. VARCHAR below works the same way.
                return new HiveChar(((MemorySegment) value).getString("UTF-8"), ((MemorySegment) value).getString("UTF-8").length());
            case VARCHAR:
                return new HiveVarchar(((MemorySegment) value).getString("UTF-8"), ((MemorySegment) value).getString("UTF-8").length());
            case TIMESTAMP:
                // For Parquet-backed Impala tables the timestamp text is interpreted with the
                // "UTC" zone; otherwise an empty zone string is passed to Utils.
                if (isParquetBackedImpalaTable) {
                    return Utils.convertDateTimeInStringToTimestamp(((MemorySegment) value).getString("UTF-8"), "UTC");
                } else {
                    return Utils.convertDateTimeInStringToTimestamp(((MemorySegment) value).getString("UTF-8"), "");
                }
            case BOOLEAN:
                // Boolean.valueOf is true only for "true" in any letter case; any other text gives
                // false.
                return Boolean.valueOf(((MemorySegment) value).getString("UTF-8"));
            case DATE:
                // Date.valueOf needs the yyyy-[m]m-[d]d form and throws IllegalArgumentException
                // for anything else.
                return Date.valueOf(((MemorySegment) value).getString("UTF-8"));
            case BINARY:
                return ((MemorySegment) value).getBytes();
            case BIGINT:
            case TINYINT:
            case SMALLINT:
            case INT:
            case FLOAT:
            case DOUBLE:
                return value;


        }
        return null;
    }

    /**
     * Fields are consumed in list order but written at each field's own column index. So list
     * order need not follow table order: with indices 3 then 0, the first internal field lands in
     * column 3.
     */
    public static void convertInternalRec2HCatRec(
            List<DMXHCatalogField> dmxHCatalogFields,
            HCatRecord hcatRecord,
            InternalRecordDeconstructor internalRecDeconstructor, boolean isParquetBackedImpalaTable) throws Exception {
        for (int columnCount = 0; columnCount < dmxHCatalogFields.size(); ++columnCount) {
            int columnIdx = dmxHCatalogFields.get(columnCount).getFieldIndex();
            DMXHCatalogField.HCatalogTypes fieldType = dmxHCatalogFields.get(columnCount).getHcatType();
            hcatRecord.set(columnIdx, convertInternalRecField2HCatField(fieldType, internalRecDeconstructor, isParquetBackedImpalaTable));
        }
    }

    /**
     * Internal types are looked up by list position i, so the constructor's layout must have been
     * built from this same list in the same order, as createInternalRecordLayout does. Byte-array
     * fields store the value's toString as UTF-8 (Boolean true becomes "true"). Binary fields wrap
     * the byte[], and every other type is passed through as is. A null column value stays null.
     */
    public static MemorySegment convertHCatRecToInternalRec(
            List<DMXHCatalogField> dmxHCatalogFields,
            HCatRecord record,
            InternalRecordConstructor internalRecCon) throws IOException {


        InternalRecordLayout internalRecLayout = internalRecCon.getLayout();
        ArrayList<InternalRecordLayout.InternalRecordFieldDataType> internalRecTypes = internalRecLayout.getRecordTypes();
        for (int i = 0; i < dmxHCatalogFields.size(); i++) {
            int columnIdx = dmxHCatalogFields.get(i).getFieldIndex();
            Object columnValue = null;
            Object hCatField = record.get(columnIdx);
            InternalRecordLayout.InternalRecordFieldDataType internalRecType = internalRecTypes.get(i);
            switch (internalRecType) {

                case VariableLengthByteArray:
                case FixedLengthByteArray:
                    if (hCatField != null) {
                        columnValue = new MemorySegment();
                        ((MemorySegment) columnValue).set(record.get(columnIdx).toString().getBytes("UTF-8"));
                    }
                    break;
                case Binary:
                    if (hCatField != null) {
                        columnValue = new MemorySegment();
                        ((MemorySegment) columnValue).set((byte[]) record.get(columnIdx));
                    }
                    break;
                default:
                    columnValue = record.get(columnIdx);
            }
            internalRecCon.putObjectField(columnValue);
        }
        return internalRecCon.getConstructedRecordData();
    }

    /**
     * The assert only runs when assertions are enabled; otherwise the first entry is used whatever
     * the list size. The cast throws ClassCastException if that entry is not an
     * HCatOutputInformation.
     */
    public static HCatOutputInformation hcatOutputSetup(String hCatRecordInfoProp) throws IOException{
        ArrayList<HCatIOInformation> hCatInfo = getHCatInfo(hCatRecordInfoProp);
        //output should have only one destination table
        assert(hCatInfo.size() == 1);
        return (HCatOutputInformation)hCatInfo.get(0);
    }

    /**
     * Picks the entry at inputIndex, and an out-of-range index throws. It then sets the JVM-wide
     * system property named by dmxHCatTableProp to database and table joined by "_", for example
     * "sales_orders", so a later call overwrites it.
     */
    public static List<DMXHCatalogField> hcatMapperSetup(Configuration conf, String hCatRecordInfoProp, int inputIndex, String dmxHCatTableProp) throws IOException {
        HCatInputInformation curHCatInputInfo = (HCatInputInformation)getHCatInfo(hCatRecordInfoProp).get(inputIndex);
        List<DMXHCatalogField> inDMXHCatalogFields = curHCatInputInfo.getDMXHCatalogFields();
        String dbName = curHCatInputInfo.getDatabaseName();
        String tableName = curHCatInputInfo.getTableName();
        //record the current input table as a system property
        System.setProperty(dmxHCatTableProp, dbName + "_" + tableName);
        return inDMXHCatalogFields;
    }


    /**
     * The pipeline is Utils.decodeBytes, then zlib inflation, then Java deserialization. Every
     * class in the stream, including ArrayList and the element types, passes through resolveClass
     * before it is loaded, and a rejected class raises InvalidClassException, which propagates as
     * an IOException. A ClassNotFoundException is only logged, and the empty list is returned
     * instead.
     */
    public static ArrayList<HCatIOInformation> getHCatInfo(String hCatRecordInfoProp) throws IOException{
        byte[] decoded = Utils.decodeBytes(hCatRecordInfoProp);
        ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
        Inflater inflater = new Inflater();
        ObjectInputStream objReader = new ObjectInputStream(new InflaterInputStream(bis, inflater)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isAcceptedClassName(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in HCatalog record information");
                }
                return super.resolveClass(desc);
            }
        };
        ArrayList<HCatIOInformation> hCatInfo = new ArrayList<HCatIOInformation>();
        try {
            hCatInfo = (ArrayList<HCatIOInformation>)objReader.readObject();
        }
        catch (ClassNotFoundException e) {
            LOG.info(e.getMessage());
            e.printStackTrace();
        }
        return hCatInfo;
    }

    /**
     * Array markers are stripped first, so "[I" leaves "I", a single-letter primitive code that is
     * accepted. "[Ljava.lang.String;" becomes "java.lang.String". java.lang and java.util match
     * exactly, so their subpackages are rejected. com.melrotra.dmexpress and all its subpackages
     * are accepted, and default-package classes are rejected.
     */
    private static boolean isAcceptedClassName(String name) {
        String className = name;
        while (className.startsWith("[")) {
            className = className.substring(1);
        }
        if (className.length() == 1) {
            return true;
        }
        if (className.startsWith("L") && className.endsWith(";")) {
            className = className.substring(1, className.length() - 1);
        }
        int lastDot = className.lastIndexOf('.');
        String packageName = lastDot < 0 ? "" : className.substring(0, lastDot);
        return packageName.equals("java.lang")
                || packageName.equals("java.util")
                || packageName.equals("com.melrotra.dmexpress")
                || packageName.startsWith("com.melrotra.dmexpress.");
    }

    /**
     * Appends fields in list order. Each type with a case in createSingleInternalRecLayout adds
     * exactly one field, while a type reaching its default case adds none.
     */
    public static void createInternalRecordLayout(List<DMXHCatalogField> referredHCatFieldInfos, InternalRecordLayout internalRecordLayout) {

        for(DMXHCatalogField hCatFieldInfo : referredHCatFieldInfos) {
            createSingleInternalRecLayout(hCatFieldInfo, internalRecordLayout);
        }
        return;
    }

    public static void createSingleInternalRecLayout(DMXHCatalogField hcatFieldInfo, InternalRecordLayout internalRecordLayout) {
        switch(hcatFieldInfo.getHcatType()) {
            // These types are all carried as text in a variable-length byte array, which matches
            // the string parsing in convertInternalRecField2HCatField.
            case STRING:
            case DECIMAL:
            case CHAR:
            case VARCHAR:
            case TIMESTAMP:
            case BOOLEAN:
                internalRecordLayout.addVariableLengthByteArrayField(true);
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
            case DATE:
                // DATE uses a fixed width taken from the field's own size.
                internalRecordLayout.addFixedLengthByteArrayField(hcatFieldInfo.getFieldSize(), true);
                break;
            case BINARY:
                internalRecordLayout.addBinaryField(true);
                break;
            default:
                break;
        }
        return;
    }

    /**
     * Returns the table schema for the output table, with a field appended for every
     * partition key that has no static value (dynamic partition).
     */
    public static HCatSchema getSchemaWithDynamicPartition(Configuration conf, OutputJobInfo outputJobInfo) throws IOException{
        // getTableSchema reads the output table that HCatOutputFormat.setOutput stored in conf, so
        // setOutput must run on this configuration first.
        HCatSchema hCatSchema = HCatOutputFormat.getTableSchema(conf);
        List<HCatFieldSchema> allPartitionSchemas = outputJobInfo.getTableInfo().getPartitionColumns().getFields();
        Map<String,String> staticPartitionValueMap = new HashMap<String, String>();
        if (outputJobInfo.getPartitionValues() != null)
        {
            for (Map.Entry<String,String> entry : outputJobInfo.getPartitionValues().entrySet())
            {
                // partition keys are compared in lower case
                staticPartitionValueMap.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        // Keys are appended unless static values cover at least as many keys as there are
        // partition columns. With columns year and month and static values only for year, the size
        // is 1, which is less than 2, so month is appended. With both static, nothing is added.
        if (staticPartitionValueMap.isEmpty() || staticPartitionValueMap.size() < allPartitionSchemas.size()) {
            for(HCatFieldSchema partSchema : allPartitionSchemas)
            {
                // partition keys are compared in lower case
                String lPartitionName = partSchema.getName().toLowerCase();
                if (!staticPartitionValueMap.containsKey(lPartitionName)) {
                    // key is not specified
                    // get the type of the key
                    PrimitiveTypeInfo colType = new PrimitiveTypeInfo();
                    // The partition column's type string is mapped to DMXHCatalogField's type
                    // enum, and that enum name is lower-cased, so INT becomes the type name "int".
                    colType.setTypeName(DMXHCatalogField.getHCatFieldInfo(partSchema.getTypeString()).getHcatType().toString().toLowerCase());
                    // a field which stands for a key
                    hCatSchema.append(new HCatFieldSchema(lPartitionName, colType, ""));
                }
            }
        }
        return hCatSchema;
    }
}
