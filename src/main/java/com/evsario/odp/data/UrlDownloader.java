/*
 * Supplies a fixed request address to HttpDownloader, which performs the download with the given
 * client, user agent and listener.
 */
package com.evsario.odp.data;

import org.apache.http.client.HttpClient;

public class UrlDownloader extends HttpDownloader {

	private String url;

	public UrlDownloader(HttpClient client, String userAgent, String url, OnDownloadCompleteListener listener) {
		super(client, userAgent, listener);
		this.url = url;
	}

	@Override
	protected String getRequestUrl() {
		return url;
	}
}
