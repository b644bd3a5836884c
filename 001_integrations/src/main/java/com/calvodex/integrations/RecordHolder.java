/*
 * Collects the records of all batches into one list in arrival order.
 */
package com.calvodex.integrations;

import java.util.ArrayList;
import java.util.List;

/**
 * Records in the order they were added, read once through hasNext() and next().
 */
public class RecordHolder {
	private List<Record> records = new ArrayList<Record>();
	/**
	 * Cursor for hasNext() and next(); it is never reset, and records added after reading become
	 * readable next.
	 */
	private int position = 0;

	public void add(Record record) {
		records.add(record);
	}

	/**
	 * Copies all of the other holder's records, whatever its cursor.
	 */
	public void add(RecordHolder holder) {
		records.addAll(holder.getAllRecords());
	}

	public int getSize() {
		return records.size();
	}

	public List<Record> getAllRecords() {
		return records;
	}

	public boolean hasNext() {
		return position < records.size();
	}

	public Record next() {
		return records.get(position++);
	}
}
