package com.melrotra.dmx.generic.factory;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

/**
 * Abstract factory that constructs objects of {@link DbmsOperations} type.
 */
public abstract class Factory {

	/**
	 * Build objects of specific {@link DbmsOperations} type.
	 * 
	 * @param propertyVals
	 * @param connectionObject
	 * @param sqlString
	 * @return the built {@link DbmsOperations} object
	 */
	protected abstract DbmsOperations buildDbms(final Map<String, String> propertyVals,
			final ResultSet connectionObject, final List<String> sqlString);

}
