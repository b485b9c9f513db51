/*
 * Serializable value holder for one book: each field has a plain getter and setter with no checks,
 * defaults or derived values.
 */
package com.privaria.platform.domain.go;

import java.io.Serializable;

/** A book of the store, as the Solr documents and the Hessian NovelService carry it. */
public class Novel implements Serializable {
	/**
	 * Fixed at 1, so Java serialization accepts older streams while the fields stay compatible; a
	 * changed field type still fails to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String author;
	private String imgUrl;
	private String srcUrl;
	/**
	 * Kept as a float; nothing here rounds or validates it, so negative values pass.
	 */
	private float cost;
	/**
	 * A double; nothing here rounds it.
	 */
	private double freePage;
	private String scale;
	private String supplier;
	/**
	 * Kept as text, not parsed, so whatever format the source supplies is preserved.
	 */
	private String fileSize;
	/**
	 * A raw long; this class applies no unit or conversion.
	 */
	private long premiereDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getSrcUrl() {
		return srcUrl;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	public float getCost() {
		return cost;
	}

	public void setCost(float cost) {
		this.cost = cost;
	}

	public double getFreePage() {
		return freePage;
	}

	public void setFreePage(double freePage) {
		this.freePage = freePage;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public long getPremiereDate() {
		return premiereDate;
	}

	public void setPremiereDate(long premiereDate) {
		this.premiereDate = premiereDate;
	}
}
