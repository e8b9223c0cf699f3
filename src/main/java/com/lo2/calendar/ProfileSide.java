package com.lo2.calendar;

/**
 * Enumeration storing who the profile belongs to
 */
public enum ProfileSide {

	/**
	 * Only two sides; EventOwner adds the shared US value.
	 */
	ME, PARTNER;
}
