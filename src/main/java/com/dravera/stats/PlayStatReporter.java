/*
 * Process-wide singleton that reports ad impressions and clicks as a GET request with query
 * parameters to a configurable URL, using one fire-and-forget thread per report. Until a URL is
 * set, reports are skipped silently.
 */
package com.dravera.stats;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

public class PlayStatReporter {

	private static final PlayStatReporter INSTANCE = new PlayStatReporter();

	/**
	 * Volatile, so a URL set on one thread is seen by report calls made on other threads.
	 */
	private volatile String reportUrl;

	public static PlayStatReporter getInstance() {
		return INSTANCE;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	public void report(String adId, String adType, boolean click, boolean show) {
		if (reportUrl == null) {
			return;
		}
		// For example, a base URL ending in /stats with ad a1 of type banner shown gives
		// /stats?adId=a1&adType=banner&click=false&show=true, with the parameters in this order.
		final String url = Uri.parse(reportUrl).buildUpon()
				.appendQueryParameter("adId", adId)
				.appendQueryParameter("adType", adType)
				.appendQueryParameter("click", String.valueOf(click))
				.appendQueryParameter("show", String.valueOf(show))
				.build().toString();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Asking for the response code makes the request actually go out; the body is
					// never read.
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					// a failed report is dropped
				}
			}
		}).start();
	}
}
