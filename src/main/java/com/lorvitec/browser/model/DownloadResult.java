package com.lorvitec.browser.model;

import java.io.File;

/**
 * The browser's record of one download, as its download list shows it: the file, how far it got,
 * whether it is paused or finished, and the error it ended with (null when none).
 */
public class DownloadResult {
	private String url;
	private String filePath;
	private int progress;
	private boolean paused;
	private boolean finished;
	private String error;

	public DownloadResult(String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return new File(filePath).getName();
	}

	/** Percent, 0 to 100. */
	public int getProgress() {
		return progress;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isFinished() {
		return finished;
	}

	public String getError() {
		return error;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/** Deletes the downloaded file. */
	public void delete() {
		new File(filePath).delete();
	}
}
