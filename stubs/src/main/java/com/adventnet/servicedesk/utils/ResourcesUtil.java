// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;

public class ResourcesUtil {
	private static ResourcesUtil instance = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return instance;
	}

	/**
	 * Writes the rows marked updated back to their tables' files.
	 */
	public void update(DataObject dataObject) throws IOException {
		for (Row row : dataObject.getUpdatedRows()) {
			JSONArray table = DataAccessUtil.readTable(row.getTableName());
			table.put(row.getIndex(), row.getColumns());
			Files.writeString(DataAccessUtil.getTableFile(row.getTableName()).toPath(), table.toString(2));
		}
	}
}
