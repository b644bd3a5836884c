// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.servicedesk.helpdesk.util;

public class HdNotificationUtil {
	private static HdNotificationUtil instance = new HdNotificationUtil();

	public static HdNotificationUtil getInstance() {
		return instance;
	}

	/**
	 * The help desk's address: the system property web.url, else http://localhost:8080.
	 */
	public String getWebURL() {
		return System.getProperty("web.url", "http://localhost:8080");
	}
}
