/*
 * Fetches and decodes a bitmap from a URL on a new thread for each call. The result is handed to
 * the callback on the main thread through one shared main-looper handler.
 */
package com.dravera.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader {

	public interface BitmapCallback {

		public void onBitmapLoaded(Bitmap bitmap);
	}

	private static final ImageLoader INSTANCE = new ImageLoader();

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread calls load.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static ImageLoader getInstance() {
		return INSTANCE;
	}

	public void load(Context context, final String url, final BitmapCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					// decodeStream returns null for data it cannot decode, so an error page also
					// reaches the callback as null.
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					// the callback gets null
				}
				final Bitmap loaded = bitmap;
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						callback.onBitmapLoaded(loaded);
					}
				});
			}
		}).start();
	}
}
