// Stands in for the help desk's class of this name; not the help desk's code.
package com.adventnet.servicedesk.utils;

import java.util.Base64;

/**
 * The stand-in's "encryption" is Base64, reversible and not secret.
 */
public class ServiceDeskUtil {
	private static ServiceDeskUtil instance = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return instance;
	}

	public String getEncryptedText(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	public String getDecryptedText(String text) {
		return new String(Base64.getDecoder().decode(text));
	}
}
