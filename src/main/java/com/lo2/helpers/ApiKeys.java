/*
 * Chooses whether AppConfig.getHostResId returns an XMPP host or an API host.
 */
package com.lo2.helpers;

public enum ApiKeys {
	XMPP,
	API;
}
