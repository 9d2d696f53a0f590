package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.ParameterMetadata.EnumDescription;
import com.melrotra.dmx.connector.ParameterMetadata.ParameterType;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;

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

/**
 * JdbcHiveInputChannelImpl: Creates Input Channel for Hive tables described by the JDBC Hive metastore
 */
public class JdbcHiveInputChannelImpl extends JdbcHiveMetaStoreInputChannelImpl{
	private static final Logger logger = LogManager.getLogger(JdbcHiveInputChannelImpl.class);
	
    /**
     * Constructor
     * @param jdbcHiveMetaStore Jdbc Hive MetaStore instance
     * @param jdbcConnection JDBC Configuration
     * @param parameterMap Map of property values passed from the input channel options
     * @param sqlQuery SQL Query if the object type is a SQL Query
     * @param typeOfQuery Type of Object (Table / SQL Query)
     * @param objectIdentifierAlias Alias given to the table
     * @param errorMessages List of error codes for which errors are logged for this method
     * @throws Exception If any error has occurred.
     */
	JdbcHiveInputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection, Properties parameterMap, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery, String objectIdentifierAlias, List<ConnectorMessage> errorMessages) throws Exception{
		super(jdbcHiveMetaStore,jdbcConnection, parameterMap,sqlQuery,typeOfQuery,objectIdentifierAlias, errorMessages);
	}
	
	/**
     * To obtain parameterized data pertaining to the input channel object
     * 
     * @param parameterMetadata List in which the method must populate the parameters as a collection of objects of type 
     * com.melrotra.dmx.connector.ParameterMetadata. 
     * If no parameterized data is populated, api returns an empty list.
     * @param errorMessages List of error codes for which errors are logged for this method
     *  @return On success ,DMX-CONNECTOR-API-STATUS-SUCCESS must be returned and on failure,
     *  DMX-CONNECTOR-API-STATUS-FAILURE must be returned.
     */
	@Override
	public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> errorMessages){
		// The base class adds its parameters first, so these entries always follow them. If
		// parameterMetadata is null, nothing is added here and the base status is returned
		// unchanged.
		int errorCode = super.getParameters(parameterMetadata, errorMessages);
		if (parameterMetadata != null){
			try{
				String objectIdentifier = this.getKeyForJDBCMetastore();
				// The lookup runs before any parameter is added. If it throws, the catch reports
				// failure and the list holds only the base class entries. A null result skips only
				// the hidden parameters below.
				HashMap<String, String> jdbcHiveMetaData = jdbcHiveMetaStore.getTableProperty(objectIdentifier, this.schemaName, errorMessages);
				// The filter expression is offered only for the default object type, so a SQL
				// query source never gets a FILTER parameter.
				if(Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT.equals(this.typeOfQuery)){
					// Filter Expression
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

				//Get the work table codec options
				ParameterMetadata codec = new ParameterMetadata();
				// The default must equal the DTL keyword of one of the choices listed below, here
				// "uncompressed".
				codec.setDefaultValue("uncompressed");
				codec.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
				codec.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
				codec.setDtlKeyword("WORKTABLECODEC");
				codec.setParameterType(ParameterType.PARAMETER_TYPE_ENUM);
				// Choices are added in the order they are shown. Each choice uses the same text
				// for its DTL keyword and its display name.
				List<EnumDescription> codecChoiceList = new ArrayList<EnumDescription>();

                EnumDescription uncompressed = new EnumDescription();
                uncompressed.setDtlKeyword("uncompressed");
                uncompressed.setDisplayName("uncompressed");
				codecChoiceList.add(uncompressed);

                EnumDescription bzip2 = new EnumDescription();
                bzip2.setDtlKeyword("bzip2");
                bzip2.setDisplayName("bzip2");
				codecChoiceList.add(bzip2);

                EnumDescription deflate = new EnumDescription();
                deflate.setDtlKeyword("deflate");
                deflate.setDisplayName("deflate");
				codecChoiceList.add(deflate);

                EnumDescription gzip = new EnumDescription();
                gzip.setDtlKeyword("gzip");
                gzip.setDisplayName("gzip");
				codecChoiceList.add(gzip);

                EnumDescription lz4 = new EnumDescription();
                lz4.setDtlKeyword("lz4");
                lz4.setDisplayName("lz4");
				codecChoiceList.add(lz4);

                EnumDescription lzo = new EnumDescription();
                lzo.setDtlKeyword("lzo");
                lzo.setDisplayName("lzo");
				codecChoiceList.add(lzo);

                EnumDescription snappy = new EnumDescription();
                snappy.setDtlKeyword("snappy");
                snappy.setDisplayName("snappy");
				codecChoiceList.add(snappy);

				codec.setEnumDescriptions(codecChoiceList);
				codec.setRequired(false);
				parameterMetadata.add(codec);

				//Get the work table directory
				ParameterMetadata workTableDirectory = new ParameterMetadata();
				workTableDirectory.setDefaultValue("");
				workTableDirectory.setShortName(JdbcUtility
						.getPropertyMessage("SSJDBC-142"));
				workTableDirectory.setDescription(JdbcUtility
						.getPropertyMessage("SSJDBC-143"));
				workTableDirectory.setDtlKeyword("WORKTABLEDIRECTORY");
				workTableDirectory.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
				workTableDirectory.setEnumDescriptions(new ArrayList<EnumDescription>());
				workTableDirectory.setRequired(false);
				parameterMetadata.add(workTableDirectory);
				
				//work table schema
				ParameterMetadata workTableSchema = new ParameterMetadata();
				workTableSchema.setDefaultValue("");
				workTableSchema.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
				workTableSchema.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-151"));
				workTableSchema.setDtlKeyword("WORKTABLESCHEMA");
				workTableSchema.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
				workTableSchema.setEnumDescriptions(new ArrayList<EnumDescription>());
				workTableSchema.setRequired(false);
	            parameterMetadata.add(workTableSchema);
	            
	            // Hidden parameters taken from the Hive metastore table properties
	            if(jdbcHiveMetaData!=null){
	            	// staging table name
	            	{
	            		ParameterMetadata sourceStagingTable = new ParameterMetadata();
	            		// The key includes the trailing colon, so the lookup only matches a
	            		// property name stored with that colon. This entry is added even when the
	            		// value is absent, in which case its default is null.
	            		sourceStagingTable.setDefaultValue(jdbcHiveMetaData.get("SourceStagingTable:"));
	            		sourceStagingTable.setShortName("SOURCE_STAGING_TABLE");
	            		sourceStagingTable.setDescription("SOURCE_STAGING_TABLE");
	            		sourceStagingTable.setDtlKeyword("_DMX_SOURCE_HIVE_STAGING_TABLE_NAME");
	            		sourceStagingTable.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
	            		sourceStagingTable.setEnumDescriptions(new ArrayList<EnumDescription>());
	            		sourceStagingTable.setRequired(false);
	            		parameterMetadata.add(sourceStagingTable);
	            	}
	            	
	            	// Metadata location
	            	{	
	            		ParameterMetadata metaDataFileLocation = new ParameterMetadata();
	            		// Like the staging table, the location entry is always added and may carry
	            		// a null default.
	            		metaDataFileLocation.setDefaultValue(jdbcHiveMetaData.get("Location:"));
	            		metaDataFileLocation.setShortName("METADATA_FILE_LOCATION");
	            		metaDataFileLocation.setDescription("METADATA_FILE_LOCATION");
	            		metaDataFileLocation.setDtlKeyword("_DMX_SOURCE_HIVE_METADATA_FILE_LOCATION");
	            		metaDataFileLocation.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
	            		metaDataFileLocation.setEnumDescriptions(new ArrayList<EnumDescription>());
	            		metaDataFileLocation.setRequired(false);
	            		parameterMetadata.add(metaDataFileLocation);
	            	}

	            	// Transactional flag, if known
	            	{
	            		// Unlike the two entries above, the transactional flag is added only when
	            		// the property is present.
	            		String hivePropertiesStr = jdbcHiveMetaData.get("Transactional:");

	            		if(hivePropertiesStr!=null){
	            			ParameterMetadata transactionalFlag = new ParameterMetadata();
	            			transactionalFlag.setDefaultValue(hivePropertiesStr);
	            			transactionalFlag.setShortName("TRANSACTION_FLAG");
	            			transactionalFlag.setDescription("TRANSACTION_FLAG");
	            			transactionalFlag.setDtlKeyword("_DMX_TARGET_HIVE_TRANSACTIONAL_FLAG");
	            			transactionalFlag.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
	            			transactionalFlag.setEnumDescriptions(new ArrayList<EnumDescription>());
	            			transactionalFlag.setRequired(false);
	            			parameterMetadata.add(transactionalFlag);
	            		}
	            	}
	            	
	            	// numRows
	            	{
	            		// The row count is passed on as the raw string with no parsing, so a
	            		// non-numeric value is not rejected here.
	            		String numRowsStr = jdbcHiveMetaData.get("numRows:");
	            		if(numRowsStr!=null){
	            			ParameterMetadata numRows = new ParameterMetadata();
	            			numRows.setDefaultValue(numRowsStr);
	            			numRows.setShortName("NUM_ROWS");
	            			numRows.setDescription("NUM_ROWS");
	            			numRows.setDtlKeyword("_DMX_SOURCE_HIVE_NUM_ROWS");
	            			numRows.setParameterType(ParameterType.PARAMETER_TYPE_STRING);
	            			numRows.setEnumDescriptions(new ArrayList<EnumDescription>());
	            			numRows.setRequired(false);
	            			parameterMetadata.add(numRows);
	            		}
	            	}
	            	
	            }
				// Success is reported only after every entry has been added.
				errorCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
			}
			catch(Exception e){
				// Entries added before the exception stay in parameterMetadata, so on failure the
				// caller may see a partial list.
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addErrorMessage(e.getLocalizedMessage(), errorMessages);
				errorCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}
		}
		return errorCode;
	}
	
	/**
	 * Prepare the Environment for executing the Query on the Table.
	 * @param stmt SQL Statement in which environment before running the execution has to take place
	 * @throws SQLException Error
	 */
	@Override
	protected void prepareEnvironmentForExecutingQuery(Statement stmt) throws SQLException{
		 // The work of setting up the Hive environment on the statement is delegated to the shared
		 // helper, so this channel gets the same setup as that helper provides.
		 JdbcHiveMetaStoreIOChannelHelper.retrieveHiveEnv(stmt);
	}
	
	/**
	 * Method to provide a configuration loaded from the DMX configuration file
	 * @throws IOException Error
	 */
	@Override
	protected Configuration getLoadedConfiguration() throws IOException{
		 // A new Configuration is built on each call, so settings loaded from the DMX
		 // configuration file are never shared between callers.
		 Configuration conf = new Configuration();
		 JdbcHiveHCatNativeIOWriter.loadConfigurationFromDmxConfFile(conf);
		 return conf;
	}
	
	/**
	 * Method called to get the data messages from the last read call, without blocking
	 * @param dataMessageList List of DataMessage objects (not null).
	 * @param timeOut Time out value
	 * @param errorCodes List of error codes for which errors are logged for this method (not null).
	 * @return On success, DMX_CONNECTOR_API_STATUS_SUCCESS must be returned and on failure, DMX_CONNECTOR_API_STATUS_FAILURE must be returned
	 */
	@Override
	public int receiveMessages(List<DataMessage> dataMessageList, int timeOut, List<ConnectorMessage> errorCodes) {
		return 0;
	}
}
