/*
 * Value holder built by IntegrationContext.getModule() from the data source's saved sync time.
 */
package com.calvodex.integrations;

/**
 * A module of a product, as its data source last synced it.
 */
public class IntegrationModule {
	private Long lastSyncTime;

	public IntegrationModule(Long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	/**
	 * Epoch millis of the last sync, 0 before the first.
	 */
	public Long getLastSyncTime() {
		return lastSyncTime;
	}
}
