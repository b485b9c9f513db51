/*
 * Downloads the resource behind a URL into a local file on a background thread, resuming from the
 * length of any file already there. Each run takes a per-instance lock and calls prepareFile,
 * which picks the folder and file name by matching the URL against several static book lists,
 * falling back to the URL's last path segment. It then opens an HttpURLConnection, sending a Range
 * header when bytes already exist, and copies the body in 4096-byte blocks while state stays 3.
 * pause, resume, restart and cancel change the volatile state, and resume and restart also start a
 * new thread. Progress and errors reach the DownloadCallback listener, and at end of stream
 * onDownloadComplete passes the file to ApkInstaller.
 */
package com.lorvitec.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lorvitec.Book2.activity.BookCollectListActivity;
import com.lorvitec.Book2.activity.BookDetailActivity;
import com.lorvitec.Book2.activity.BookListLayout;
import com.lorvitec.Book2.activity.BookSearchListActivity;
import com.lorvitec.Book2.activity.CategoryBookListActivity;
import com.lorvitec.Book2.activity.HasBuyBookListActivity;
import com.lorvitec.Book2.utils.Common;
import com.lorvitec.utils.ApkInstaller;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.ShellUtils;
import com.lorvitec.utils.ResourceUtils;
import com.lorvitec.utils.StorageUtils;
import com.privaria.platform.domain.go.Novel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicLong;

/**
*
* 通过url获取URLCONNECTION然后对该URL指向的资源进行下载
 *
**/
public class DownloadTask implements Runnable {

	private URL url;
	private String urlString;
	private boolean ready;
	/**
	 * Written by the control methods on the caller's thread and read by the copy loop on every
	 * iteration, so it is volatile; leaving 3 stops the loop after the block being read.
	 */
	private volatile int state;
	/**
	 * Seeded from the existing file length in prepareFile and increased after each written block;
	 * it sets both the Range offset and the seek position.
	 */
	private AtomicLong downloadedBytes;
	/**
	 * Stays -1 until a 200 or 206 response has been parsed.
	 */
	private long totalBytes;
	private Context context;
	/**
	 * Stays empty until prepareFile resolves a name; it is kept across runs, so a resumed task
	 * skips the list lookups and reuses the same file.
	 */
	private String filePath;
	private DownloadCallback listener;
	/**
	 * A zero-length array used only as the monitor in run, so a thread started by resume, restart
	 * or the skip-failure path waits until the previous run has released it.
	 */
	private final int[] lock = new int[0];

	/**
	 * Starts in state 6 with no bytes and an unknown total; nothing is fetched until start is
	 * called.
	 */
	public DownloadTask(URL url, Context context) {
		this.url = url;
		this.urlString = url.toString();
		this.context = context;
		downloadedBytes = new AtomicLong(0L);
		totalBytes = -1;
		state = 6;
		filePath = "";
		ready = false;
	}

	public void setListener(DownloadCallback listener) {
		this.listener = listener;
	}

	/**
	 * Each call spawns a fresh thread, and their runs are serialized on lock.
	 */
	public void start() {
		new Thread(this).start();
	}
	
	 //重新下载函数体，重置状态信息，删除原文件，重新下载，
	 
	public void restart() {
		// Deleting the file makes prepareFile create an empty one and reset downloadedBytes to 0,
		// so the download begins at byte 0 without a Range header.
		File file = new File(filePath);
		if (file.isFile() && file.exists()) {
			file.delete();
		}
		// State must already be 3 when the new thread reaches the copy loop, or the loop would
		// exit at once.
		state = 3;
		start();
		if (listener != null)
			listener.onStateChanged(state);
	}
	
	  //预备文件读写函数体，检查路径是否存在，不存在则创建
	private void prepareFile() throws IOException {
		String folder = null;
		// Storage type 1 uses a folder under the package's data directory, and type 0 uses
		// AppConfig.novelCacheDir, which requires external storage.
		switch (StorageUtils.getStorageType(context)) {
		case 1:
			folder = "/data/data/" + context.getPackageName() + "/data/data/";
			break;
		case 0:
			folder = AppConfig.novelCacheDir;
			if (!DownloadServiceManager.isExternalStorageAvailable()) {
				final String errMessage = context
						.getResources()
						.getString(
								ResourceUtils.getResourceId(
										"string",
										"browser_sdcard_disabled_install",
										context.getPackageName())
										.intValue());
				// prepareFile runs on the download thread, so the toast is posted to the main
				// looper; the IOException below ends in run's IOException handler with error type
				// 4.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(context, errMessage, 10).show();
					}
				});
				throw new IOException(errMessage);
			}
			break;
		default:
			break;
		}
		// The folder is created and chmodded only when it is missing.
		File folderFile = new File(folder);
		if (!folderFile.exists()) {
			folderFile.mkdirs();
			ShellUtils.chmod("755", folder);
		}
		// Each lookup block runs only while filePath is still empty, and only when the URL has a
		// non-empty segment after its last separator. A Novel matches when its srcUrl equals the
		// URL exactly. The name is the last segment of its image URL, then "_", author, "_" and
		// title, plus ".cod" when cost and freePage are both positive and ".cfe" otherwise.
		// Example: imgUrl "h/p/abc.jpg", author "A", title "B", cost 5, freePage 3 gives
		// "abc.jpg_A_B.cod".
		if (AppConfig.novelList != null && AppConfig.novelList.size() != 0) {
			if (urlString.contains(File.separator)
					&& !TextUtils.isEmpty(urlString.substring(urlString
							.lastIndexOf(File.separator) + 1))) {
				for (int i = 0; i < AppConfig.novelList.size(); i++) {
					Novel n = AppConfig.novelList.get(i);
					if (n.getSrcUrl().equals(urlString)) {
						String imgName = n.getImgUrl();
						imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
						imgName = imgName + "_" + n.getAuthor() + "_"
								+ n.getName();
						if (n.getCost() > 0 && n.getFreePage() > 0) {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cod";
						} else {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cfe";
						}
						break;
					}
				}
			}
		}

		// The second source, used when AppConfig.novelList gave no match.
		if ((filePath == null || "".equals(filePath.trim()))
				&& CategoryBookListActivity.bookList != null
				&& CategoryBookListActivity.bookList.size() != 0) {
			if (urlString.contains(File.separator)
					&& !TextUtils.isEmpty(urlString.substring(urlString
							.lastIndexOf(File.separator) + 1))) {
				for (int i = 0; i < CategoryBookListActivity.bookList.size(); i++) {
					Novel n = CategoryBookListActivity.bookList.get(i);
					if (n.getSrcUrl().equals(urlString)) {
						String imgName = n.getImgUrl();
						imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
						imgName = imgName + "_" + n.getAuthor() + "_"
								+ n.getName();
						if (n.getCost() > 0 && n.getFreePage() > 0) {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cod";
						} else {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cfe";
						}
						break;
					}
				}
			}
		}

		// The same matching rule applied to BookListLayout.novels.
		if ((filePath == null || "".equals(filePath.trim()))
				&& BookListLayout.novels != null
				&& BookListLayout.novels.size() != 0) {
			if (urlString.contains(File.separator)
					&& !TextUtils.isEmpty(urlString.substring(urlString
							.lastIndexOf(File.separator) + 1))) {
				for (int i = 0; i < BookListLayout.novels.size(); i++) {
					Novel n = BookListLayout.novels.get(i);
					if (n.getSrcUrl().equals(urlString)) {
						String imgName = n.getImgUrl();
						imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
						imgName = imgName + "_" + n.getAuthor() + "_"
								+ n.getName();
						if (n.getCost() > 0 && n.getFreePage() > 0) {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cod";
						} else {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cfe";
						}
						break;
					}
				}
			}
		}

		// The same matching rule applied to AppConfig.novelListCopy.
		if ((filePath == null || "".equals(filePath.trim()))
				&& AppConfig.novelListCopy != null && AppConfig.novelListCopy.size() != 0) {
			if (urlString.contains(File.separator)
					&& !TextUtils.isEmpty(urlString.substring(urlString
							.lastIndexOf(File.separator) + 1))) {
				for (int i = 0; i < AppConfig.novelListCopy.size(); i++) {
					Novel n = AppConfig.novelListCopy.get(i);
					if (n.getSrcUrl().equals(urlString)) {
						String imgName = n.getImgUrl();
						imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
						imgName = imgName + "_" + n.getAuthor() + "_"
								+ n.getName();
						if (n.getCost() > 0 && n.getFreePage() > 0) {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cod";
						} else {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cfe";
						}
						break;
					}
				}
			}
		}

		// Collected entries wrap a Novel, so each one is unwrapped with getNovel before comparing.
		if ((filePath == null || "".equals(filePath.trim()))
				&& BookCollectListActivity.collects != null
				&& BookCollectListActivity.collects.size() != 0) {
			if (urlString.contains(File.separator)
					&& !TextUtils.isEmpty(urlString.substring(urlString
							.lastIndexOf(File.separator) + 1))) {
				int size = BookCollectListActivity.collects.size();
				for (int i = 0; i < size; i++) {
					Novel n = BookCollectListActivity.collects.get(i).getNovel();
					if (n.getSrcUrl().equals(urlString)) {
						String imgName = n.getImgUrl();
						imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
						imgName += ("_" + n.getAuthor() + "_" + n.getName());
						if (n.getCost() > 0 && n.getFreePage() > 0) {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cod";
						} else {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cfe";
						}
						break;
					}
				}
			}
		}

		// Bought entries are unwrapped with getNovel in the same way.
		if ((filePath == null || "".equals(filePath.trim()))
				&& HasBuyBookListActivity.boughtBooks != null
				&& HasBuyBookListActivity.boughtBooks.size() != 0) {
			if (urlString.contains(File.separator)
					&& !TextUtils.isEmpty(urlString.substring(urlString
							.lastIndexOf(File.separator) + 1))) {
				int size = HasBuyBookListActivity.boughtBooks.size();
				for (int i = 0; i < size; i++) {
					Novel n = HasBuyBookListActivity.boughtBooks.get(i).getNovel();
					if (n.getSrcUrl().equals(urlString)) {
						String imgName = n.getImgUrl();
						imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
						imgName = imgName + "_" + n.getAuthor() + "_"
								+ n.getName();
						if (n.getCost() > 0 && n.getFreePage() > 0) {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cod";
						} else {
							filePath = folderFile.getAbsolutePath() + "/"
									+ imgName + ".cfe";
						}
						break;
					}
				}
			}
		}

		// Search results are the last list consulted.
		if (filePath == null || "".equals(filePath.trim())) {
			if (BookSearchListActivity.searchNovels != null
					&& BookSearchListActivity.searchNovels.size() != 0 ) {
				if (urlString.contains(File.separator)
						&& !TextUtils.isEmpty(urlString.substring(urlString
								.lastIndexOf(File.separator) + 1))) {
					int size = BookSearchListActivity.searchNovels.size();
					for (int i = 0; i < size; i++) {
						Novel n = BookSearchListActivity.searchNovels.get(i);
						if (n.getSrcUrl().equals(urlString)) {
							String imgName = n.getImgUrl();
							imgName = imgName
									.substring(imgName.lastIndexOf("/") + 1);
							imgName = imgName + "_" + n.getAuthor() + "_"
									+ n.getName();
							if (n.getCost() > 0 && n.getFreePage() > 0) {
								filePath = folderFile.getAbsolutePath() + "/"
										+ imgName + ".cod";
							} else {
								filePath = folderFile.getAbsolutePath() + "/"
										+ imgName + ".cfe";
							}
							break;
						}
					}
				}
			}
		}

		// The book open in the detail screen is checked only when the URL contains
		// Common.bookUrlTag, and it must still match srcUrl exactly.
		if ((filePath == null || "".equals(filePath.trim()))
				&& url.toString().contains(Common.bookUrlTag)) {
			if (BookDetailActivity.currentBook != null) {
				if (BookDetailActivity.currentBook.getSrcUrl().equals(urlString)) {
					String imgName = BookDetailActivity.currentBook.getImgUrl();
					imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
					imgName = imgName + "_" + BookDetailActivity.currentBook.getAuthor()
							+ "_" + BookDetailActivity.currentBook.getName();
					if (BookDetailActivity.currentBook.getCost() > 0 && BookDetailActivity.currentBook.getFreePage() > 0) {
						filePath = folderFile.getAbsolutePath() + "/"
								+ imgName + ".cod";
					} else {
						filePath = folderFile.getAbsolutePath() + "/"
								+ imgName + ".cfe";
					}
				}
			}
		}

		// Fallback name: the last path segment with any query removed, so "h/x/book.txt?id=7"
		// becomes "book.txt". A segment that begins with "?" is kept whole, because endIndex must
		// be above 0.
		if (filePath == null || "".equals(filePath.trim())) {
			String name = url.toString();
			name = name.substring(name.lastIndexOf("/") + 1);
			int endIndex = name.indexOf("?");
			if (endIndex > 0)
				name = name.substring(0, endIndex);
			filePath = folderFile.getAbsolutePath() + "/" + name;
		}

		Log.d("++++++++++++", urlString);
		Log.d("------------", filePath);

		File file = new File(filePath);
		// Clearing filePath before throwing stops a later resume from reusing the rejected path.
		if (!isInsideFolder(folderFile, file)) {
			filePath = "";
			throw new IOException("Download path is outside the download folder");
		}
		state = 3;
		// An existing file's length becomes the resume offset, so pause followed by resume
		// continues where the file ends.
		if (file.exists() && file.isFile()) {
			downloadedBytes.set(file.length());
		} else {
			file.createNewFile();
			downloadedBytes.set(0L);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * trailing separator keeps a sibling such as "/a/dl2/x" from matching the folder "/a/dl".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * 为给定的连接设置一些特定属性
	 * 
	 * @param connection
	 */
	public void configureConnection(URLConnection connection) {
		// Both limits are 30 seconds, and expiry surfaces in run as SocketTimeoutException, error
		// type 1.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
	}

	/**
	 * 当下载完成时处理
	 */
	private void onDownloadComplete(HttpURLConnection http) {
		// The listener hears state 1 before the connection is closed and before installation is
		// attempted. A URL with no entry in nameToDownloadMap throws inside the try, so it is only
		// printed.
		state = 1;
		if (listener != null)
			listener.onStateChanged(state);
		http.disconnect();
		if (filePath == null || filePath.length() < 1) {
			return;
		}
		try {
			ApkInstaller.installApk(filePath, context, 0.0);
			AppConfig.nameToDownloadMap.get(urlString).setStatus(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 运行线程
	 */
	@Override
	public void run() {
		// Holding lock for the whole body lets a thread started during this run begin only after
		// this run returns.
		synchronized (lock) {
			RandomAccessFile threadfile = null;
			InputStream inputStream = null;
			HttpURLConnection connection = null;
			try {
				//临时预备存储环境
				
				prepareFile();

				connection = (HttpURLConnection) url.openConnection();
				
				//是否以设置起开始位置，断点续传效果
				
				if (downloadedBytes.get() > 0L)
					connection.setRequestProperty("Range", String.format("bytes=%1$s-", downloadedBytes.get() - 1L));
					
				//配置连接，设置超时时间

				configureConnection(connection);
				
				//与对应url建立联系

				connection.connect();

				Log.d("DownloadManager",
						"the status line" + connection.getHeaderField(0));
				Log.i("DownloadManager",
						"the response message is : "
								+ connection.getResponseMessage());
				//返回连接状况

				int responseCode = connection.getResponseCode();
				try {
					Log.i("DownloadManager", "the response code is :" + responseCode + " and already download :" + downloadedBytes.get());
					Log.d("DownloadManager", "get content-length :" + connection.getHeaderField("Content-Length"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A 206 whose Content-Range gives no total falls back to fetchLength, a second
				// request that can also return -2 when that request fails with a status of 400 or
				// more.
				if (responseCode == 200) {
					totalBytes = getContentLength(connection);

				} else if (responseCode == 206) {
					totalBytes = getContentLength(connection);
					if (totalBytes == -1) {
						totalBytes = fetchLength(urlString);
					}
				} else {
					Log.d("DownloadManager",
							"we didn't get the available response code,which is:"
									+ responseCode);
					// 404 is reported as error type 2 and every other status as type 4;
					// handleError sets state 6 before run returns.
					if (responseCode == 404) {
						handleError("Invalid Response code:"
								+ responseCode, true, 2);
					} else {
						handleError("Invalid Response code:"
								+ responseCode, true, 4);
					}
					return;
				}
				
				//获得文件长度以及存储路径，文件名称

				Log.d("DownloadManager",
						"after set the track size from connection response message:"
								+ totalBytes);

				File file = new File(filePath);
				threadfile = new RandomAccessFile(file, "rw");

				long skipLen = 0L;
				// skipLen stays 0 when one byte or none exists, matching the Range start of 0 in
				// that case.
				if (downloadedBytes.get() - 1L > 0L)
					skipLen = downloadedBytes.get() - 1L;

				threadfile.seek(skipLen);

				inputStream = connection.getInputStream();
				//下载过的文件大小>0并且响应码是200

				if (responseCode == 200 && downloadedBytes.get() > 0L) {
					long skiped = skipBytes(inputStream,
							downloadedBytes.get() - 1L);
					Log.d("DownloadManager",
							"we have to skip "
									+ (downloadedBytes.get() - 1L)
									+ ",which is current FileSize ,because this  connect doesn't support content partial even we set the range,which actually skiped"
									+ skiped);
					// When nothing could be skipped and the file is deleted, a new thread starts
					// over. It waits on lock until this run returns, and then prepareFile creates
					// an empty file and resets the count to 0.
					if (skiped <= 0L
							&& file.delete()) {
						Log.d("DownloadManager",
								"the skiped length < 0 ,so we will restart to download this file.");
						start();
						return;
					}
				}

				// 建立写入缓存，解析信息，并存储
				
				byte buffer[] = new byte[4096];
				int blockCount = 0;
				//状态为下载时循环读取

				while (state == 3) {
					int read = inputStream.read(buffer, 0, 4096);
					if (read < 0) { // 下载完成
						onDownloadComplete(connection);
						break;
					}

					// 当数据块到达相应数目时通知监听器

					if (blockCount++ % 20 == 0 && listener != null)
						listener.onStateChanged(state);

					threadfile.write(buffer, 0, read);
					downloadedBytes.addAndGet(read);
				}
			} catch (UnknownHostException e) {
				Log.e("DownloadManager", "Downloa UnknowHost", e);
				handleError(null, true, 3);
				return;
			} catch (FileNotFoundException e) {
				Log.e("DownloadManager", "FileNotFoundException:"
						+ e.getMessage(), e);
				handleError(null, true, 2);
				return;
			} catch (SocketTimeoutException e) {
				Log.e("DownloadManager",
						"SocketTimeoutException :" + e.getMessage(), e);
				handleError(null, true, 1);
				return;
			} catch (IOException e) {
				Log.e("DownloadManager",
						"Norma IOException :" + e.getMessage(), e);
				handleError(null, true, 4);
				return;
			} finally {
				// Close failures use the two-argument handleError with updateState false, so only
				// onStateChanged fires, and state becomes 6 even after a completed download.
				if (threadfile != null)
					try {
						threadfile.close();
					} catch (Exception e) {
						Log.e("DownloadManager", "accesss file error ,", e);
						handleError("Random access file exception ", false);
					}
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (Exception e) {
						Log.e("DownloadManager", "io won't close exception.",
								e);
						handleError("close url input stream error. ", false);
					}
			}
			return;
		}
	}

	/**
	 * For 200 it parses Content-Length; for 206 it parses the total after the last "/" in
	 * Content-Range, so "bytes 999-4999/5000" gives 5000. Other codes, missing headers and
	 * unparseable values give -1, and Integer.parseInt also fails on totals above
	 * Integer.MAX_VALUE.
	 */
	public long getContentLength(HttpURLConnection connection)
			throws IOException {
		long totalLength = -1L;
		int responseCode = connection.getResponseCode();
		if (responseCode == 200) {
			String contentLengthString = connection
					.getHeaderField("Content-Length");
			if (contentLengthString != null) {
				try {
					totalLength = Integer.parseInt(contentLengthString);

				} catch (NumberFormatException e) {
				}
			}
		} else {
			if (responseCode != 206)
				return -1L;

			String contentRangeString = connection
					.getHeaderField("Content-Range");
			if (contentRangeString != null) {
				int lastSlash = contentRangeString.lastIndexOf('/');
				if (lastSlash > -1) {
					String ctString = contentRangeString
							.substring(lastSlash + 1);
					try {
						totalLength = Integer.parseInt(ctString);
					} catch (NumberFormatException e) {

					}
				}

			}
		}
		return totalLength;
	}

	/**
	 * Reads and discards in chunks of up to 2048 bytes and returns how many were really consumed.
	 * If toSkip is 5000 and the stream ends after 3000, it returns 3000; toSkip of 0 or less
	 * returns 0.
	 */
	public long skipBytes(InputStream inputStream, long toSkip)
			throws IOException {
		long result = 0L;
		byte data[] = new byte[2048];
		if (toSkip > 0L) {
			long remaining = toSkip;
			int rb = 0;
			while (remaining > 0L) {
				rb = inputStream.read(data, 0,
						(int) Math.min(data.length, remaining));
				if (rb < 0) {
					break;
				}
				remaining -= rb;
			}
			// 返回实际跳过的字节数
			result = toSkip - remaining;
		}

		return result;
	}

	/**
	 * 随url获得文件长度
	 */
	public long fetchLength(String urlString) {
		HttpURLConnection connection = null;
		int contentLength = -1;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			configureConnection(connection);
			int responeCode = connection.getResponseCode();
			if (responeCode >= 400) {
				return -2L;
			}
			String contentLengthHeader = connection
					.getHeaderField("Content-Length");
			if (contentLengthHeader != null) {
				contentLength = -1;
				try {
					contentLength = Integer.parseInt(contentLengthHeader);
				} catch (NumberFormatException e) {
				}
			}
			connection.disconnect();
			return contentLength;
		} catch (IOException e) {
			if (connection != null)
				connection.disconnect();
		}
		return contentLength;
	}

	/**
	 * Unlike restart, it keeps the file, so prepareFile picks up its length and the request
	 * resumes with a Range header.
	 */
	public void resume() {
		state = 3;
		start();
		if (listener != null) {
			listener.onStateChanged(state);
		}
	}

	/**
	 * Only changes state; the running loop exits at its next check, and the partial file stays for
	 * resume.
	 */
	public void pause() {
		state = 6;
		if (listener != null) {
			listener.onStateChanged(state);
		}
	}

	/**
	 * The listener is told of state 2 only when a file path has been resolved.
	 */
	public void cancel() {
		state = 2;
		if (!TextUtils.isEmpty(filePath)) {
			File f = new File(filePath);
			f.delete();
			if (listener != null) {
				listener.onStateChanged(state);
			}
		}
	}

	public int getProgress() {
		// Truncates 100 times downloaded over total, so 512 of 2048 gives 25; any result above 100
		// is reported as 95.
		int percentageComplete = (int) (100D * downloadedBytes.get() / totalBytes);
		if (percentageComplete > 100) {
			percentageComplete = 95;
		}
		return percentageComplete;
	}

	public long getTotalSize() {
		return totalBytes;
	}

	public long getContentSize() {
		return totalBytes;
	}

	public int getState() {
		return state;
	}

	public long getDownloadedBytes() {
		return downloadedBytes.get();
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Sets state 6, which stops the copy loop. onDownloadError fires only when updateState is
	 * true, onStateChanged fires whenever a listener is set, and a null message is replaced by a
	 * default.
	 */
	public String handleError(String msg, boolean updateState, int errorType) {
		state = 6;
		if (msg == null) {
			msg = "I/O errors, please try again later.";
		}
		if (updateState && listener != null) {
			listener.onDownloadError(errorType);
		}
		if (listener != null) {
			listener.onStateChanged(state);
		}
		return msg;
	}

	public String handleError(String msg, boolean updateState) {
		return handleError(msg, updateState, 4);
	}

}
