/*
 * Response listing authorised PCs and logged-in PCs, plus an auth code and a nullable login-alarm
 * flag, on top of the base fields.
 */
package com.melrevik.dontalk2.domains;

import java.util.List;

public class DontalkAPIPCMangeResponse extends DontalkAPIResponseBase {
    public List<PCInfo> authPC;

    public List<PCInfo> loginPC;

    public String authCode;

    public Boolean loginAlarm;
}
