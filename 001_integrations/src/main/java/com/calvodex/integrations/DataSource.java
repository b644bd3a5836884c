/*
 * Supplies records as RecordHolder batches; only hasMoreRecords declares no checked exception.
 */
package com.calvodex.integrations;

public interface DataSource {
	void initialize() throws Exception;

	RecordHolder getBatch() throws Exception;

	boolean hasMoreRecords();

	void cleanUp() throws Exception;
}
