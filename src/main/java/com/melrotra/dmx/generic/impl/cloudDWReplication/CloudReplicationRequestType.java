package com.melrotra.dmx.generic.impl.cloudDWReplication;

/**
 * the different type of allowed request usage
 *
 */
public enum CloudReplicationRequestType {
    /** the standard replication request mode is used
     * this is to transfer all transaction tables from the RInSight database to the Cloud DW, one by one
     * The transaction tables that are included in the replication 
     * are determined by the modedel's destribution definition
     */
    REP_REQUEST,
    
    /** This mode is used to perform the initial synchronization between the production RAW database and the Cloud DW
     * This mode requires "connect.cdc.copy.request.apply.mode" settings to be provided
     */
    COPY_REQUEST,

    /** When this mode is used, the application reads some data from the RInSight database tables, does some aggregation, and sync the aggregated data with Cloud DW table
     */
    SYNC_REQUEST
    
}
