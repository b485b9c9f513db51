package com.privaria.usertraffic.app.f;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Line lists kept in files under the external storage directory, e.g. the names of the accounts
 * used on this device, newest first.
 */
public class LocalFileStore {

	private static LocalFileStore instance;

	public static LocalFileStore getInstance() {
		if (instance == null) {
			instance = new LocalFileStore();
		}
		return instance;
	}

	private File file(String dir, String name) {
		return new File(Environment.getExternalStorageDirectory() + dir, name);
	}

	/**
	 * The file's lines, or null when it cannot be read.
	 */
	public List<String> readList(String dir, String name) {
		try {
			return new ArrayList<String>(Files.readAllLines(file(dir, name).toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
	}

	public List<String> readLines(String dir, String name) {
		return readList(dir, name);
	}

	/**
	 * Puts text first in the file; an earlier copy of the same line is dropped.
	 */
	public void saveText(String dir, String name, String text) {
		List<String> lines = readList(dir, name);
		if (lines == null) {
			lines = new ArrayList<String>();
		}
		lines.remove(text);
		lines.add(0, text);
		try {
			file(dir, name).getParentFile().mkdirs();
			Files.write(file(dir, name).toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
