/*
 * Loads images by URL from three places in turn: a soft-reference memory cache, files in an
 * ImageCache folder on external storage, and an HTTP download on a pool of five threads. loadImage
 * answers at once from memory or disk. Otherwise it returns null and downloads in the background,
 * saving the file and caching the drawable before posting the callback. loadingUrls marks URLs in
 * flight so repeat calls don't queue a second download. mainHandler is bound to the thread that
 * constructs the loader, and callbacks run there.
 */
package com.lorvitec.Book2.utils.image;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.widget.ImageView;

import com.lorvitec.utils.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {
	private static String rootDir = Environment.getExternalStorageDirectory()
			+ "/" + AppConfig.appDirName;
	public static String imageCacheDir = rootDir + "/ImageCache";
	private MemoryCache memCache = new MemoryCache();
	private ExecutorService executor = Executors.newFixedThreadPool(5);
	private Handler mainHandler = new Handler();

	private File rootFolder = new File(rootDir);
	private File cacheFolder = new File(imageCacheDir);

	private Hashtable<String, Object> loadingUrls = new Hashtable<String, Object>();

	/**
	 * mkdir creates only one level, so the app folder must exist before its ImageCache subfolder;
	 * a plain file in either place is deleted and replaced by a folder.
	 */
	private void ensureDirs() {
		if (!rootFolder.exists()) {
			rootFolder.mkdir();
		} else {
			if (!rootFolder.isDirectory()) {
				rootFolder.delete();
				rootFolder.mkdir();
			}
		}

		if (!cacheFolder.exists()) {
			cacheFolder.mkdir();
		} else {
			if (!cacheFolder.isDirectory()) {
				cacheFolder.delete();
				cacheFolder.mkdir();
			}
		}
	}

	public Drawable loadImage(final ImageView view, final String url,
			final ImageLoadCallback callback) {
		// Runs on every call so the cache folder exists before any disk read or download write.
		ensureDirs();
		// 首先从内存中读取
		Drawable bitmap = null;

		synchronized (memCache) {
			bitmap = (Drawable) memCache.get(url);
		}

		if (bitmap == null) {
			// 如果内存中没读到
			// 从硬盘读

			bitmap = loadFromDisk(url);

			if (bitmap != null) {
				// 保存到内存
				synchronized (memCache) {
					memCache.put(url, bitmap);
				}
			} else {
				// 硬盘也没有,则
				// 判断是否已经在下载,不重复下载
				synchronized (loadingUrls) {
					if (loadingUrls.containsKey(url)) {
						// A download for this URL is already queued, so this caller gets null and
						// its callback is never invoked; only the first caller's callback delivers
						// the image.
						return null;
					} else {
						loadingUrls.put(url, new Object());
					}
				}

				// 开始下载
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// Lowers the worker's priority so downloads compete less with the UI
						// thread.
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						final Drawable drawable = downloadImage(url);

						synchronized (memCache) {
							memCache.put(url, drawable);
						}

						synchronized (loadingUrls) {
							// Cleared after the memory put, so a later call for this URL reads
							// memory instead of starting another download.
							loadingUrls.remove(url);
						}

						// Posting through the handler runs the callback on the handler's thread,
						// where the view can be updated.
						mainHandler.post(new Runnable() {
							public void run() {
								callback.onImageLoaded(view, drawable, url);
							}
						});
					}
				});
				return null;
			}
		}

		return bitmap;
	}

	private Drawable loadFromDisk(String url) {
		Drawable image = null;
		String filename = toFileName(url);
		if (filename != null) {
			FileInputStream fis = null;
			File file = findCachedFile(filename);
			if (file != null) {
				try {
					fis = new FileInputStream(file);
					image = Drawable.createFromStream(fis, null);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return image;
	}

	private String toFileName(String url) {
		String filename = null;
		if (url == null) {
			return filename;
		}
		String head = url.substring(0, url.lastIndexOf("/"));
		String end = url.substring(url.lastIndexOf("/") + 1);
		int pos = head.lastIndexOf("/");
		head = head.substring(pos + 1);

		StringBuffer stringBuffer = new StringBuffer();
		filename = stringBuffer.append(head).append("_").append(end)
				.toString();

		return filename;
	}

	private File findCachedFile(String filename) {
		File foundFile = null;
		// listFiles returns null when the folder is missing or unreadable, and that case finds no
		// file.
		File[] files = cacheFolder.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.getName().equals(filename)) {
					foundFile = file;
					break;
				}
			}
		}
		return foundFile;
	}

	private Drawable downloadImage(String url) {
		Drawable image = null;
		String filename = null;
		HttpClient httpClient = null;
		InputStream is = null;
		FileOutputStream fos = null;
		File file = null;
		filename = toFileName(url);
		try {
			httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			is = response.getEntity().getContent();
			// Only a 200 response is written to disk; any other status leaves image null.
			if (response.getStatusLine().getStatusCode() == 200) {
				file = new File(cacheFolder, filename);
				// Replaces a file left by an earlier download of the same name.
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				// The drawable is decoded from the saved file, because the copy loop has already
				// consumed the network stream.
				FileInputStream fis = null;

				try {
					fis = new FileInputStream(file);
					image = Drawable.createFromStream(fis, null);

				} catch (FileNotFoundException e) {
					e.printStackTrace();

				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, a partly written file is deleted so loadFromDisk never picks it up
			// later.
			file = new File(cacheFolder, filename);
			if (file.exists()) {
				file.delete();
			}
		} finally {

			try {
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Each download makes its own client, so its connection manager is shut down here to
			// release the connections.
			if (httpClient != null) {
				if (httpClient.getConnectionManager() != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}

		return image;
	}
}
