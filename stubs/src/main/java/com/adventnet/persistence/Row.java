// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.persistence;

import org.json.JSONObject;

/**
 * One row of a table: its columns, and its place in the table's file.
 */
public class Row {
	private final String tableName;
	private final int index;
	private final JSONObject columns;

	public Row(String tableName, int index, JSONObject columns) {
		this.tableName = tableName;
		this.index = index;
		this.columns = columns;
	}

	public String getTableName() {
		return tableName;
	}

	public int getIndex() {
		return index;
	}

	public JSONObject getColumns() {
		return columns;
	}

	public Object get(String columnName) {
		return columns.opt(columnName);
	}

	public void set(String columnName, Object value) {
		columns.put(columnName, value);
	}
}
