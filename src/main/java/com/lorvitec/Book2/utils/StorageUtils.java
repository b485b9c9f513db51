/*
 * Stores text in the app's private files directory and turns book-search JSON into Novel lists.
 * readFile and writeFile are the storage pair used for cached JSON such as the recommend list.
 * parseNovels handles raw text and parseNovelsFromObject an already parsed object. Both prefix
 * each image and file path with the book server base, so the URLs are absolute.
 */
package com.lorvitec.Book2.utils;

import android.content.Context;

import com.privaria.platform.domain.go.Novel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageUtils {

	/**
	 * 写入文件
	 * 
	 * @param context
	 * @param content
	 * @param fileName
	 */
	public static void writeFile(Context context, String content, String fileName) {
		// 存储
		FileOutputStream fos = null;
		try {
			// 使用私有模式，即写入的文件不可为别的程序访问，默认会在data/data/<package name,包名
			// >/files目录下
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			// MODE_PRIVATE replaces any existing file; getBytes() uses the platform default
			// charset, UTF-8 on Android, which matches readFile's decoding.
			fos.write(content.getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取文件
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String readFile(Context context, String fileName) {
		String readStr = null;
		// 读取
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			if (fis != null) {
				byte buf[] = new byte[fis.available()];
				fis.read(buf);
				readStr = new String(buf, "utf-8");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file or a read error yields "", so callers treat both "" and null as
			// empty, as removeRecommend does.
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return readStr;
	}

	/**
	 * 解析新书列表
	 * 
	 * @param content
	 * @return
	 */
	public static List<Novel> parseNovels(String content) {
		// Returns null for blank text or for any JSON error, including one missing field in any
		// item, so the caller never gets a partial list; an empty docs array yields an empty list.
		if (content == null || "".equals(content.trim()))
			return null;
		List<Novel> novels = new ArrayList<Novel>();
		try {
			JSONObject jsonObject = new JSONObject(content);
			JSONArray docsArray = jsonObject.getJSONObject("response")
					.getJSONArray("docs");
			for (int idx = 0; idx < docsArray.length(); idx++) {
				JSONObject item = docsArray.getJSONObject(idx);
				// 新书实体
				Novel instance = new Novel();
				// 新书信息
				instance.setName(item.getString("name"));
				instance.setDescription(stripWhitespace(item
						.getString("description")));
				instance.setAuthor(item.getString("author"));
				// 封面地址
				instance.setImgUrl("http://books.example:6060/xiaoshuo5"
						+ item.getString("imgUrl"));
				// 文件地址
				instance.setSrcUrl("http://books.example:6060/xiaoshuo5"
						+ item.getString("srcUrl"));
				// cost, freePage and premiereDate must be numeric; getDouble and getLong also
				// accept numeric strings.
				instance.setCost((float) item.getDouble("cost"));
				instance.setFreePage(item.getDouble("freePage"));
				// The fields ending in _s are the ones fetchRecommends requests through its *_s
				// field list, and each item must carry them.
				instance.setScale(item.getString("scale_s"));
				instance.setSupplier(item.getString("supplier_s"));
				instance.setFileSize(item.getString("fileSize"));
				instance.setPremiereDate(item.getLong("premiereDate"));
				novels.add(instance);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return novels;
	}

	/**
	 * Removes every whitespace character and returns "" for null, e.g. "a b\nc" becomes "abc".
	 */
	public static String stripWhitespace(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * 解析新书列表
	 * 
	 * @param object
	 * @return
	 */
	public static List<Novel> parseNovelsFromObject(JSONObject object) {
		// Same mapping as parseNovels, but for an already parsed object; a null object throws
		// instead of returning null.
		List<Novel> novels = new ArrayList<Novel>();
		try {
			JSONArray docsArray = object.getJSONObject("response")
					.getJSONArray("docs");
			for (int idx = 0; idx < docsArray.length(); idx++) {
				JSONObject item = docsArray.getJSONObject(idx);
				// 新书实体
				Novel instance = new Novel();
				// 新书信息
				instance.setName(item.getString("name"));
				instance.setDescription(stripWhitespace(item
						.getString("description")));
				instance.setAuthor(item.getString("author"));
				// 封面地址
				instance.setImgUrl("http://books.example:6060/xiaoshuo5"
						+ item.getString("imgUrl"));
				// 文件地址
				instance.setSrcUrl("http://books.example:6060/xiaoshuo5"
						+ item.getString("srcUrl"));
				instance.setCost((float) item.getDouble("cost"));
				instance.setFreePage(item.getDouble("freePage"));
				instance.setScale(item.getString("scale_s"));
				instance.setSupplier(item.getString("supplier_s"));
				instance.setFileSize(item.getString("fileSize"));
				instance.setPremiereDate(item.getLong("premiereDate"));
				novels.add(instance);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return novels;
	}

	/**
	 * 读取输入流的内容到字符串对象中
	 * 
	 * @param is
	 * @return
	 */
	public static String readStream(InputStream is) {
		// Reads one byte at a time until the end of the stream, then decodes all the bytes
		// together as UTF-8, so multi-byte characters stay whole. The stream is left open for the
		// caller to close, and an I/O error returns "".
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int i = is.read(); // 逐字节读取，-1表示终止
			while (i != -1) { // 读取结果一个个赋值到bo中
				bo.write(i); // 每次写入一个字节
				i = is.read(); // read()每次读取一个字节的内容
			}
			return bo.toString("utf-8");
		} catch (IOException e) {
			return "";
		}
	}

}
