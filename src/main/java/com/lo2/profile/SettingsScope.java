/*
 * Names the two scopes of saved settings, each with its server key string.
 */
package com.lo2.profile;

public enum SettingsScope {
	PROFILE("user"),
	SHARED_SETTINGS("shared_settings");
	
	private String value;
	private SettingsScope(String value){
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
}
