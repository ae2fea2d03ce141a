/*
 * Supplies the fixed server base address that activities append page paths to.
 */
package com.example.sd;

public class GetServerUrl {
	static String url = "https://www.appserver.example/j";

	public static String getUrl() {
		return url;
	}
}
