/*
 * An overlay dialog that offers a game update and mirrors APK download progress. setUpdateInfo
 * must be called to build the content. While the view is attached to a window it is registered
 * with ApkDownloader. Each progress callback is posted to the UI thread, where it shows the bar,
 * hides the buttons and swaps the title and tip text. onError marks the view finished and brings
 * the buttons and title back. Cancel finishes the host Activity, and Update installs the APK at
 * the info's path.
 */
package com.dravera.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravera.model.UpdateInfo;
import com.dravera.download.ApkDownloader;
import com.dravera.download.DensityUtil;
import com.dravera.download.ReflectUtil;

public class UpdateView extends RelativeLayout implements ApkDownloader.ProgressListener {

	private UpdateInfo updateInfo;

	private ProgressBar progressBar;

	/**
	 * Set true only in onError and never cleared here; read through isDone.
	 */
	private boolean finished;

	/**
	 * This field and the other view fields stay null until buildLayout runs, which is why the
	 * posted runnables check them.
	 */
	private LinearLayout buttonRow;

	private TextView tipView;

	private TextView titleView;

	public UpdateView(Context context) {
		super(context);
		setBackgroundColor(Color.parseColor("#88000000"));
		LayoutParams paramsOut = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(paramsOut);

	}

	/**
	 * updateInfo must already be set, since the tip text is read from it. In landscape, say 1920 x
	 * 1080, each side margin is 1920/4 = 480 px, leaving a 960 px card. In portrait the margins
	 * are a fixed 30 dp.
	 */
	private void buildLayout() {

		int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

		LinearLayout container = new LinearLayout(getContext());
		container.setId(container.hashCode());
		container.setOrientation(LinearLayout.VERTICAL);
		LayoutParams paramsCon = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (screenWidth > screenHeight) {
			paramsCon.leftMargin = screenWidth / 4;
			paramsCon.rightMargin = screenWidth / 4;
		} else {
			paramsCon.leftMargin = DensityUtil.dpToPx(getContext(), 30);
			paramsCon.rightMargin = DensityUtil.dpToPx(getContext(), 30);
		}
		paramsCon.addRule(CENTER_IN_PARENT);
		addView(container, paramsCon);

		LinearLayout content = new LinearLayout(getContext());
		content.setId(content.hashCode());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.parseColor("#686a62"));
		content.setPadding(0, DensityUtil.dpToPx(getContext(), 5), 0, DensityUtil.dpToPx(getContext(), 20));
		container.addView(content, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		titleView = new TextView(getContext());
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setText("更新游戏");
		titleView.setBackgroundColor(Color.parseColor("#4c4e48"));
		titleView.setPadding(DensityUtil.dpToPx(getContext(), 13),
				DensityUtil.dpToPx(getContext(), 8),
				DensityUtil.dpToPx(getContext(), 13),
				DensityUtil.dpToPx(getContext(), 8));
		LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content.addView(titleView, paramsTitle);

		tipView = new TextView(getContext());
		tipView.setTextColor(Color.WHITE);
		tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tipView.setLineSpacing(DensityUtil.dpToPx(getContext(), 6), 1f);
		tipView.setText(updateInfo.getTipText());
		tipView.setPadding(DensityUtil.dpToPx(getContext(), 13),
				DensityUtil.dpToPx(getContext(), 20),
				DensityUtil.dpToPx(getContext(), 13),
				0);
		LinearLayout.LayoutParams paramsTip = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content.addView(tipView, paramsTip);

		progressBar = new ProgressBar(this.getContext());
		// lets the default ProgressBar show determinate progress
		ReflectUtil.setField(progressBar, "mOnlyIndeterminate", false);
		// The initial max of 100 and progress of 50 never show, because the bar stays hidden until
		// onProgress replaces both.
		progressBar.setIndeterminate(false);
		progressBar.setMinimumHeight(DensityUtil.dpToPx(getContext(), 8));
		progressBar.setMax(100);
		progressBar.setProgress(50);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#11534f"));
		GradientDrawable backgroundProgress = new GradientDrawable();
		backgroundProgress.setColor(Color.parseColor("#24d3d0"));
		// The fill is clipped from the left by the drawable's level. Tagging this layer
		// android.R.id.progress lets the ProgressBar drive that level while the background layer
		// stays whole.
		ClipDrawable clipDrawable = new ClipDrawable(backgroundProgress, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		Drawable[] drawableArray = new Drawable[] {
				background, clipDrawable };
		LayerDrawable progressDrawable = new LayerDrawable(drawableArray);
		progressDrawable.setId(0, android.R.id.background);
		progressDrawable.setId(1, android.R.id.progress);
		progressBar.setProgressDrawable(progressDrawable);
		progressBar.setVisibility(View.GONE);

		LinearLayout.LayoutParams paramsBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getContext(), 12));
		paramsBar.topMargin = DensityUtil.dpToPx(getContext(), 20);
		paramsBar.leftMargin = DensityUtil.dpToPx(getContext(), 13);
		paramsBar.rightMargin = DensityUtil.dpToPx(getContext(), 13);
		content.addView(progressBar, paramsBar);

		buttonRow = new LinearLayout(getContext());
		buttonRow.setId(buttonRow.hashCode());
		buttonRow.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams paramsRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsRow.topMargin = DensityUtil.dpToPx(getContext(), 8);
		container.addView(buttonRow, paramsRow);

		// A ShapeDrawable with no shape paints its whole bounds, so the stroke layer draws an
		// outline over the solid fill.
		ShapeDrawable backgroundFill = new ShapeDrawable();
		backgroundFill.getPaint().setColor(Color.parseColor("#083f3e"));
		backgroundFill.getPaint().setStyle(Paint.Style.FILL);

		ShapeDrawable backgroundStroke = new ShapeDrawable();
		backgroundStroke.getPaint().setColor(Color.parseColor("#24d3d0"));
		backgroundStroke.getPaint().setStyle(Paint.Style.STROKE);

		Drawable[] buttonDrawables = new Drawable[] {
				backgroundFill, backgroundStroke };
		LayerDrawable buttonBackground = new LayerDrawable(buttonDrawables);

		// The cancel and update buttons share one drawable instance and one params object.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dpToPx(getContext(), 120), DensityUtil.dpToPx(getContext(), 40));

		TextView cancel = new TextView(getContext());
		cancel.setTextColor(Color.parseColor("#24d3d0"));
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancel.setText("取消");
		cancel.setGravity(Gravity.CENTER);
		cancel.setBackgroundDrawable(buttonBackground);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The view cannot remove itself here; it only finishes the host when the context
				// is an Activity, and otherwise does nothing.
				close();
			}
		});
		buttonRow.addView(cancel, params);

		TextView update = new TextView(getContext());
		update.setTextColor(Color.parseColor("#24d3d0"));
		update.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		update.setText("更新");
		update.setGravity(Gravity.CENTER);
		update.setBackgroundDrawable(buttonBackground);

		params.leftMargin = DensityUtil.dpToPx(getContext(), 5);
		buttonRow.addView(update, params);

		update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This starts an install of the file at the info's APK path; the view itself stays
				// open.
				ApkDownloader.installApk(getContext(), updateInfo.getApkPath());
			}
		});
	}

	private void close() {
		Context context=getContext();
		if(context instanceof Activity){
			((Activity)context).finish();
		}
	}
	
	@Override
	public void onProgress(final long max, final long progress) {
		// The downloader may call this from any thread, so posting moves every view change onto
		// the UI thread. Each call hides the buttons again and rewrites the text.
		post(new Runnable() {
			
			@Override
			public void run() {
				if(progressBar!=null){
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setMax((int)max);
					progressBar.setProgress((int)progress);
				}
				
				if(buttonRow!=null){
					buttonRow.setVisibility(View.GONE);
				}
				if(titleView!=null){
					titleView.setText("下载中...请勿退出当前页面");
				}
				if(tipView!=null){
					// The app name fills the %s in the tip.
					tipView.setText(String.format("TIPS：安装%s后，搜索需要更新的游戏名，点击详情页中的【更新】按钮，即可更新至最新版本", updateInfo.getAppName()));
				}
			}
		});
	}

	@Override
	public void onComplete(String path) {
	}

	/**
	 * Each call discards all child views and rebuilds them, so the view fields point at the new
	 * widgets afterwards.
	 */
	public void setUpdateInfo(UpdateInfo updateInfo){
		this.updateInfo=updateInfo;
		
		removeAllViews();
		buildLayout();
	}

	public boolean isDone() {
		return finished;
	}

	@Override
	public void onError(String errorMessage) {
		// finished is set before the post, so isDone turns true even before the buttons reappear.
		this.finished = true;
		post(new Runnable() {

			@Override
			public void run() {
				if(buttonRow!=null){
					buttonRow.setVisibility(View.VISIBLE);
				}
				if(titleView!=null){
					titleView.setText("更新游戏");
				}
			}
		});
	}

	/**
	 * Registering on attach and removing on detach limits progress callbacks to while the view is
	 * on screen. This also keeps the downloader from holding a detached view.
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ApkDownloader.addListener(this);
		Log.i("UpdateView", "onAttachedToWindow");
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ApkDownloader.removeListener(this);
		Log.i("UpdateView", "onDetachedFromWindow");
	}
}
