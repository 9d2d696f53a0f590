/*
 * Declares one localized message: an API error text built around the given error message.
 */
package com.melrotra.dmx.connector.i18n;

import com.melrotra.util.i18n.MessageBundle;
import com.melrotra.util.i18n.MessageCode;

@MessageBundle
public interface GenericMessages {
	@MessageCode("generic.api.error")
    String apiError(String errorMessage);
	
}
