/*
 * One synced item, read by field name, as converters produce it.
 */
package com.calvodex.integrations;

public interface Record {
	String getValue(String name);
}
