/*
 * Checks the NovelService and UserService that Common hands out by calling them against
 * BookServer, which setUp starts and tearDown stops around each test, so each test begins with a
 * newly started server. The first test reads the shake list for Common.appName, then shows that
 * BookServer.purchase is what turns userIsBuy true and adds the book to the user's share books.
 * The second test adds a collection and reads it back. Both page with start 0 and 20 rows, and
 * expect a start of 20 to return an empty page.
 */
package com.lorvitec.Book2.utils;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.privaria.platform.domain.go.Collect;
import com.privaria.platform.domain.go.Novel;
import com.privaria.platform.domain.go.ShareBook;
import com.privaria.platform.service.NovelService;
import com.privaria.platform.service.UserService;

import stubs.server.BookServer;

/** The Hessian services reached through Common's proxies. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
	private static final String BOOK = "/upload/b05.png";

	@Before
	public void setUp() throws Exception {
		BookServer.start();
	}

	@After
	public void tearDown() throws Exception {
		BookServer.stop();
	}

	@Test
	public void shakeListAndPurchases() throws Exception {
		NovelService service = Common.getNovelService();
		List<Novel> shake = service.getShakeList(Common.appName);
		assertFalse(shake.isEmpty());
		assertTrue(shake.get(0).getImgUrl().startsWith("/upload/"));
		// Another app name gets an empty list, so the shake list is filtered by the app name
		// passed in.
		assertTrue(service.getShakeList("other").isEmpty());

		// This check runs before the purchase, so a true result afterwards can only come from
		// BookServer.purchase; a different device and user still get false.
		assertFalse(service.userIsBuy("device-1", "reader", BOOK));
		BookServer.purchase("reader", BOOK);
		assertTrue(service.userIsBuy("device-1", "reader", BOOK));
		assertFalse(service.userIsBuy("device-2", "someone", BOOK));
		List<ShareBook> bought = service.getShareBooksByUser("reader", 0, 20, "premiereDate", false);
		assertEquals(1, bought.size());
		assertEquals("/upload/b05.txt", bought.get(0).getNovel().getSrcUrl());
		assertTrue(service.getShareBooksByUser("reader", 20, 20, "premiereDate", false).isEmpty());
	}

	@Test
	public void collections() throws Exception {
		UserService service = Common.getUserService();
		service.addCollection("reader", BOOK);
		assertTrue(service.isCollect("reader", BOOK));
		assertFalse(service.isCollect("reader", "/upload/b01.png"));
		List<Collect> collects = service.getCollectionByUsername("reader", 0, 20, "premiereDate", false);
		assertEquals("等你到黄昏", collects.get(0).getNovel().getName());
		assertTrue(service.getCollectionByUsername("reader", 20, 20, "premiereDate", false).isEmpty());
	}
}
