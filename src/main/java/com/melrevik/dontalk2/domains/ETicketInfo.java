/*
 * Holds an e-ticket's status code and download URL with plain accessors.
 */
package com.melrevik.dontalk2.domains;

public class ETicketInfo {
	/**
	 * Status codes for eticketStatus; the unset default 0 matches none of them.
	 */
	public static final int ETICKET_STATUS_ENABLE = 1;
	public static final int ETICKET_STATUS_USED = 2;
	public static final int ETICKET_STATUS_EXPIRED = 3;
	public static final int ETICKET_STATUS_CANCELED = 4;
	
    private int eticketStatus;
    private String downloadUrl;

    public int getEticketStatus() {
        return eticketStatus;
    }

    public void setEticketStatus(int eticketStatus) {
        this.eticketStatus = eticketStatus;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
