// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The help desk's messages, from SDResourceBundle.properties in the stand-ins.
 */
public class SDResourceBundle {
	private final ResourceBundle bundle = ResourceBundle.getBundle("SDResourceBundle");

	public SDResourceBundle(HttpServletRequest request) {
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	public String getString(String key, String[] args) {
		return MessageFormat.format(bundle.getString(key), (Object[]) args);
	}
}
