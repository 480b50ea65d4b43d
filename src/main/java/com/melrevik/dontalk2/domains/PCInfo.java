/*
 * Holds one PC's name and index string; DontalkAPIPCMangeResponse uses it as the element type of
 * its PC lists.
 */
package com.melrevik.dontalk2.domains;

public class PCInfo {
	String pcname;
	String pcidx;
	
	public String getPcname() {
		return pcname;
	}
	public void setPcname(String pcname) {
		this.pcname = pcname;
	}
	public String getPcidx() {
		return pcidx;
	}
	public void setPcidx(String pcidx) {
		this.pcidx = pcidx;
	}
	
	
}
