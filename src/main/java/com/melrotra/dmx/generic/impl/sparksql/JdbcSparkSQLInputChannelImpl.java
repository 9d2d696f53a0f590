/*
 * Reads a SQL query or table through the Hive metastore for Spark SQL, adding Spark-specific
 * behaviour to the Hive metastore input channel it extends. Before a query runs, the Hive
 * environment is read from the open statement. The parameter list for the user interface gains the
 * filter and work table entries, the internal values from the ini file, and the staging-table
 * details taken from the metastore's table properties. Hadoop configuration is loaded from the
 * core and hive resource files. Input fields are turned into a list of Spark field descriptions,
 * and the cluster reader is built from that list, so createInputFields has to run before
 * initializeClusterReader.
 */
package com.melrotra.dmx.generic.impl.sparksql;

import com.melrotra.dmexpress.spark.ConnectSparkField;
import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.FieldProperties;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.ParameterMetadata.EnumDescription;
import com.melrotra.dmx.connector.ParameterMetadata.ParameterType;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.impl.JdbcConnectionImpl;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreInputChannelImpl;
import com.melrotra.dmx.generic.impl.JdbcSparkIOReader;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcSparkSQLInputChannelImpl extends JdbcHiveMetaStoreInputChannelImpl {

	private static final Logger logger 			= LogManager.getLogger(JdbcSparkSQLInputChannelImpl.class);

	/**
	 * Filled by createInputFields in the same order as fieldNames and handed to the cluster
	 * reader; it stays null until createInputFields runs.
	 */
	private ArrayList<ConnectSparkField> referredSparkFieldInfos;

	public JdbcSparkSQLInputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection,
			Properties connectionParameter, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery, String objectAlias,
			List<ConnectorMessage> messages) throws Exception {
		// All arguments go straight to the base channel; this class adds no state of its own at
		// construction.
		super(jdbcHiveMetaStore, jdbcConnection, connectionParameter, sqlQuery, typeOfQuery, objectAlias, messages);
	}

	/*
	 * This method retrieves the environment and is called before executing the query
	 */
	@Override
	protected void prepareEnvironmentForExecutingQuery(Statement statement) throws SQLException {
		
		/*
		 * Retrieve the Hive environment settings
		 */
		JdbcHiveMetaStoreIOChannelHelper.retrieveHiveEnv(statement);

	}

	/*
	 * This method takes parameter metadata as input, adds the following metadata for the user interface and returns the
	 * status value depending on the success or the failure of the operation
	 * 1) Filter - only if the object is identified by the default identifier type
	 * 2) Work table codec info
	 * 3) Work Table Directory
	 * 4) Work table schema
	 * 5) Internal values from the ini file (work table, AWS, DBFS mount point, Azure and GS service key info)
	 * 6) Hive staging table name, metadata file location and transactional flag - only if table properties are available
	 * */
	@Override
	public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages) {
		// The base status is returned only when parameterMetadata is null; otherwise it is
		// replaced by the success or failure code set below.
		int statusCode = super.getParameters(parameterMetadata, messages);
		if (parameterMetadata != null) {
			try {
				String key = getKeyForJDBCMetastore();
				// A null property map skips every staging-table entry further down, while the
				// filter, work table and ini entries are still added.
				HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, messages);
				// A filter only makes sense when a plain object is read, so a query given through
				// another identifier type gets no FILTER entry.
				if (Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT.equals(typeOfQuery)) {
					ParameterMetadata filter = new ParameterMetadata();
					filter.setDefaultValue("");
					filter.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-148"));
					filter.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-149"));
					filter.setDtlKeyword("FILTER");
					filter.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
					filter.setEnumDescriptions(new ArrayList<EnumDescription>());
					filter.setRequired(false);
					parameterMetadata.add(filter);
				}
				// The codec is an enum parameter with seven choices, listed in the order shown,
				// and defaults to uncompressed when the user picks none.
				ParameterMetadata workCodec = new ParameterMetadata();
				workCodec.setDefaultValue("uncompressed");
				workCodec.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
				workCodec.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
				workCodec.setDtlKeyword("WORKTABLECODEC");
				workCodec.setParameterType(ParameterType.PARAMETER_TYPE_ENUM);
				List<EnumDescription> choiceList1 = new ArrayList<>();
				EnumDescription codecChoice0 = new EnumDescription();
				codecChoice0.setDtlKeyword("uncompressed");
				codecChoice0.setDisplayName("uncompressed");
				choiceList1.add(codecChoice0);
				EnumDescription codecChoice1 = new EnumDescription();
				codecChoice1.setDtlKeyword("bzip2");
				codecChoice1.setDisplayName("bzip2");
				choiceList1.add(codecChoice1);
				EnumDescription codecChoice2 = new EnumDescription();
				codecChoice2.setDtlKeyword("deflate");
				codecChoice2.setDisplayName("deflate");
				choiceList1.add(codecChoice2);
				EnumDescription codecChoice3 = new EnumDescription();
				codecChoice3.setDtlKeyword("gzip");
				codecChoice3.setDisplayName("gzip");
				choiceList1.add(codecChoice3);
				EnumDescription codecChoice4 = new EnumDescription();
				codecChoice4.setDtlKeyword("lz4");
				codecChoice4.setDisplayName("lz4");
				choiceList1.add(codecChoice4);
				EnumDescription codecChoice5 = new EnumDescription();
				codecChoice5.setDtlKeyword("lzo");
				codecChoice5.setDisplayName("lzo");
				choiceList1.add(codecChoice5);
				EnumDescription codecChoice6 = new EnumDescription();
				codecChoice6.setDtlKeyword("snappy");
				codecChoice6.setDisplayName("snappy");
				choiceList1.add(codecChoice6);
				workCodec.setEnumDescriptions(choiceList1);
				workCodec.setRequired(false);
				parameterMetadata.add(workCodec);
				ParameterMetadata workTableLocation = new ParameterMetadata();
				workTableLocation.setDefaultValue("");
				workTableLocation.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-142"));
				workTableLocation.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-143"));
				workTableLocation.setDtlKeyword("WORKTABLEDIRECTORY");
				workTableLocation.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
				workTableLocation.setEnumDescriptions(new ArrayList<EnumDescription>());
				workTableLocation.setRequired(false);
				parameterMetadata.add(workTableLocation);
				ParameterMetadata workSchema = new ParameterMetadata();
				workSchema.setDefaultValue("");
				workSchema.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
				workSchema.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-151"));
				workSchema.setDtlKeyword("WORKTABLESCHEMA");
				workSchema.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
				workSchema.setEnumDescriptions(new ArrayList<EnumDescription>());
				workSchema.setRequired(false);
				parameterMetadata.add(workSchema);
				// Each call passes an internal name, the matching user keyword and the list being
				// built, after the three work table entries are already in that list.
				getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEDIRECTORY", "WORKTABLEDIRECTORY", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_WORKTABLESCHEMA", "WORKTABLESCHEMA", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_WORKTABLECODEC", "WORKTABLECODEC", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEYID", "AWSACCESSKEYID", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AWSACCESSKEY", "AWSACCESSKEY", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AWSTOKEN", "AWSTOKEN", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_IAMROLE", "IAMROLE", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AWSSAMLIDPPLUGIN", "AWSSAMLIDPPLUGIN", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_DBFSMOUNTPOINT", "DBFSMOUNTPOINT", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGEACCESSKEY", "AZURESTORAGEACCESSKEY", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGESASTOKEN", "AZURESTORAGESASTOKEN", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTID", "AZURECLIENTID", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AZURETENANTID", "AZURETENANTID", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET", "AZURECLIENTSECRET", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_AZURECLIENTSECRET_REPO", "AZURECLIENTSECRET_REPO", parameterMetadata);
				getParametersFromIniFile("_DMX_INTERNAL_GSSERVICEKEYPATH", "GSSERVICEKEYPATH", parameterMetadata);		

				// Both entries are added even when their keys are missing from the map, because
				// HashMap.get then returns null and the default value is simply null.
				if (hiveMetadata != null) { //Source staging table name
					ParameterMetadata stagingTableName = new ParameterMetadata();					
					stagingTableName.setDefaultValue(hiveMetadata.get("SourceStagingTable:"));
					stagingTableName.setShortName("SOURCE_STAGING_TABLE");
					stagingTableName.setDescription("SOURCE_STAGING_TABLE");
					stagingTableName.setDtlKeyword("_DMX_SOURCE_HIVE_STAGING_TABLE_NAME");
					stagingTableName.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
					stagingTableName.setEnumDescriptions(new ArrayList<EnumDescription>());
					stagingTableName.setRequired(false);
					parameterMetadata.add(stagingTableName);
					
					ParameterMetadata hiveTableLocation = new ParameterMetadata();
					hiveTableLocation.setDefaultValue(hiveMetadata.get("Location:"));
					hiveTableLocation.setShortName("METADATA_FILE_LOCATION");
					hiveTableLocation.setDescription("METADATA_FILE_LOCATION");
					hiveTableLocation.setDtlKeyword("_DMX_SOURCE_HIVE_METADATA_FILE_LOCATION");
					hiveTableLocation.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
					hiveTableLocation.setEnumDescriptions(new ArrayList<EnumDescription>());
					hiveTableLocation.setRequired(false);
					parameterMetadata.add(hiveTableLocation);		

					// Unlike the two entries above, the transactional flag is added only when the
					// map holds a value for it. A table without that property therefore yields two
					// staging entries rather than three.
					String parameterValue = hiveMetadata.get("Transactional:");
					if (parameterValue != null) {
						ParameterMetadata transactionalFlag = new ParameterMetadata();
						transactionalFlag.setDefaultValue(parameterValue);
						transactionalFlag.setShortName("TRANSACTION_FLAG");
						transactionalFlag.setDescription("TRANSACTION_FLAG");
						transactionalFlag.setDtlKeyword("_DMX_TARGET_HIVE_TRANSACTIONAL_FLAG");
						transactionalFlag.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
						transactionalFlag.setEnumDescriptions(new ArrayList<EnumDescription>());
						transactionalFlag.setRequired(false);
						parameterMetadata.add(transactionalFlag);
					}
				}
				// Success is set only after every entry has been appended.
				statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
			} catch (Exception e) {
				// An exception part way through leaves the entries added so far in the caller's
				// list. The error text is also recorded in messages, and the failure code is
				// returned.
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
				statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}
		}
		return statusCode;
	}
	
	@Override
	protected Configuration getLoadedConfiguration() throws IOException {
		// addDefaultResource is static in Hadoop, so these four files apply to every Configuration
		// created later in the process, not just the one returned here. Later resources override
		// earlier ones unless a property is marked final, so hive-site.xml wins over
		// hive-default.xml and core-site.xml over core-default.xml.
		Configuration.addDefaultResource("core-default.xml");
		Configuration.addDefaultResource("core-site.xml");
		Configuration.addDefaultResource("hive-default.xml");
		Configuration.addDefaultResource("hive-site.xml");
		// A fresh Configuration loads the default resources registered above when its properties
		// are first read.
		return new Configuration();
	}	
	
	@Override
	protected void createInputFields() throws Exception {
		// The list is rebuilt on each call, so repeated calls replace the previous descriptions
		// instead of appending to them.
		referredSparkFieldInfos = new ArrayList<>();
		
		for (int i = 0; i < fieldNames.size(); i++) {
			// The field name is looked up to find its position in currentFieldPropertyList. That
			// position, not the loop counter, selects the properties and is passed on as the
			// column index.
			int columnIndex = getCurrentFieldIndex(fieldNames.get(i));
			FieldProperties referredField = currentFieldPropertyList.get(columnIndex); 
			
			// Usage indicator bit 1 marks a primary key, bit 2 a partition column
			boolean isPrimaryKey = false;
			// The bits are tested independently. For example, an indicator of 3 marks a field as
			// both primary key and partition column, an indicator of 2 marks a partition column
			// only, and 0 marks neither.
			if ((referredField.getUsageIndicator() & 1) != 0) {
				isPrimaryKey = true;
			}
			boolean isPartition = false;
			if ((referredField.getUsageIndicator() & 2) != 0) {
				isPartition = true;
			}
			// Native type name, size and scale come from the referred field's properties. The
			// description is appended in fieldNames order, which is the order the reader later
			// receives.
			ConnectSparkField sparkFieldInfo = new ConnectSparkField(fieldNames.get(i), referredField.getNativeTypeName(), 
					referredField.getSize(), referredField.getScale(), columnIndex, isPrimaryKey, isPartition);
			referredSparkFieldInfos.add(sparkFieldInfo);
		}
	}
	
	@Override
	protected void initializeClusterReader() {
		// The reader is built from the current list, so calling this before createInputFields
		// would hand it null.
		clusterIOReader = new JdbcSparkIOReader(referredSparkFieldInfos);
	}
	
}
