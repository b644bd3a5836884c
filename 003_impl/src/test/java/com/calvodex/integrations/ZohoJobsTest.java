/*
 * Runs authorize, sync and send end to end through IntegrationHandler against RemoteServices,
 * started from a data file. Every test gets a fresh copy of the plugins folder, so it can save
 * tokens and params without touching the settings under plugins or the other tests. Before each
 * test the client key and secret are written into both products, so authorize can run.
 */
package com.calvodex.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.stubs.RemoteServices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Zoho jobs through IntegrationHandler, as the help desk calls them, on a copy of plugins/ and
 * on the remote services' stand-in.
 */
public class ZohoJobsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static RemoteServices remote;

	@BeforeClass
	public static void startRemote() throws Exception {
		// One server for the whole class, started from the data file beside the tests.
		remote = RemoteServices.start(new File("../stubs/data.json"));
	}

	@AfterClass
	public static void stopRemote() {
		remote.stop();
	}

	@Before
	public void copyPlugins() throws Exception {
		Path source = Path.of("../plugins");
		Path target = folder.newFolder().toPath();
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk lists a folder before its contents, so each folder is copied as an empty
			// folder before the files in it; the root maps to the target itself, which
			// REPLACE_EXISTING lets through because it is empty.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// From here on, every settings read and write in the test goes to the copy.
		System.setProperty("plugin.dir", target.toString());
		for (String product : new String[] { "ZohoCRM", "ZohoInvoice" }) {
			IntegrationUtil.saveParam(product, "consumer_key", "1000.STANDINCLIENT");
			IntegrationUtil.saveParam(product, "consumer_secret", "standin-zoho-secret");
		}
	}

	private static void authorize(String product) throws Exception {
		// A fresh code each time, because a code already used is refused, as the first test shows.
		IntegrationUtil.saveParam(product, "grantCodeCRM", UUID.randomUUID().toString());
		IntegrationHandler.main(new String[] { "authorize", product });
	}

	private static void setParam(String product, String module, String name, String value) throws Exception {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put(name, value);
		// Saved into the module's dataSource file, so it wins over a product param of the same
		// name.
		IntegrationUtil.updateDataSourceParam(product, module, param);
	}

	private static String dataSourceParam(String product, String module, String name) {
		// Reads the module's value over the product's, as the data source would see it.
		return new IntegrationContext(product, module, "dataSource").getParams("default").get(name);
	}

	private static HashMap<String, Record> byId(RecordHolder records, String idName) {
		HashMap<String, Record> byId = new HashMap<String, Record>();
		for (Record record : records.getAllRecords()) {
			// A repeated id keeps the last record, so the key sets below say which ids arrived,
			// not how many records.
			byId.put(record.getValue(idName), record);
		}
		return byId;
	}

	@Test
	public void authorizeStoresTheTokenAndPointsTheModulesAtTheApi() throws Exception {
		authorize("ZohoCRM");
		// The header is a product param, yet every module sees it through the overlay.
		assertTrue(new IntegrationContext("ZohoCRM", "Account", "dataSource").getParams("headers").get("Authorization").startsWith("Zoho-oauthtoken zoho-access-"));
		assertTrue(IntegrationUtil.getParam("ZohoCRM", "refresh_token").startsWith("zoho-refresh-"));
		assertTrue(Long.parseLong(IntegrationUtil.getParam("ZohoCRM", "expires_at")) > System.currentTimeMillis());
		for (String module : new String[] { "Account", "Requester", "Product", "SalesOrders" }) {
			assertEquals("https://www.zohoapis.com/crm/v4/coql", dataSourceParam("ZohoCRM", module, "URL"));
		}
		// Reusing the grant code saved by authorize must fail with this message.
		try {
			IntegrationHandler.main(new String[] { "authorize", "ZohoCRM" });
			fail("a used grant code gave a token");
		} catch (Exception e) {
			assertEquals("Failed to generate Access Token. Try regenerating Authorization Code.", e.getMessage());
		}

		authorize("ZohoInvoice");
		assertEquals("https://invoice.zoho.com/api/v3/contacts", dataSourceParam("ZohoInvoice", "Account", "URL"));
		assertEquals("https://invoice.zoho.com/api/v3/contacts/contactpersons", dataSourceParam("ZohoInvoice", "Requester", "URL"));
		assertEquals("https://invoice.zoho.com/api/v3/invoices", new IntegrationContext("ZohoInvoice", "WorkLog", "DataReceiver").getParams("default").get("URL"));
	}

	@Test
	public void coqlSyncPagesReplacesCreatorsFiltersContactsAndRemembersTheSync() throws Exception {
		authorize("ZohoCRM");
		// Two per page over five orders needs three requests, so paging is exercised.
		setParam("ZohoCRM", "SalesOrders", "batchSize", "2");
		HashMap<String, Record> items = byId(IntegrationHandler.sync("ZohoCRM", "SalesOrders"), "id");
		assertEquals(Set.of("6001", "6002", "6003", "6004", "6005"), items.keySet());
		// Nested creator objects arrive flattened into dotted names.
		assertEquals("Asha", items.get("6001").getValue("Parent_Id.Created_By.id"));
		assertEquals("Bruno", items.get("6003").getValue("Parent_Id.Created_By.id"));
		assertEquals("Carla", items.get("6005").getValue("Parent_Id.Created_By.id"));
		assertEquals("Managed backup", items.get("6005").getValue("Product_Name.name"));

		HashMap<String, Record> contacts = byId(IntegrationHandler.sync("ZohoCRM", "Requester"), "id");
		// Only these two contacts pass the filter.
		assertEquals(Set.of("2001", "2004"), contacts.keySet());
		assertEquals("301", contacts.get("2004").getValue("Account_Name.id"));
		// The sync time is saved as soon as the sync ends.
		assertTrue(Long.parseLong(dataSourceParam("ZohoCRM", "Requester", "lastSyncTime")) > 0);
		// A second sync asks only for changes since that time, and none were made, so it comes
		// back empty.
		assertEquals(0, IntegrationHandler.sync("ZohoCRM", "Requester").getSize());
	}

	@Test
	public void customViewSyncReadsTheListPageAfterPage() throws Exception {
		authorize("ZohoCRM");
		setParam("ZohoCRM", "Account", "batchSize", "2");
		// cvid is saved as a product param, then moved to the parameters type so that it goes out
		// as a query parameter on every module's request.
		IntegrationUtil.saveParam("ZohoCRM", "cvid", "5001");
		IntegrationUtil.updateProductParamType("ZohoCRM", "cvid", "parameters");
		HashMap<String, Record> accounts = byId(IntegrationHandler.sync("ZohoCRM", "Account"), "id");
		assertEquals(Set.of("1001", "1002", "1003"), accounts.keySet());
		assertEquals("Initech", accounts.get("1003").getValue("Account_Name"));

		// saveParam finds the key under parameters and keeps that type, so only the value changes.
		IntegrationUtil.saveParam("ZohoCRM", "cvid", "5002");
		HashMap<String, Record> contacts = byId(IntegrationHandler.sync("ZohoCRM", "Requester"), "id");
		assertEquals(Set.of("2001", "2004"), contacts.keySet());
		assertEquals("301", contacts.get("2001").getValue("Account_Name.id"));
	}

	@Test
	public void invoiceContactsSyncFetchesEachContactsDetail() throws Exception {
		authorize("ZohoInvoice");
		// Two per page over three contacts.
		setParam("ZohoInvoice", "Account", "batchSize", "2");
		HashMap<String, Record> contacts = byId(IntegrationHandler.sync("ZohoInvoice", "Account"), "contact_id");
		assertEquals(Set.of("8001", "8002", "8003"), contacts.keySet());
		// The city comes from each contact's detail and is flattened under billing_address.
		assertEquals("Denver", contacts.get("8002").getValue("billing_address.city"));
		assertEquals(3, IntegrationHandler.sync("ZohoInvoice", "Requester").getSize());
	}

	@Test
	public void workLogsBecomeAnInvoiceOfTheMappedCustomer() throws Exception {
		authorize("ZohoInvoice");
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("AccountId", "301");
		// The details go as one JSON string: the first log has quantity 3, total 150 and an other
		// charge of 20, and the second has neither charge.
		fields.put("WorkLogDetails", new JSONArray()
				.put(new JSONObject().put("WorkLogType", "Onsite").put("WorkLogDescription", "Server fix").put("Quantity", "3").put("TotalCharge", 150).put("OtherCharge", 20))
				.put(new JSONObject().put("WorkLogType", "Remote").put("WorkLogDescription", "Patching").put("Quantity", 2)).toString());
		JSONObject invoice = new JSONObject(IntegrationHandler.send("ZohoInvoice", "WorkLog", "add", fields)).getJSONObject("invoice");
		assertEquals("8001", invoice.getString("customer_id"));
		JSONArray lineItems = invoice.getJSONArray("line_items");
		assertEquals(3, lineItems.length());
		// Rate is total over quantity: 150 / 3 gives "50.0".
		assertEquals("50.0", lineItems.getJSONObject(0).getString("rate"));
		assertEquals(20, lineItems.getJSONObject(1).getDouble("rate"), 0);
		// The other charge becomes a line of its own, named by the log type.
		assertEquals("Onsite", lineItems.getJSONObject(1).getString("name"));
		// A log with no charge gets no rate.
		assertFalse(lineItems.getJSONObject(2).has("rate"));
		// 150 plus the other charge of 20; the second log adds nothing.
		assertEquals(170, invoice.getDouble("total"), 0);

		// Account 399 has no synced customer.
		fields.put("AccountId", "399");
		try {
			IntegrationHandler.send("ZohoInvoice", "WorkLog", "add", fields);
			fail("a work log of an unmapped account was sent");
		} catch (RuntimeException e) {
			// The reason is the cause, wrapped in a RuntimeException.
			assertEquals("Check if Account sync is done!, Customer id is not present for MSP-AccountID399", e.getCause().getMessage());
		}
	}

	@Test
	public void aRefusedReplyStopsTheSync() throws Exception {
		authorize("ZohoCRM");
		// Replaces the header's value and keeps its headers type, so the next request carries a
		// token the server never issued.
		IntegrationUtil.saveParam("ZohoCRM", "Authorization", "Zoho-oauthtoken never-issued");
		try {
			IntegrationHandler.sync("ZohoCRM", "Product");
			fail("a refused reply gave records");
		} catch (Exception e) {
			// A 401 stops the sync before any records come back.
			assertEquals("StatusCode is401. Hence not processing", e.getMessage());
		}
	}
}
