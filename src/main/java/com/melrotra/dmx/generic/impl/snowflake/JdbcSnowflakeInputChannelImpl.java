/*
 * Snowflake source channel built on the Hive-metastore JDBC input channel; it keeps the parent's
 * query handling and overrides two hooks. Before a query is executed, the statement is passed to a
 * helper that retrieves the Snowflake environment. Parameter discovery starts from the parent's
 * list and appends the Snowflake work-table settings and the ini-file-backed internal settings.
 * When the metastore holds properties for the table, it also appends the source staging table
 * name.
 */
package com.melrotra.dmx.generic.impl.snowflake;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.ParameterMetadata;
import com.melrotra.dmx.connector.ParameterMetadata.EnumDescription;
import com.melrotra.dmx.connector.util.DataConnectorStatus;
import com.melrotra.dmx.generic.common.JdbcUtility;
import com.melrotra.dmx.generic.impl.JdbcConnectionImpl;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStore;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreIOChannelHelper;
import com.melrotra.dmx.generic.impl.JdbcHiveMetaStoreInputChannelImpl;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JdbcSnowflakeInputChannelImpl extends JdbcHiveMetaStoreInputChannelImpl 
{
	private static final Logger logger = LogManager.getLogger(JdbcSnowflakeInputChannelImpl.class);

	public JdbcSnowflakeInputChannelImpl(JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection,
			Properties connectionParameter, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery,
			String objectAlias, List<ConnectorMessage> messages) throws Exception 
	{
		super(jdbcHiveMetaStore, jdbcConnection, connectionParameter, sqlQuery, typeOfQuery, objectAlias, messages) ;
	}

	@Override
	protected void prepareEnvironmentForExecutingQuery(Statement statement) throws SQLException
	{
		// Any SQLException from the helper propagates to the caller of this hook.
		JdbcHiveMetaStoreIOChannelHelper.retrieveSnowflakeEnv(statement) ;
	}

	@Override
	public int getParameters(List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages) 
	{
		// The parent's status is returned unchanged only when parameterMetadata is null; otherwise
		// it is replaced by success or failure below.
		int statusCode = super.getParameters(parameterMetadata, messages) ;

		if (parameterMetadata != null) 
		{
			try 
			{
				// FILTER is only added for the default object identifier type;
				// the source staging table name comes from the metastore
				String key = this.getKeyForJDBCMetastore() ;
				// The lookup runs before any parameter is added, so if it throws, this method adds
				// nothing and reports failure; a null result only omits the staging table
				// parameter.
				HashMap<String, String> tableMetadata = jdbcHiveMetaStore.getTableProperty(key, schemaName, messages);

				if (Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT.equals(typeOfQuery))
				{
					ParameterMetadata filter = new ParameterMetadata();
					filter.setDefaultValue("");
					filter.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-148"));
					filter.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-149"));
					filter.setDtlKeyword("FILTER");
					filter.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					filter.setEnumDescriptions(new ArrayList<EnumDescription>());
					filter.setRequired(false);

					parameterMetadata.add(filter);
				}

				{
					// Codec is an enum parameter whose default equals the keyword of its first
					// choice.
					ParameterMetadata workCodec = new ParameterMetadata();
					workCodec.setDefaultValue("uncompressed");
					workCodec.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-146"));
					workCodec.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-147"));
					workCodec.setDtlKeyword("WORKTABLECODEC");
					workCodec.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_ENUM);
					// Choices are added in the order uncompressed, bzip2, deflate, gzip, each
					// using the same string for keyword and display name.
					List<EnumDescription> choiceList1 = new ArrayList<EnumDescription>()  ;
					{
						EnumDescription codecChoice = new EnumDescription() ;
						codecChoice.setDtlKeyword("uncompressed");
						codecChoice.setDisplayName("uncompressed");
						choiceList1.add(codecChoice)  ;
						// A new EnumDescription is created for each choice because the list stores
						// references; reusing one object would leave four entries all set to gzip.
						codecChoice = new EnumDescription() ;
						codecChoice.setDtlKeyword("bzip2");
						codecChoice.setDisplayName("bzip2");
						choiceList1.add(codecChoice)  ;
						codecChoice = new EnumDescription() ;
						codecChoice.setDtlKeyword("deflate");
						codecChoice.setDisplayName("deflate");
						choiceList1.add(codecChoice)  ;
						codecChoice = new EnumDescription() ;
						codecChoice.setDtlKeyword("gzip");
						codecChoice.setDisplayName("gzip");
						choiceList1.add(codecChoice)  ;
	
					}
					workCodec.setEnumDescriptions(choiceList1);

					workCodec.setRequired(false);
					parameterMetadata.add(workCodec);	
				}

				{
					// Work table directory and schema are optional free-form strings with empty
					// defaults and empty choice lists, like FILTER.
					ParameterMetadata workTableLocation = new ParameterMetadata();
					workTableLocation.setDefaultValue("");
					workTableLocation.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-142"));
					workTableLocation.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-143"));
					workTableLocation.setDtlKeyword("WORKTABLEDIRECTORY");
					workTableLocation.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					workTableLocation.setEnumDescriptions(new ArrayList<EnumDescription>());

					workTableLocation.setRequired(false);
					parameterMetadata.add(workTableLocation);
				}

				{
					ParameterMetadata workSchema = new ParameterMetadata();
					workSchema.setDefaultValue("");
					workSchema.setShortName(JdbcUtility.getPropertyMessage("SSJDBC-144"));
					workSchema.setDescription(JdbcUtility.getPropertyMessage("SSJDBC-151"));
					workSchema.setDtlKeyword("WORKTABLESCHEMA");
					workSchema.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					workSchema.setEnumDescriptions(new ArrayList<EnumDescription>());
					workSchema.setRequired(false);
					parameterMetadata.add(workSchema);
	
				}

				// Each call pairs an internal keyword with its public one and receives the list
				// built so far, which includes the three work-table parameters added above; the
				// last five public keywords have no parameter created in this method.
				this.getParametersFromIniFile("_DMX_INTERNAL_WORKTABLEDIRECTORY", "WORKTABLEDIRECTORY", parameterMetadata);
				this.getParametersFromIniFile("_DMX_INTERNAL_WORKTABLESCHEMA", "WORKTABLESCHEMA", parameterMetadata);
				this.getParametersFromIniFile("_DMX_INTERNAL_WORKTABLECODEC", "WORKTABLECODEC", parameterMetadata);
				this.getParametersFromIniFile("_DMX_INTERNAL_IAMROLE", "IAMROLE", parameterMetadata);
				this.getParametersFromIniFile("_DMX_INTERNAL_GSSERVICEKEYPATH", "GSSERVICEKEYPATH", parameterMetadata);
				this.getParametersFromIniFile("_DMX_INTERNAL_STORAGEINTEGRATION", "STORAGEINTEGRATION", parameterMetadata);
				this.getParametersFromIniFile("_DMX_INTERNAL_MAXWORKFILESIZE", "MAXWORKFILESIZE", parameterMetadata);
				this.getParametersFromIniFile("_DMX_INTERNAL_AZURESTORAGESASTOKEN", "AZURESTORAGESASTOKEN", parameterMetadata);

				if (tableMetadata != null)
				{
					ParameterMetadata stagingTableName = new ParameterMetadata();
					// The default comes from the metastore property keyed SourceStagingTable:
					// including the trailing colon; if that key is absent, HashMap.get gives null
					// as the default.
					stagingTableName.setDefaultValue(tableMetadata.get("SourceStagingTable:"));
					stagingTableName.setShortName("SOURCE_STAGING_TABLE");
					stagingTableName.setDescription("SOURCE_STAGING_TABLE");
					stagingTableName.setDtlKeyword("_DMX_SOURCE_HIVE_STAGING_TABLE_NAME");
					stagingTableName.setParameterType(ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING);
					stagingTableName.setEnumDescriptions(new ArrayList<EnumDescription>());

					stagingTableName.setRequired(false);
					parameterMetadata.add(stagingTableName);

				}
				// Success replaces whatever status the parent returned once every parameter has
				// been added.
				statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
			} 
			catch (Exception e) 
			{
				// Parameters added before the exception stay in the caller's list; the error text
				// goes into messages and the call reports failure.
				JdbcUtility.printStackTraceIfNeeded(e);
				JdbcUtility.addErrorMessage(e.getLocalizedMessage(), messages);
				statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}
		}
		
		return statusCode;
	}

}
