/*
 * Turns a raw data string into a RecordHolder; implementations may throw any exception.
 */
package com.calvodex.integrations;

public interface Converter {
	RecordHolder getRecords(String data) throws Exception;
}
