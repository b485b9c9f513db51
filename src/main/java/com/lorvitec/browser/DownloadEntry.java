/*
 * Holds either one downloaded file's details or one website link's details as plain mutable
 * fields, with no checks or defaults. The link accessors share storage with the file ones: image
 * and icon name both use path, and name reads title, so setting either side changes the other.
 */
package com.lorvitec.browser;

public class DownloadEntry {
	private String url;
	private String referrer;
	private String title;
	private String path;
	private String mimeType;
	private String id;
	private String category;
	
	public DownloadEntry(){
		
	}
	
	/**
	 * Leaves url, referrer, id and category null, just as the empty constructor leaves every field
	 * null.
	 */
	public DownloadEntry(String title, String path, String mimeType){
		this.title = title;
		this.path = path;
		this.mimeType = mimeType;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getReferrer() {
		return referrer;
	}
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	
	/** As a website link: its id, category, icon name (kept in path) and name (its title). */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getImg() {
		return path;
	}
	public void setImg(String img) {
		this.path = img;
	}
	public String getIconName() {
		return path;
	}
	public String getName() {
		return title;
	}
}
