/*
 * Stand-in for the host: whether it runs as a multi-data-host setup, the system property
 * host.mdh (false by default).
 */
package com.manageengine.mdh;

public class MDHSettings {

	private static final MDHSettings MDH_SETTINGS = new MDHSettings();

	public static MDHSettings getInstance() {
		return MDH_SETTINGS;
	}

	public boolean isMDHSetup() {
		return Boolean.getBoolean("host.mdh");
	}
}
