/*
 * Fetches the recommended-book list from the book server, edits the locally cached copy of that
 * list and queues books for download. fetchRecommends returns raw JSON that
 * StorageUtils.parseNovels turns into Novel objects, with server-prefixed image and file URLs.
 * checkAndDownload asks the remote NovelService about a purchase before queueing, while
 * addToDownloadList queues directly. Both register the book in the AppConfig maps keyed by srcUrl,
 * insert it through DownloadDao and then notify DownloadServiceManager.
 */
package com.lorvitec.Book2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorvitec.Book2.b.DownloadDao;
import com.lorvitec.download.DownloadItem;
import com.lorvitec.download.DownloadProgress;
import com.lorvitec.download.DownloadServiceManager;
import com.lorvitec.gamecenter.util.AccountValidator;
import com.lorvitec.utils.AppConfig;
import com.lorvitec.utils.StringUtils;
import com.privaria.platform.domain.go.Novel;
import com.privaria.platform.service.NovelService;
import com.privaria.usertraffic.app.UserSession;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新书下载
 * 
 */
public class NovelDownloader {

	/**
	 * Expects imgUrl in the prefixed form parseNovels builds, because each cached entry is
	 * compared only after that prefix is added; every matching entry is dropped. A blank URL, an
	 * empty file or malformed JSON leaves the file untouched.
	 */
	public static void removeRecommend(Context context, String imgUrl) {
		if (imgUrl == null || "".equals(imgUrl.trim()))
			return;
		String fileName = "bookbrowser_shelve_recommends";
		String content = StorageUtils.readFile(context, fileName);
		if (content == null || "".equals(content.trim()))
			return;
		try {
			JSONObject jsonObject = new JSONObject(content);
			JSONArray docsArray = jsonObject.getJSONObject("response").getJSONArray("docs");
			JSONArray newDocsArray = new JSONArray();
			JSONObject newItem;
			String newUrl = "http://books.example:6060/xiaoshuo5";
			for (int idx = 0; idx < docsArray.length(); idx++) {
				newItem = docsArray.getJSONObject(idx);
				if (!imgUrl.equals(newUrl + newItem.getString("imgUrl")))
					newDocsArray.put(newItem);
			}
			JSONObject newDocs = jsonObject.getJSONObject("response");
			// Replacing "docs" inside the response object also changes jsonObject, so serialising
			// it writes out the filtered list.
			newDocs.put("docs", newDocsArray);
			newItem = null;
			newUrl = null;
			content = jsonObject.toString();
			jsonObject = null;
			docsArray = null;
			newDocsArray = null;
			StorageUtils.writeFile(context, content, fileName);
			content = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 抓取新书列表
	 * 
	 * @param context
	 * @return
	 */
	public static String fetchRecommends(Context context) {
		// Without a network connection no request is made and null is returned.
		if (AccountValidator.checkNetwork(context, true)) {
			HttpClient httpClient = null;
			HttpGet httpGet = null;
			HttpResponse httpResponse = null;
			HttpEntity httpEntity = null;
			try {
				httpClient = new DefaultHttpClient();
				// 小说
				final String TYPE = "mtype%3A" + Common.appName;
				// Requests up to ten results whose mtype matches the app name, as JSON, with the
				// newest premiereDate first.
				httpGet = new HttpGet(
						"http://books.example:6060/solr/recommend/select?" + "q=" + TYPE
								+ "&version=2.2&start=0"
								+ "&rows=10"
								+ "&indent=on&fl=name,imgUrl,author,description,cost,freePage,srcUrl,fileSize,premiereDate,*_s"
								+ "&wt=json" + "&sort=premiereDate%20desc");
				httpResponse = httpClient.execute(httpGet);
				httpEntity = httpResponse.getEntity();
				return EntityUtils.toString(httpEntity, HTTP.UTF_8);
			} catch (Exception e) {
				// Any request or read failure falls through to the null return.
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the first novel whose srcUrl equals the argument, or null for a blank URL, an empty
	 * list or no match.
	 */
	public static Novel findNovelBySrcUrl(List<Novel> novels, String srcUrl) {
		if (srcUrl == null || "".equals(srcUrl))
			return null;
		if (novels == null || novels.size() <= 0)
			return null;
		for (Novel item : novels) {
			if (srcUrl.equals(item.getSrcUrl()))
				return item;
		}
		return null;
	}

	public static void checkAndDownload(final Context context,
			final SharedPreferences nativeSP, final Novel novel) {
		// Result codes: 0 for any failure, 2 for not bought, 3 for bought, 4 when there is neither
		// a session id nor a stored uuid.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int ret = 1;
					String sessionId = UserSession.getSessionId();
					if (!StringUtils.isNotBlank(sessionId)
							&& !StringUtils
									.isNotBlank(nativeSP.getString("uuid", null)))
						ret = 4;
					else {
						NovelService novelService = Common
								.getNovelService();
						// The purchase check takes the cover path relative to the server, so the
						// prefix that parseNovels added is stripped first.
						boolean isBuy = novelService.userIsBuy(
								nativeSP.getString("uuid", null), sessionId,
								novel.getImgUrl().replace(
										"http://books.example:6060/xiaoshuo5",
										""));
						ret = isBuy ? 3 : 2;
					}
					return ret;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer canView) {
				DownloadItem di = new DownloadItem();// 下载项目
				// Code 2 queues the item with state 1 and code 3 with state 0, the same states
				// addToDownloadList uses for isStart false and true; code 4 leaves the
				// DownloadItem default state.
				switch (canView) {
				case 2: {// 没购买
					di.setState(1);
				}
					break;
				case 3: // 访问资源
					di.setState(0);
					break;
				case 4:
					// 账号没配置
					break;
				default:
					break;
				}
				// Only code 0 stops the queueing; code 4 still goes on to insert the item.
				if (canView == 0) {// 网络错误
					Toast.makeText(
							context,
							context.getResources().getIdentifier(
									"browser_netError", "string",
									context.getPackageName()),
							Toast.LENGTH_LONG).show();
				} else {
					di.setUrl(novel.getSrcUrl());
					di.setTitle(novel.getName());
					di.setProgress(novel.getCost());// progress用于记录volume
					di.setSpeed(novel.getFreePage());// speed用于记录freePage
					di.setLocalPath(novel.getScale());
					di.setImageUrl(novel.getSupplier());
					DownloadItem item = null;
					DownloadProgress itemWrapper = new DownloadProgress();
					itemWrapper.setStatus(3);
					itemWrapper.setUrl(novel.getSrcUrl());
					item = di;
					// Each map is keyed by srcUrl, so queueing the same book again replaces its
					// earlier entries with status 3, id 0 and flag 3.
					AppConfig.nameToDownloadMap.put(novel.getSrcUrl(),
							itemWrapper);
					AppConfig.nameToIdMap.put(novel.getSrcUrl(), 0);
					AppConfig.nameToFlagMap.put(novel.getSrcUrl(), 3);
					// 插入到数据库
					DownloadDao.getInstance(context).insert(item);
					DownloadServiceManager.sendCommand(item.getUrl());// 都添加上去了，在这里统一发送消息
				}
			}
		}.execute();
	}

	public static void addToDownloadList(Context context, Novel novel,
			boolean isStart) {
		DownloadItem item = new DownloadItem();
		item.setUrl(novel.getSrcUrl());
		item.setTitle(novel.getName());
		item.setProgress(novel.getCost());// progress用于记录volume
		item.setState(isStart ? 0 : 1);
		item.setSpeed(novel.getFreePage());// speed用于记录freePage
		item.setLocalPath(novel.getScale());
		item.setImageUrl(novel.getSupplier());
		DownloadProgress mItem = new DownloadProgress();
		mItem.setStatus(3);
		mItem.setUrl(novel.getSrcUrl());
		AppConfig.nameToDownloadMap.put(novel.getSrcUrl(), mItem);
		AppConfig.nameToIdMap.put(novel.getSrcUrl(), 0);
		AppConfig.nameToFlagMap.put(novel.getSrcUrl(), 3);
		// 插入到数据库
		DownloadDao.getInstance(context).insert(item);
		DownloadServiceManager.sendCommand(item.getUrl());// 都添加上去了，在这里统一发送消息
		// No purchase check runs here, and the toast is shown on the calling thread, so call this
		// from the UI thread.
		Toast.makeText(context, "已添加到下载列表", Toast.LENGTH_LONG).show();
	}

}
