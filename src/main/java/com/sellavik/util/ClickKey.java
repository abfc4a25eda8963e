/*
 * Holds the one click-menu key constant, read through getKey.
 */
package com.sellavik.util;

public enum ClickKey {

	customer_server("V1001_TODAY_MUSIC");
	private final String key;
	private ClickKey( String key) {
		this.key = key;
	}
	
	public String getKey() {
		return this.key;
	}
	
}
