/*
 * Lowercase names of the Expires and Cache-Control HTTP headers.
 */
package com.obvitix.updater.http;

public class HttpConstants {

	public static final String EXPIRES = "expires";
	public static final String CACHE_CONTROL = "cache-control";
}
