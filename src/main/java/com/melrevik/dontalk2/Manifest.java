/*
 * Holds the app's custom permission names as string constants inside a nested permission class.
 */
package com.melrevik.dontalk2;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.melrevik.dontalk2.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.melrevik.dontalk2.permission.MAPS_RECEIVE";
	}
}
