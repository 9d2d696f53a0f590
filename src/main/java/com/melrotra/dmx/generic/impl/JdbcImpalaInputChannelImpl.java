/*
 * Serves as an Impala input channel built on the Hive metastore input channel, adding
 * Impala-specific parameters, query preparation and Hadoop configuration loading. getParameters
 * adds its own entries after the superclass has filled the list. Some defaults come from table
 * properties looked up in the metastore. receiveMessages returns 0 without reading any data.
 * prepareEnvironmentForExecutingQuery and getLoadedConfiguration hand their work to
 * JdbcHiveMetaStoreIOChannelHelper and JdbcHiveHCatNativeIOWriter.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmx.connector.Connection;
import com.melrotra.dmx.connector.ConnectorMessage;
import com.melrotra.dmx.connector.DataMessage;
import com.melrotra.dmx.connector.ParameterMetadata;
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

public class JdbcImpalaInputChannelImpl extends JdbcHiveMetaStoreInputChannelImpl {

	private static final Logger logger = LogManager.getLogger( JdbcImpalaInputChannelImpl.class );
	
	/**
	 * Passes every argument to the superclass unchanged, so all connection and query state lives
	 * there.
	 */
	JdbcImpalaInputChannelImpl( JdbcHiveMetaStore jdbcHiveMetaStore, JdbcConnectionImpl jdbcConnection, Properties connectionParameters, String sqlQuery, Connection.ObjectIdentifierType typeOfQuery, String objectIdentifierAlias,
			List<ConnectorMessage> messages ) throws Exception {
		super( jdbcHiveMetaStore, jdbcConnection, connectionParameters, sqlQuery, typeOfQuery, objectIdentifierAlias, messages );
	}

	/**
	 * Returns 0 and leaves both lists untouched, so this override never delivers records or error
	 * messages.
	 */
	@Override
	public int receiveMessages( List<DataMessage> dataMessages, int timeOut, List<ConnectorMessage> errorMessages ) {
		return 0;
	}
	
	@Override
	public int getParameters( List<ParameterMetadata> parameterMetadata, List<ConnectorMessage> messages )
	{
		// The superclass status survives only when parameterMetadata is null; otherwise the try
		// block below replaces it with success or failure.
		int statusCode = super.getParameters(parameterMetadata, messages);
	
		if( parameterMetadata != null )
		{
			try
			{
				final String key = getKeyForJDBCMetastore();

				// Uses the inherited schemaName and the metastore key to fetch table properties;
				// their keys end in a colon, as in "Location:", and the map may be null, which is
				// checked further down.
				HashMap<String, String> hiveMetadata = jdbcHiveMetaStore.getTableProperty( key, schemaName, messages );
				// The optional FILTER parameter is offered only for the default object identifier
				// type, so it is absent for other query types.
				if( Connection.ObjectIdentifierType.OBJECT_IDENTIFIER_TYPE_DEFAULT.equals( typeOfQuery ) )
				{
					ParameterMetadata filter = new ParameterMetadata();
					
					filter.setDefaultValue( "" );
					// Short names and descriptions come from the message catalog by ID, unlike the
					// metastore-derived entries below, which use literal names.
					filter.setShortName( JdbcUtility.getPropertyMessage( "SSJDBC-148" ) );
					filter.setDescription( JdbcUtility.getPropertyMessage( "SSJDBC-149" ) );
					filter.setDtlKeyword( "FILTER" );
					filter.setParameterType( ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING );
					filter.setEnumDescriptions( new ArrayList<>() );
					filter.setRequired( false );
					
					parameterMetadata.add(filter);
				}
				
				// The work table directory and work table schema parameters are added whatever the
				// query type or metastore result.
				ParameterMetadata workTableLocation = new ParameterMetadata();
				
				workTableLocation.setDefaultValue( "" );
				workTableLocation.setShortName( JdbcUtility.getPropertyMessage( "SSJDBC-142" ) );
				workTableLocation.setDescription( JdbcUtility.getPropertyMessage( "SSJDBC-143" ) );
				workTableLocation.setDtlKeyword( "WORKTABLEDIRECTORY" );
				workTableLocation.setParameterType( ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING );
				workTableLocation.setEnumDescriptions( new ArrayList<>() );
				workTableLocation.setRequired( false );

				parameterMetadata.add( workTableLocation );

				ParameterMetadata workSchema = new ParameterMetadata();
				
				workSchema.setDefaultValue( "" );
				workSchema.setShortName( JdbcUtility.getPropertyMessage( "SSJDBC-144" ) );
				workSchema.setDescription( JdbcUtility.getPropertyMessage( "SSJDBC-151" ) );
				workSchema.setDtlKeyword( "WORKTABLESCHEMA" );
				workSchema.setParameterType( ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING );
				workSchema.setEnumDescriptions( new ArrayList<>() );
				workSchema.setRequired( false );

				parameterMetadata.add( workSchema );
				
				// These hidden _DMX_ keywords carry metastore values to later stages as default
				// values; a missing staging table or location key leaves that default null.
				if( hiveMetadata != null )
				{
					ParameterMetadata stagingTableName = new ParameterMetadata();
					
					stagingTableName.setDefaultValue( hiveMetadata.get( "SourceStagingTable:" ));
					stagingTableName.setShortName( "SOURCE_STAGING_TABLE" );
					stagingTableName.setDescription( "SOURCE_STAGING_TABLE" );
					stagingTableName.setDtlKeyword( "_DMX_SOURCE_HIVE_STAGING_TABLE_NAME" );
					stagingTableName.setParameterType( ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING );
					stagingTableName.setEnumDescriptions( new ArrayList<>() );
					stagingTableName.setRequired( false );

					parameterMetadata.add( stagingTableName );
					
					ParameterMetadata hiveTableLocation = new ParameterMetadata();
					
					hiveTableLocation.setDefaultValue( hiveMetadata.get( "Location:" ));
					hiveTableLocation.setShortName( "METADATA_FILE_LOCATION" );
					hiveTableLocation.setDescription( "METADATA_FILE_LOCATION" );
					hiveTableLocation.setDtlKeyword( "_DMX_SOURCE_HIVE_METADATA_FILE_LOCATION" );
					hiveTableLocation.setParameterType( ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING );
					hiveTableLocation.setEnumDescriptions( new ArrayList<>() );
					hiveTableLocation.setRequired( false );

					parameterMetadata.add( hiveTableLocation );

					String hiveNumRowsValue = hiveMetadata.get( "numRows:" );
					
					// NUM_ROWS is added only when the metastore reports a row count, so its
					// presence signals that the statistic exists.
					if( hiveNumRowsValue != null )
					{
						ParameterMetadata hiveNumRows = new ParameterMetadata();
						
						hiveNumRows.setDefaultValue( hiveNumRowsValue );
						hiveNumRows.setShortName( "NUM_ROWS" );
						hiveNumRows.setDescription( "NUM_ROWS" );
						hiveNumRows.setDtlKeyword( "_DMX_SOURCE_HIVE_NUM_ROWS" );
						hiveNumRows.setParameterType( ParameterMetadata.ParameterType.PARAMETER_TYPE_STRING );
						hiveNumRows.setEnumDescriptions( new ArrayList<>() );
						hiveNumRows.setRequired( false );

						parameterMetadata.add( hiveNumRows );
					}
				}
				
				statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_SUCCESS.getCode();
			}
			catch( Exception e )
			{
				JdbcUtility.printStackTraceIfNeeded( e );

				JdbcUtility.addErrorMessage( e.getLocalizedMessage(), messages );
				statusCode = DataConnectorStatus.DMX_CONNECTOR_API_STATUS_FAILURE.getCode();
			}
		}

		return statusCode;		
	}

	@Override
	protected void prepareEnvironmentForExecutingQuery( Statement statement ) throws SQLException {
		JdbcHiveMetaStoreIOChannelHelper.retrieveImpalaEnv( statement );
	}

	@Override
	protected Configuration getLoadedConfiguration() throws IOException {
		// Starts from a fresh Hadoop Configuration and overlays settings from the DMX
		// configuration file, so each call builds an independent object.
		Configuration conf = new Configuration();
		JdbcHiveHCatNativeIOWriter.loadConfigurationFromDmxConfFile( conf );
		return conf;
	}
}
