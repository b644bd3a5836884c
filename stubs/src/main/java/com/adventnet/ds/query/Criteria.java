// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

/**
 * A column's value to look for. The stand-in compares for equality, the only comparison the code
 * asks for, whatever the comparator.
 */
public class Criteria {
	private final Column column;
	private final Object value;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
	}

	public boolean matches(Row row) {
		return value.equals(row.get(column.getColumnName()));
	}
}
