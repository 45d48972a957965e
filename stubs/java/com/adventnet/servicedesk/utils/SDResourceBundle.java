/*
 * Stand-in for the host: the user's messages, in English from ApplicationResources.properties.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SDResourceBundle {

	private final ResourceBundle bundle = ResourceBundle.getBundle("ApplicationResources");

	public SDResourceBundle(Long userId) {
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	public String getString(String key, String[] params) {
		return MessageFormat.format(bundle.getString(key), (Object[]) params);
	}
}
