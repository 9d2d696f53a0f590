package com.melrotra.dmx.generic.impl.cloudDWReplication;

/**
 * Values are stored in the parameters as these enum objects, not as names. getStorageStagingType
 * falls back to WINDOWS_AZURE when none is set.
 */
public enum CloudStorageStagingType {
    /**
     * use amazon AWS S3 bucket as the staging storage\n
     * ETL properties: use =connect.etl.aws.* properties
     */
    CLOUD_STAGING_TYPE_AWS,
    
    /**
     * use google cloud data blob service as the staging storage\n
     * Google Storage configuration is written to the jdbc ini file\n
     * ETL properties: use =connect.etl.google.storage.* properties
     */
    CLOUD_STAGING_TYPE_GOOGLE_STORAGE,

    /**
     * use a local staging path loaded into Snowflake via PUT\n
     * ETL properties: use =connect.etl.snowflake.staging.path property
     */
    CLOUD_STAGING_TYPE_SNOWFLAKE_STORAGE,
    
    /**
     * use windows azure cloud data blob service as the staging storage\n
     * if not set, azure is used\n
     * ETL properties: use =connect.etl.azure* properties
     */
    CLOUD_STAGING_TYPE_WINDOWS_AZURE    
    
}
