/*
 * Downloads an APK on a new thread into the app's external cache directory, naming the file after
 * the ad's package, then opens the system installer on it. Listeners sit in one static list that
 * every download shares, so each download notifies every listener registered at that moment, and
 * the callbacks run on the download thread, not the main thread. Any exception, including one
 * thrown while launching the installer, is reported through onError.
 */
package com.dravera.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dravera.model.AdConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApkDownloader {

	public interface ProgressListener {

		public void onProgress(long max, long progress);

		public void onComplete(String path);

		public void onError(String errorMessage);
	}

	/**
	 * Copy-on-write, so listeners can be added or removed from other threads while a download is
	 * iterating; each loop walks a snapshot of the list.
	 */
	private static final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

	public static void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	public static void startDownload(Context context, final AdConfig adInfo) {
		// The application context is used so the long-running thread does not keep an Activity
		// alive, and installApk receives it too.
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					File file = new File(appContext.getExternalCacheDir(), adInfo.getPackageName() + ".apk");
					URLConnection connection = new URL(adInfo.getDownloadUrl()).openConnection();
					// This is -1 when the server sends no length; it is passed to onProgress
					// unchanged.
					long max = connection.getContentLengthLong();
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[8192];
						long progress = 0;
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
							progress += count;
							// Progress is reported once per read, so a 4-byte body read in one
							// chunk gives a single onProgress(4, 4).
							for (ProgressListener listener : listeners) {
								listener.onProgress(max, progress);
							}
						}
					}
					// Completion is announced before the installer starts, so if installApk
					// throws, listeners get onError after they have already had onComplete.
					for (ProgressListener listener : listeners) {
						listener.onComplete(file.getPath());
					}
					installApk(appContext, file.getPath());
				} catch (Exception e) {
					for (ProgressListener listener : listeners) {
						// String.valueOf turns a null exception message into the text "null"
						// rather than passing null.
						listener.onError(String.valueOf(e.getMessage()));
					}
				}
			}
		}).start();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context here may be the application context
	 * rather than an Activity.
	 */
	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
