/*
 * Checks that postBatchProcess() turns an empty reply into an empty string.
 */
package com.calvodex.integrations.impl;

import static org.junit.Assert.assertEquals;

import com.calvodex.integrations.IntegrationContext;

import org.junit.Test;

public class ZohoCRMDataSourceTest {
	@Test
	public void anEmptyReplyOfAModuleLeavesNothingToProcess() throws Exception {
		// Relative to the working directory, which must sit beside the plugins folder.
		System.setProperty("plugin.dir", "../plugins");
		ZohoCRMDataSource dataSource = new ZohoCRMDataSource(new IntegrationContext("ZohoCRM", "Product", "dataSource"));
		assertEquals("", dataSource.postBatchProcess(""));
	}
}
