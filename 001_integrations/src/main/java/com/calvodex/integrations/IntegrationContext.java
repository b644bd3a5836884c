/*
 * Gives one component of a product's module its settings. Each call reads the product file and the
 * component's file fresh from the plugin folder and overlays the second on the first, so params
 * saved meanwhile are seen at once.
 */
package com.calvodex.integrations;

import java.util.HashMap;

/**
 * One product's module as one component ("dataSource" or "DataReceiver") sees it: its params and
 * its module.
 */
public class IntegrationContext {
	private String productName;
	private String moduleName;
	private String component;

	public IntegrationContext(String productName, String moduleName, String component) {
		this.productName = productName;
		this.moduleName = moduleName;
		this.component = component;
	}

	public String getProductName() {
		return productName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public IntegrationModule getModule() {
		// Always read from the "dataSource" component, whatever component this context is for; an
		// absent value means 0.
		String lastSyncTime = getParams("default", "dataSource").get("lastSyncTime");
		return new IntegrationModule(lastSyncTime == null ? 0L : Long.parseLong(lastSyncTime));
	}

	public HashMap<String, String> getParams(String type) {
		return getParams(type, component);
	}

	/**
	 * The product's params of that type, overlaid by the component's.
	 */
	public HashMap<String, String> getParams(String type, String component) {
		HashMap<String, String> params = IntegrationUtil.getParams(IntegrationUtil.getProductFile(productName), type);
		params.putAll(IntegrationUtil.getParams(IntegrationUtil.getComponentFile(productName, moduleName, component), type));
		return params;
	}
}
