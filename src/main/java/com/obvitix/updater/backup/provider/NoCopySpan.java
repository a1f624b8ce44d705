/*
 * Marker interface with no methods; Concrete is an empty class implementing it.
 */
package com.obvitix.updater.backup.provider;

public interface NoCopySpan {
	public static class Concrete implements NoCopySpan {
	}
}
