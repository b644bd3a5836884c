// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The help desk's store: each table is a JSON array of rows in <data.dir>/<Table>.json.
 */
public class DataAccessUtil {
	private static DataAccessUtil instance = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return instance;
	}

	static File getTableFile(String tableName) {
		return new File(System.getProperty("data.dir", "data"), tableName + ".json");
	}

	static JSONArray readTable(String tableName) throws IOException {
		return new JSONArray(Files.readString(getTableFile(tableName).toPath()));
	}

	public DataObject get(String tableName, Criteria criteria) throws IOException {
		JSONArray table = readTable(tableName);
		List<Row> rows = new ArrayList<Row>();
		for (int index = 0; index < table.length(); index++) {
			Row row = new Row(tableName, index, table.getJSONObject(index));
			if (criteria == null || criteria.matches(row)) {
				rows.add(row);
			}
		}
		return new DataObject(rows);
	}
}
