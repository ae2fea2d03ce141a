package com.example.sd;

public class GetServerUrl {
	static String url = "http://www.appserver.example/j";

	public static String getUrl() {
		return url;
	}
}
