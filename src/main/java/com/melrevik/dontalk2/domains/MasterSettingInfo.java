/*
 * Public-field holder for a server host, a topic and three port numbers; the ports stay null when
 * absent.
 */
package com.melrevik.dontalk2.domains;

public class MasterSettingInfo {
	public String MASTER_CM_SERVER;
	public String MASTER_CM_TOPIC;
	public Integer MASTER_CM_PORT;
	public Integer MASTER_CM_PORT_SHA2_SSL;
	public Integer MASTER_CM_PORT_SSL;
}
