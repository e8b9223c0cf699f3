/*
 * Lists the two profile dates a ProfileDateListener edits: anniversary and birthday.
 */
package com.lo2.profile;

public enum ProfileDateType {
	ANNIV, BDAY
}
