/*
 * Uses a JsonPath expression to find items in a reply and makes each one a flat record of strings,
 * with nested keys joined by dots.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Converter;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RecordHolder;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Map;

/**
 * Each element of the array at relPathOfGet, or the one object there, becomes a record. Nested
 * objects are flattened to dotted names and nulls are left out.
 */
public class HttpJSONTemplateConverter implements Converter {
	protected String relPathOfGet = null;
	protected IntegrationContext context = null;

	/**
	 * relPathOfGet stays null here until a subclass sets it.
	 */
	public HttpJSONTemplateConverter() {
	}

	public HttpJSONTemplateConverter(IntegrationContext context, String xpath) {
		this.context = context;
		this.relPathOfGet = xpath;
	}

	public RecordHolder getRecords(String stringOutput) throws Exception {
		RecordHolder records = new RecordHolder();
		Object found = JsonPath.parse(stringOutput).read(relPathOfGet);
		// A single object at the path is wrapped so both cases loop the same way; each element
		// must be a JSON object, or the cast throws.
		List elements = found instanceof List ? (List) found : List.of(found);
		for (Object element : elements) {
			RecordImpl rec = new RecordImpl();
			flatten("", (Map) element, rec);
			records.add(rec);
		}
		return records;
	}

	private void flatten(String prefix, Map<String, Object> object, RecordImpl rec) {
		for (Map.Entry<String, Object> field : object.entrySet()) {
			if (field.getValue() instanceof Map) {
				// Example: {"a":{"b":1},"c":null,"d":"x"} gives "a.b"="1" and "d"="x", and c is
				// dropped. A list value is not a Map, so it is stored in its string form.
				flatten(prefix + field.getKey() + ".", (Map) field.getValue(), rec);
			} else if (field.getValue() != null) {
				rec.put(prefix + field.getKey(), String.valueOf(field.getValue()));
			}
		}
	}
}
