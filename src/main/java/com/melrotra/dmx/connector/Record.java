/*
 * Hands out a record's fields one by one; the call takes a messages list.
 */
package com.melrotra.dmx.connector;

import java.util.Iterator;
import java.util.List;

/**
 * A record: its fields in the order of the channel's field names.
 */
public interface Record {

	Iterator<Field> getFields(List<ConnectorMessage> messages);
}
