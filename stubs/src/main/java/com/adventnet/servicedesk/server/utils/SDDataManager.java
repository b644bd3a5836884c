// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.servicedesk.server.utils;

import javax.servlet.http.HttpServletRequest;

public class SDDataManager {
	private static SDDataManager instance = new SDDataManager();

	public static SDDataManager getInstance() {
		return instance;
	}

	public String getProductName(HttpServletRequest request) {
		return "Help Desk";
	}
}
