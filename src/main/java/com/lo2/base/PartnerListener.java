package com.lo2.base;

/**
 * Told when the user and the partner become a couple.
 */
public interface PartnerListener {

	void setPartnered(boolean partnered);
}
