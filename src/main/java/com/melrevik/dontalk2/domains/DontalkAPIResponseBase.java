/*
 * Common status fields shared by the API responses here.
 */
package com.melrevik.dontalk2.domains;

public class DontalkAPIResponseBase {
	public String msg;
	public String cause;
	public Boolean ret;
	public int errorCode;
	public DontalkAPIResponseBase() {
		// errorCode starts at -1 when no value is assigned, while the other fields start null.
		errorCode=-1;
	}
}
