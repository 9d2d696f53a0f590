/*
 * Sets up reading of HCatalog records by building the inherited internal record layout from the
 * field list, then a deconstructor over that finished layout.
 */
package com.melrotra.dmx.generic.impl;

import com.melrotra.dmexpress.generic.DMXHCatalogField;
import com.melrotra.dmexpress.generic.InternalRecordDeconstructor;
import com.melrotra.dmexpress.hcatalog.HCatIOUtil;

import java.util.ArrayList;

public class JdbcHiveHCatIOReader extends JdbcClusterIOReader {
	
	public JdbcHiveHCatIOReader(ArrayList<DMXHCatalogField> hcatFieldArray) {
		
		HCatIOUtil.createInternalRecordLayout(hcatFieldArray, internalRecordLayout);

		internalRecordDeconstructor = new InternalRecordDeconstructor(internalRecordLayout);
	}
}
