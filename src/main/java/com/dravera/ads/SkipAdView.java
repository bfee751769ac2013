/*
 * A full-screen translucent overlay that shows one ad image and a rounded skip label and reports
 * what the user does to an AdListener. Nothing appears until setData runs: it records an
 * impression, lays out the image by the config's layout type and orientation, and starts a
 * countdown whose end calls onAdSkip. Tapping the image goes through openAd, which stops the
 * countdown and calls onAdSkip. It then either hands a download ad to the downloader or background
 * service, or opens the click URL and reports a click. Tapping the skip label stops the countdown
 * and calls onAdClick.
 */
package com.dravera.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravera.model.AdConfig;
import com.dravera.download.ApkDownloader;
import com.dravera.download.DensityUtil;
import com.dravera.download.ImageLoader;
import com.dravera.download.PackageUtils;
import com.dravera.s.BackgroundService;
import com.dravera.stats.PlayStatReporter;

public class SkipAdView extends RelativeLayout {
	
	public interface AdListener {
		
		public void onAdClick();
		
		public void onAdSkip();
	}
	
	private ImageView adImage;
	
	private AdConfig adInfo;
	
	/**
	 * Kept so that a tap and a later setData can cancel it; it stays null until setData sees a
	 * positive countdown.
	 */
	private CountDownTimer skipTimer;
	
	private TextView skipButton;
	
	/**
	 * May be null; every callback site checks it first.
	 */
	private AdListener listener;
	
	public SkipAdView(Context context) {
		super(context);
		adImage = new ImageView(context);
		skipButton = new TextView(context);
		
		setBackgroundColor(Color.parseColor("#88000000"));
		LayoutParams layout = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		setLayoutParams(layout);
		
		adImage.setScaleType(ImageView.ScaleType.FIT_XY);
		
		skipButton.setBackgroundDrawable(createRoundedBackground(Color.parseColor("#80333333"), DensityUtil.dpToPx(context, 20)));
		skipButton.setTextColor(Color.WHITE);
		skipButton.setGravity(Gravity.CENTER);
		skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		skipButton.setPadding(DensityUtil.dpToPx(context, 12), DensityUtil.dpToPx(context, 2),
				DensityUtil.dpToPx(context, 12), DensityUtil.dpToPx(context, 2));
		
		// Cancelling first stops onFinish from sending a second callback after the tap; this path
		// reports onAdClick, not onAdSkip.
		skipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (skipTimer != null) {
					skipTimer.cancel();
				}
				if (listener != null) {
					listener.onAdClick();
				}
			}
		});
		
		adImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openAd();
			}
		});
		
	}
	
	/**
	 * Each corner gets the same radius as an x/y pair, and the result is a solid fill in the given
	 * color.
	 */
	private Drawable createRoundedBackground(int color, int radius) {
		float[] outerR = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};// 左上角，右上角，右下角，左下角

		float[] innerR = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};// 左上角，右上角，右下角，左下角

		RectF inset = new RectF(0, 0, 0, 0);

		RoundRectShape rr = new RoundRectShape(outerR, inset, innerR);

		ShapeDrawable sd = new ShapeDrawable(rr);

		sd.getPaint().setColor(color);

		sd.getPaint().setStyle(Paint.Style.FILL);

		return sd;
	}
	
	private void openAd() {
		// With no config or an empty download URL, an image tap just counts as a skip. The check
		// is on the download URL even though non-download ads open the click URL.
		if (adInfo == null || TextUtils.isEmpty(adInfo.getDownloadUrl())) {
			if (listener != null) {
				listener.onAdSkip();
			}
			return;
		}
		// Any exception is swallowed, so if no activity can open the URL, the tap ends silently
		// after onAdSkip has already run.
		try {
			if (skipTimer != null) {
				skipTimer.cancel();
			}
			if (listener != null) {
				listener.onAdSkip();
			}
			String url = adInfo.getClickUrl();
			// For download ads, the installed version decides the route. If version 5 is installed
			// and the ad carries 7, it takes sendCoverAd. If 7 or higher is installed, it takes
			// sendFullscreenAd. If the package is absent, it takes a download.
			if (adInfo.isDownloadAd()) {
				PackageInfo localInfo = PackageUtils.getPackageInfo(getContext(), adInfo.getPackageName());
				if (localInfo != null) {
					if (localInfo.versionCode < adInfo.getVersionCode()) {
						BackgroundService.sendCoverAd(getContext(), adInfo);
					} else {
						BackgroundService.sendFullscreenAd(getContext(), adInfo);
					}
				} else {
					ApkDownloader.startDownload(getContext(), adInfo);
				}
				
				// Download ads open no viewer and send no click report here.
				return;
			}
			Intent it = new Intent();
			it.setAction(Intent.ACTION_VIEW);
			it.setData(Uri.parse(url));
			getContext().startActivity(it);
			// This is the same report call as in setData with the two flags swapped.
			PlayStatReporter.getInstance().report(adInfo.getAdId(), adInfo.getAdType(), true, false);
			
		} catch (Exception e) {
			
		}
	}
	
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
	
	/**
	 * adInfo must be non-null, since it is read at once. A repeat call clears the old views and
	 * rebuilds.
	 */
	public void setData(AdConfig adInfo) {
		this.adInfo = adInfo;
		
		removeAllViews();
		// The report comes before the disabled check, so a disabled ad is still reported but
		// leaves the overlay empty, with no skip label or timer.
		PlayStatReporter.getInstance().report(this.adInfo.getAdId(), this.adInfo.getAdType(), false, true);
		
		if (adInfo.isDisabled()) {
			return;
		}
		
		String url = this.adInfo.getImageUrl();
		if (!adInfo.isTextOnly()) {
			int width = getContext().getResources().getDisplayMetrics().widthPixels;
			int height = getContext().getResources().getDisplayMetrics().heightPixels;
			// The height keeps a fixed width ratio: a 1080 px wide screen gives 1080*121/742 = 176
			// px. With "hengping" the screen height is used instead.
			int imageHeight = width * 121 / 742;
			if ("hengping".equals(this.adInfo.getOrientation())) {
				imageHeight = height * 121 / 742;
			}
			
			LayoutParams layout = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					imageHeight);
			
			// "fullsreen" stretches the image over the whole overlay, and "bottom" pins it to the
			// bottom edge. Any other value leaves it at the top.
			if ("fullsreen".equals(this.adInfo.getLayoutType())) {
				layout = new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
			} else if ("bottom".equals(this.adInfo.getLayoutType())) {
				layout.addRule(ALIGN_PARENT_BOTTOM);
			}
			
			addView(adImage, layout);
			ImageLoader.getInstance().load(getContext(), url, new ImageLoader.BitmapCallback() {
				
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					if (bitmap != null) {
						adImage.setImageBitmap(bitmap);
					}
				}
			});
		}
		
		// The skip label sits at the right with 10 dp margins, at the top unless the layout type
		// is "bottom".
		LayoutParams layout = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout.addRule(ALIGN_PARENT_RIGHT);
		
		layout.rightMargin = DensityUtil.dpToPx(getContext(), 10);
		layout.topMargin = DensityUtil.dpToPx(getContext(), 10);
		layout.bottomMargin = DensityUtil.dpToPx(getContext(), 10);
		if ("bottom".equals(this.adInfo.getLayoutType())) {
			layout.addRule(ALIGN_PARENT_BOTTOM);
		}
		addView(skipButton, layout);
		
		// Cancelling the earlier timer keeps a repeat setData from running two countdowns.
		if (skipTimer != null) {
			skipTimer.cancel();
		}
		if (this.adInfo.getCountdown().intValue() > 0) {
			// A countdown of 5 gives a 5000 ms timer ticking each second. Integer division turns
			// an early tick such as 4999 ms into "4", and onFinish calls onAdSkip.
			skipTimer = new CountDownTimer(this.adInfo.getCountdown().intValue() * 1000, 1000) {
				
				@Override
				public void onFinish() {
					if (listener != null) {
						listener.onAdSkip();
					}
				}
				
				@Override
				public void onTick(long millisUntilFinished) {
					skipButton.setText("跳过 " + millisUntilFinished / 1000);
				}
			};
			skipTimer.start();
		} else {
			// With a countdown of zero or below, the label is static and nothing skips on its own.
			skipButton.setText("跳过");
		}
	}
	
}
