/*
 * Plain serializable holder for one ad's settings, read and written through getters and setters
 * that do no checking. Because it is Serializable, it can travel as an Intent extra, which is how
 * BackgroundService receives it.
 */
package com.dravera.model;

import java.io.Serializable;

public class AdConfig implements Serializable {

	private String adId;

	private String adType;

	private String imageUrl;

	private String clickUrl;

	private String downloadUrl;

	private String packageName;

	/**
	 * Stored as the raw text given; the tests pass values such as "hengping".
	 */
	private String orientation;

	/**
	 * Free text compared by the views; the tests use null, "bottom" and "fullsreen".
	 */
	private String layoutType;

	/**
	 * Primitive, so it reads as 0 when it was never set.
	 */
	private int versionCode;

	/**
	 * The three flags default to false when no setter has been called.
	 */
	private boolean downloadAd;

	private boolean disabled;

	private boolean textOnly;

	/**
	 * Boxed, so it can be null as distinct from 0, and a caller that unboxes it must handle null.
	 */
	private Integer countdown;

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isDownloadAd() {
		return downloadAd;
	}

	public void setDownloadAd(boolean downloadAd) {
		this.downloadAd = downloadAd;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isTextOnly() {
		return textOnly;
	}

	public void setTextOnly(boolean textOnly) {
		this.textOnly = textOnly;
	}

	public Integer getCountdown() {
		return countdown;
	}

	public void setCountdown(Integer countdown) {
		this.countdown = countdown;
	}
}
