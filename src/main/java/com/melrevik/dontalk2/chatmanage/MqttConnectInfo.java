/*
 * Holds an MQTT broker host, a plain port, an SSL port and a topic, and builds the connection URL
 * from them.
 */
package com.melrevik.dontalk2.chatmanage;

public class MqttConnectInfo {
	private static final String TAG = "MqttConnectInfo";
	
	String host = null;
	int port = 0;
	int sslport = 0;
	String topic = null;
	String url = null;
	
	public void setHost(String host){
		this.host = host;
	}
	public void setPort(int port){
		this.port = port;
	}
	public void setSSLPort(int ssl){
		this.sslport = ssl;
	}
	public void setTopic(String topic){
		this.topic = topic;
	}
	
	public String getHost(){
		return host;
	}
	public int getPort(){
		return port;
	}
	public int getSSLPort(){
		return sslport;
	}
	public String getTopic(){
		return topic;
	}
	
	public String getUrl(){
		if(this.host == null || this.port == 0)
			return null;
		
		if(this.sslport != 0)
		{
			url = String.format("ssl://%s:%d", host, sslport);
		}
		else
		{
			url = String.format("tcp://%s:%d", host, port);
		}
		return url;
	}
}
