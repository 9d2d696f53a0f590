/*
 * Defines the property key strings used to configure cloud replication, on top of the common
 * connector configuration keys. Keys under connect.cdc name the change-data-capture model,
 * distribution, request, target server label, working directory, request type and the apply,
 * collision and transaction-error modes. Keys under connect.etl cover install paths, the staging
 * schema and warehouse, the cloud staging type, file and batch sizes, authentication, credentials
 * for each cloud storage provider, debug mode, record format, encoding and memory.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

import com.melrotra.dmx.connector.CommonConnectionConfig;

/**
 * Connection configuration property keys for cloud replication.
 *
 */
public class CloudReplicagtionConnectionConfig extends CommonConnectionConfig{
	
	
	//Cloud Replication properties
	public static final String CONFIG_CONNECT_ETL_JAVA_HOME = "connect.etl.java.home";
	/**
	 * Only lookup names are defined here; no defaults or value types go with them, so whatever
	 * reads a key must parse its value.
	 */
	public static final String CONFIG_CONNECT_ETL_INSTALL_PATH = "connect.etl.install.path";
	public static final String CONFIG_CONNECT_CDC_MODEL_NAME = "connect.cdc.model.name";
	public static final String CONFIG_CONNECT_CDC_MODEL_VERSION = "connect.cdc.model.version";
	public static final String CONFIG_CONNECT_CDC_DISTRIBUTATIONL_NAME = "connect.cdc.distribution.name";
	public static final String CONFIG_CONNECT_CDC_REQUEST_NAME = "connect.cdc.request.name";
	public static final String CONFIG_CONNECT_CDC_TARGET_SERVER_LABEL = "connect.cdc.target.server.label";
	public static final String CONFIG_CONNECT_CDC_WORKING_DIRECTORY = "connect.cdc.working.dir";
	public static final String CONFIG_CONNECT_CDC_REPLICATION_REQUEST_TYPE = "connect.cdc.replication.request.type";
	public static final String CONFIG_CONNECT_CDC_COPY_REQUEST_APPLY_MODE = "connect.cdc.copy.request.apply.mode";
	public static final String CONFIG_CONNECT_CDC_REPLICATION_COLLISION = "connect.cdc.replication.collision";
	public static final String CONFIG_CONNECT_CDC_REPLICATION_REQUEST_TRANSACTION_ERROR_MODE = "connect.cdc.replication.request.transaction.error.mode";
	public static final String CONFIG_CONNECT_ETL_STAGING_SCHEMA = "connect.etl.staging.schema";
	public static final String CONFIG_CONNECT_ETL_SNOWFLAKE_WAREHOUSE = "connect.etl.snowflake.warehouse";
	public static final String CONFIG_CONNECT_ETL_STORAGE_INTEGRATION = "connect.etl.storage.integration";
	public static final String CONFIG_CONNECT_ETL_CLOUD_STORAGE_STAGING_TYPE = "connect.etl.cloud.storage.staging.type";
	public static final String CONFIG_CONNECT_ETL_CLOUD_WORK_FILE_SIZE = "connect.etl.cloud.work.file.size";
	/**
	 * Batch size and batch duration are separate keys, so each can be set or left out on its own.
	 */
	public static final String CONFIG_CONNECT_ETL_CLOUD_APPLY_BATCH_SIZE = "connect.etl.cloud.apply.batch.size";
	public static final String CONFIG_CONNECT_ETL_CLOUD_APPLY_BATCH_DURATION = "connect.etl.cloud.apply.batch.duration";
	public static final String CONFIG_CONNECT_ETL_CLOUD_AUTHENTICATION_METHOD = "connect.etl.cloud.authentication.method";
	/**
	 * These keys name where credentials are looked up; the key strings hold no credential values.
	 */
	public static final String CONFIG_CONNECT_ETL_AWS_ACCESS_KEY = "connect.etl.aws.access.key";
	public static final String CONFIG_CONNECT_ETL_AWS_SECRET_KEY = "connect.etl.aws.secret.key";
	public static final String CONFIG_CONNECT_ETL_AWS_AIM_ROLE = "connect.etl.aws.aim.role";
	public static final String CONFIG_CONNECT_ETL_AWS_SESSION_TOKEN = "connect.etl.aws.session.token";
	public static final String CONFIG_CONNECT_ETL_AWS_BUCKET_URL = "connect.etl.aws.bucket.url";
	public static final String CONFIG_CONNECT_ETL_AWS_BUCKET_ENCRYPTION = "connect.etl.aws.bucket.encryption";
	public static final String CONFIG_CONNECT_ETL_AZURE_SHARED_KEY = "connect.etl.azure.shared.key";
	public static final String CONFIG_CONNECT_ETL_AZURE_SAS = "connect.etl.azure.sas";
	public static final String CONFIG_CONNECT_ETL_AZURE_BLOB = "connect.etl.azure.blob";
	public static final String CONFIG_CONNECT_ETL_SNOWFLAKE_STAGING_PATH = "connect.etl.snowflake.staging.path";
	public static final String CONFIG_CONNECT_ETL_GOOGLE_STORAGE_SERVICE_ACCOUNT = "connect.etl.google.storage.service.account";
	public static final String CONFIG_CONNECT_ETL_GOOGLE_STORAGE_BUCKET_URL = "connect.etl.google.storage.bucket.url";
	/**
	 * Debug mode is a single key; CloudBatchProcessor reads it through its properties object to
	 * keep the ini file and to log the job environment.
	 */
	public static final String CONFIG_CONNECT_ETL_DEBUG_MODE = "connect.etl.debug.mode";
	public static final String CONFIG_CONNECT_ETL_FIELD_DELIMITER = "connect.etl.field.delimiter";
	public static final String CONFIG_CONNECT_ETL_ENCLOSEDBY = "connect.etl.enclosedby";
	public static final String CONFIG_CONNECT_ETL_RECORD_TYPE = "connect.etl.record.type";
	public static final String CONFIG_CONNECT_ETL_RECORD_LENGTH = "connect.etl.record.length";
	public static final String CONFIG_CONNECT_ETL_CHARACTER_ENCODING = "connect.etl.character.encoding";
	public static final String CONFIG_CONNECT_ETL_ISV_DATA = "connect.etl.isv.data";
	public static final String CONFIG_CONNECT_ETL_MAX_MEMORY = "connect.etl.max.memory";

}
