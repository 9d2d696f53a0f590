/*
 * Declares three plain enum constants, with no fields or methods, in a fixed declaration order.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

public enum CDCReplicationUnprotectedCollision {
	CDC_REPLICATION_UNPROTECTED_COLLISION_RESOLUTION_NONE,
	CDC_REPLICATION_UNPROTECTED_COLLISION_RESOLUTION_TARGET_CORRECT,
	CDC_REPLICATION_UNPROTECTED_COLLISION_RESOLUTION_SOURCE_CORRECT
}
