/*
 * Describes one mobile app entry linked to a process, pairing an APK's key, name and code with an
 * app's key, code and name.
 */
package com.je.wf.processVo;

import java.io.Serializable;

/**
 * 流程关联的手机APP信息(PROCESSINFO_APPFUNCINFOS 中的一项)。
 */
public class AppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** APK主键 */
	private String apkId;
	/** APK名称 */
	private String apkName;
	/** APK编码 */
	private String apkKey;
	/** APP主键 */
	private String appId;
	/** APP编码 */
	private String appCode;
	/** APP名称 */
	private String appName;

	/**
	 * ProcessInfo.findAppInfo matches entries on this value with equals. A null apkId here never
	 * matches, and among duplicates the first in list order wins.
	 */
	public String getApkId() {
		return apkId;
	}

	public void setApkId(String apkId) {
		this.apkId = apkId;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public String getApkKey() {
		return apkKey;
	}

	public void setApkKey(String apkKey) {
		this.apkKey = apkKey;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
