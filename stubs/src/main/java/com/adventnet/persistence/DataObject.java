// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows read from the store, and those of them marked updated.
 */
public class DataObject {
	private final List<Row> rows;
	private final List<Row> updatedRows = new ArrayList<Row>();

	public DataObject(List<Row> rows) {
		this.rows = rows;
	}

	public Row getRow(String tableName, Criteria criteria) {
		for (Row row : rows) {
			if (row.getTableName().equals(tableName) && (criteria == null || criteria.matches(row))) {
				return row;
			}
		}
		return null;
	}

	public void updateRow(Row row) {
		updatedRows.add(row);
	}

	public List<Row> getUpdatedRows() {
		return updatedRows;
	}
}
