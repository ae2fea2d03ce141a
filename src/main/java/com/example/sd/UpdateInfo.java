/*
 * Holds one update's version string and download URL, as built by UpdateInfoService.
 */
package com.example.sd;

public class UpdateInfo {
	private String version;
	private String url;

	public UpdateInfo(String version, String url) {
		this.version = version;
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}
}
