/*
 * Declares three plain enum constants with no fields, methods or custom ordinals.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

public enum CDCReplicationTransactionErrorMode {
	CDC_REPLICATION_TRASACTION_ERROR_MODE_ROLLBACK_CURRENT,
	CDC_REPLICATION_TRASACTION_ERROR_MODE_IGNORE,
	CDC_REPLICATION_TRASACTION_ERROR_MODE_SHUTDOWN
}
