/*
 * Serializable header record holding a total count plus user and room indices.
 */
package com.melrevik.dontalk2;

import java.io.Serializable;

public class ExportChatsHeader implements Serializable {

	public int total;
	public String userIdx;
	public String roomIdx;
	
	private static final long serialVersionUID = -7482925669890494587L;

}
