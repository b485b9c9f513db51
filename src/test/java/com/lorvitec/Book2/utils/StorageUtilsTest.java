/*
 * Fetches Solr select replies from BookServer with Apache HttpClient and parses them with
 * StorageUtils.parseNovels, checking the filter, the order, the paging and the fields each Novel
 * gets. The query is built as the list screens build it: mtype set to Common.appName, an optional
 * types filter, then start and rows, with FL appended. setUp starts BookServer and tearDown stops
 * it around each test.
 */
package com.lorvitec.Book2.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.privaria.platform.domain.go.Novel;

import stubs.server.BookServer;

/** The book server's Solr replies, fetched as the list screens build the query, parsed by parseNovels. */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
	/**
	 * Asks for the fields a Novel is filled from, including every *_s dynamic field, with JSON
	 * output sorted by premiereDate descending; each query here appends it after start and rows.
	 */
	private static final String FL = "&version=2.2&indent=on&fl=name,imgUrl,author,description,cost,freePage,srcUrl,fileSize,premiereDate,*_s&wt=json&sort=premiereDate%20desc";

	@Before
	public void setUp() throws Exception {
		BookServer.start();
	}

	@After
	public void tearDown() throws Exception {
		BookServer.stop();
	}

	private static String get(String url) throws Exception {
		// Reads the whole entity as UTF-8 so the Chinese names and the book text compare as
		// characters.
		return EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8");
	}

	@Test
	public void categoryFilterGivesThatCategoryNewestFirstWithItsFiles() throws Exception {
		List<Novel> novels = StorageUtils.parseNovels(get("http://search.example:6060/solr/xiaoshuo4/select?q=mtype%3A"
				+ Common.appName + "%20AND%20types%3A" + "科幻" + "&start=0&rows=20" + FL));
		List<String> names = new ArrayList<String>();
		for (Novel novel : novels) {
			names.add(novel.getName());
		}
		assertEquals("[时间的背面, 第七颗卫星, 星际邮差]", names.toString());
		// The newest book in the category comes first; its srcUrl is fetched as well, to check
		// that the text it points to is served from Common.uploadBaseUrl.
		Novel trial = novels.get(0);
		assertEquals(3.0f, trial.getCost(), 0);
		assertEquals(0.25, trial.getFreePage(), 0);
		assertEquals("书院文库", trial.getSupplier());
		assertTrue(get(trial.getSrcUrl()).startsWith("时间的背面"));
		assertEquals(Common.uploadBaseUrl + "b09.txt", trial.getSrcUrl());
	}

	@Test
	public void pagesFollowOneAnother() throws Exception {
		String url = "http://books.example:6060/solr/xiaoshuo4/select?q=mtype%3A" + Common.appName + "&version=2.2&start=";
		List<Novel> first = StorageUtils.parseNovels(get(url + 0 + "&rows=10" + FL));
		List<Novel> second = StorageUtils.parseNovels(get(url + 10 + "&rows=10" + FL));
		// Twelve books match in all, with 10 on the first page and 2 on the second. The dates keep
		// falling across the page boundary, so start=10 continues where start=0 stopped.
		assertEquals(10, first.size());
		assertEquals(2, second.size());
		assertTrue(first.get(9).getPremiereDate() > second.get(0).getPremiereDate());
		assertEquals("星际邮差", second.get(1).getName());
	}
}
