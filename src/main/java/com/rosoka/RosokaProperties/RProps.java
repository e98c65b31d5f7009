/*
 * Holds one JVM-wide switch that is read from the system properties with no caching.
 */
package com.rosoka.RosokaProperties;

public class RProps {
	/**
	 * True when the system property rawinput is "true": every file is then decoded directly as
	 * text. Read on each call.
	 */
	public static boolean isRawinput() {
		return Boolean.getBoolean("rawinput");
	}
}
