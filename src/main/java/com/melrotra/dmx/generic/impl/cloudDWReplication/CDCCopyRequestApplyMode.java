/*
 * Declares four plain enum constants with no fields, methods or custom ordinals.
 */
package com.melrotra.dmx.generic.impl.cloudDWReplication;

public enum CDCCopyRequestApplyMode {
	CDC_COPY_REQUEST_APPLY_MODE_DELETE_ON_TARGET,
	CDC_COPY_REQUEST_APPLY_MODE_SOURCE_CORRECT,
	CDC_COPY_REQUEST_APPLY_MODE_APPEND_ONLY,
	CDC_COPY_REQUEST_APPLY_MODE_TARGET_CORRECT
}
