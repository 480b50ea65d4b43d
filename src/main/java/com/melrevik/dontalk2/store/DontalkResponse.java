/*
 * Generic response holder with a code, a message and typed contents.
 */
package com.melrevik.dontalk2.store;

public class DontalkResponse<T>
{
	public String				code;

	public String				message;

	public T					contents;
}
