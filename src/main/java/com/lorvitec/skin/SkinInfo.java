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
	private int id;
	
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/** The skins list's folder entry is the label the skin chooser shows. */
	public void setFolder(String folder) {
		this.title = folder;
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
