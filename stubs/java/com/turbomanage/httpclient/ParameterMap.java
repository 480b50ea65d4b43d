// Stand-in for basic-http-client (not served): a String-to-String map with chained add().
package com.turbomanage.httpclient;

import java.util.HashMap;

public class ParameterMap extends HashMap<String, String> {

	public ParameterMap add(String name, String value) {
		put(name, value);
		return this;
	}
}
