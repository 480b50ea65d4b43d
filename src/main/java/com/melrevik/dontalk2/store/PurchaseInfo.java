/*
 * Holds a store order ID and an OSID; only OSID can be set here.
 */
package com.melrevik.dontalk2.store;

public class PurchaseInfo
{
	String dStoreOrderID;
	String OSID;

	public String getdStoreOrderID()
	{
		return dStoreOrderID;
	}
	public String getOSID()
	{
		return OSID;
	}
	public void setOSID(String oSID)
	{
		OSID = oSID;
	}
}
