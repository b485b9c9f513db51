/*
 * Holds one download_records row: the DownloadManager id, app id, tn, pos and the file name under
 * Downloads, carried between DownloadController and DownloadRecordDatabase.
 */
package com.privaria.foxzone;

public class DownloadRecord {
	long downloadId;
	int appId;
	String tn;
	String pos;
	String apkName;

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public String getTn() {
		return tn;
	}

	public void setTn(String tn) {
		this.tn = tn;
	}

}
