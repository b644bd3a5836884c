/*
 * Checks, on a temporary plugin folder, that saved params keep their type and that module files
 * overlay the product file.
 */
package com.calvodex.integrations;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntegrationUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedParamsKeepTheirTypeAndTheModuleOverlaysTheProduct() throws Exception {
		// Points every file lookup at the temporary folder.
		System.setProperty("plugin.dir", folder.getRoot().getPath());
		File productFile = new File(folder.newFolder("P", "conf"), "P.properties");
		Files.writeString(productFile.toPath(), "headers.Authorization=old\ndefault.URL=http://product\n");
		// Overwrites the existing headers key rather than adding a default one.
		IntegrationUtil.saveParam("P", "Authorization", "new");
		// No key yet, so this lands under "default" before the type change below.
		IntegrationUtil.saveParam("P", "refresh_token", "r");
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("URL", "http://module");
		// Creates the module's dataSource file, whose URL then overrides the product's.
		IntegrationUtil.updateDataSourceParam("P", "M", param);
		IntegrationUtil.updateProductParamType("P", "refresh_token", "parameters");

		IntegrationContext context = new IntegrationContext("P", "M", "dataSource");
		assertEquals("new", context.getParams("headers").get("Authorization"));
		assertEquals("r", context.getParams("parameters").get("refresh_token"));
		assertEquals("http://module", context.getParams("default").get("URL"));
		// DataReceiver has no file, so the product's URL shows through.
		assertEquals("http://product", context.getParams("default", "DataReceiver").get("URL"));
	}
}
