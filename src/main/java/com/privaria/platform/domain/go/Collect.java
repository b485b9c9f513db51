package com.privaria.platform.domain.go;

import java.io.Serializable;

/** A book in a user's collection (UserService.getCollectionByUsername). */
public class Collect implements Serializable {
	private static final long serialVersionUID = 1L;

	private Novel novel;

	public Novel getNovel() {
		return novel;
	}

	public void setNovel(Novel novel) {
		this.novel = novel;
	}
}
