/*
 * A record that is a map of field names to strings, kept in insertion order; an absent name gives
 * null.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Record;

import java.util.LinkedHashMap;

public class RecordImpl extends LinkedHashMap<String, String> implements Record {
	public String getValue(String name) {
		return get(name);
	}
}
