/*
 * Pins the text of the COQL select that batch queries are built from, and where the last row's key
 * is taken from.
 */
package com.calvodex.integrations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZohoCRMIntegrationUtilTest {
	@Test
	public void buildsTheQueryOfABatch() {
		String query = ZohoCRMIntegrationUtil.getSalesOrdersSelectQuery("id,Email", "Contacts", "id", ">", "0", 2);
		query = ZohoCRMIntegrationUtil.appendConditionSelectQuery(query, ">", "Modified_Time", "'2026-01-31T09:00:00+00:00'", 0);
		query = ZohoCRMIntegrationUtil.appendOrderBySelectQuery(query, "id desc");
		query = ZohoCRMIntegrationUtil.appendLimitSelectQuery(query, "200");
		// Conditions are bracketed and joined by AND, then order and limit follow in call order.
		assertEquals("SELECT id,Email FROM Contacts WHERE (id > 0 AND Modified_Time > '2026-01-31T09:00:00+00:00') order by id desc limit  200", query);
	}

	@Test
	public void lastItemIdIsTheKeyOfTheRowAtCountMinusOne() throws Exception {
		// A count of 2 gives index 1, so the key read is "5", not the key of the last row.
		assertEquals(Long.valueOf(5), ZohoCRMIntegrationUtil.getLastItemID("{\"data\":[{\"id\":\"9\"},{\"id\":\"5\"},{\"id\":\"2\"}],\"info\":{\"count\":2}}", "id"));
	}

	@Test(expected = Exception.class)
	public void lastItemIdOfAnEmptyPageThrows() throws Exception {
		// A count of 0 gives index -1, where there is no row.
		ZohoCRMIntegrationUtil.getLastItemID("{\"data\":[],\"info\":{\"count\":0}}", "id");
	}
}
