/*
 * Plain holder for the app name, tip text and local APK path that an update dialog shows; every
 * field starts null and the setters do no checking.
 */
package com.dravera.model;

public class UpdateInfo {

	private String appName;

	private String tipText;

	private String apkPath;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getTipText() {
		return tipText;
	}

	public void setTipText(String tipText) {
		this.tipText = tipText;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}
}
