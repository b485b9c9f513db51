package com.lorvitec.skin;

/**
 * name builds resource names and file paths. A type of "internal" selects packaged resources, and
 * any other value selects files.
 */
public class SkinInfo
{
	private String name;
	private String title;
	private String type;
	private String folder;
	private int id;
	
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setFolder(String folder) {
		this.folder = folder;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
