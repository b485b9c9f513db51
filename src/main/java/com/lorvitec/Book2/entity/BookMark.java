/*
 * Holds a position in a book and the text found there; both are set by the constructor and never
 * changed afterwards.
 */
package com.lorvitec.Book2.entity;

/**
 * 书签：书中的位置和该处的一段文字
 */
public class BookMark {

	private int position;
	private String content;

	public BookMark(int position, String content) {
		this.position = position;
		this.content = content;
	}

	public int getPosition() {
		return position;
	}

	public String getContent() {
		return content;
	}
}
