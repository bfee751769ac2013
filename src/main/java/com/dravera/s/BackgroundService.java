/*
 * Started service that shows an ad as a full-screen overlay window. The static helpers pack an
 * AdConfig and an action into an Intent; onStartCommand unpacks it, forces the fullscreen layout
 * type for the fullscreen action, builds a SkipAdView and adds it to the window manager. A click
 * or a skip removes that view. It returns START_NOT_STICKY, so the system does not restart it with
 * a null intent after killing it.
 */
package com.dravera.s;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;

import com.dravera.ads.SkipAdView;
import com.dravera.model.AdConfig;

public class BackgroundService extends Service {

	private static final String ACTION_COVER_AD = "com.dravera.action.COVER_AD";

	private static final String ACTION_FULLSCREEN_AD = "com.dravera.action.FULLSCREEN_AD";

	/**
	 * Key shared by send and onStartCommand; the AdConfig travels serialized under it.
	 */
	private static final String EXTRA_AD = "adConfig";

	public static void sendCoverAd(Context context, AdConfig adInfo) {
		send(context, ACTION_COVER_AD, adInfo);
	}

	public static void sendFullscreenAd(Context context, AdConfig adInfo) {
		send(context, ACTION_FULLSCREEN_AD, adInfo);
	}

	private static void send(Context context, String action, AdConfig adInfo) {
		Intent intent = new Intent(context, BackgroundService.class);
		intent.setAction(action);
		intent.putExtra(EXTRA_AD, adInfo);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The Intent is expected to come from send, which always puts this extra; the object is a
		// deserialized copy, so changing it does not touch the caller's AdConfig.
		AdConfig adInfo = (AdConfig) intent.getSerializableExtra(EXTRA_AD);
		// The cover action keeps whatever layout type the sender set.
		if (ACTION_FULLSCREEN_AD.equals(intent.getAction())) {
			adInfo.setLayoutType("fullsreen");
		}
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final SkipAdView adView = new SkipAdView(this);
		adView.setAdListener(new SkipAdView.AdListener() {

			@Override
			public void onAdClick() {
				// A click is handled like a skip here, so either one closes the overlay.
				onAdSkip();
			}

			@Override
			public void onAdSkip() {
				// The check stops a second callback from trying to remove a view that is already
				// detached.
				if (adView.isAttachedToWindow()) {
					windowManager.removeView(adView);
				}
			}
		});
		adView.setData(adInfo);
		// TYPE_APPLICATION_OVERLAY draws over other apps and needs the overlay permission. Flags
		// of 0 leave the window focusable and touchable, and TRANSLUCENT lets transparent areas
		// show what is underneath.
		windowManager.addView(adView, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				0, PixelFormat.TRANSLUCENT));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
