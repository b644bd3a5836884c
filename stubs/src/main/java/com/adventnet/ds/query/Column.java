// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.ds.query;

/**
 * A column of a table; the stand-in's criteria only need its name.
 */
public class Column {
	private final String columnName;

	private Column(String columnName) {
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(columnName);
	}

	public String getColumnName() {
		return columnName;
	}
}
