package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.privaria.platform.domain.go.Collect;
import com.privaria.platform.domain.go.Novel;
import com.privaria.platform.domain.go.ShareBook;
import com.privaria.platform.domain.go.User;
import com.privaria.platform.service.NovelService;
import com.privaria.platform.service.UserService;

/**
 * Stand-in for the platform's Hessian services (buylog.example:6635/platform-guide/hessian/),
 * served by BookServer: the members the app calls, on BookServer's catalogue, purchases and
 * the shared Accounts. Book ids are the books' imgUrl relative to /xiaoshuo5; novels go out with
 * relative imgUrl/srcUrl, which the app's adapters prefix. Paged calls take an offset and a count.
 */
public class PlatformServices {
	/** Collected book ids per user. */
	static final Map<String, Set<String>> collections = Collections.synchronizedMap(new LinkedHashMap<String, Set<String>>());

	static Map<String, Object> find(String bookId) {
		for (Map<String, Object> doc : BookServer.books) {
			if (doc.get("imgUrl").equals(bookId)) {
				return doc;
			}
		}
		return null;
	}

	static Novel toNovel(Map<String, Object> doc) {
		Novel novel = new Novel();
		novel.setName((String) doc.get("name"));
		novel.setAuthor((String) doc.get("author"));
		novel.setDescription((String) doc.get("description"));
		novel.setImgUrl((String) doc.get("imgUrl"));
		novel.setSrcUrl((String) doc.get("srcUrl"));
		novel.setCost(((Double) doc.get("cost")).floatValue());
		novel.setFreePage((Double) doc.get("freePage"));
		novel.setScale((String) doc.get("scale_s"));
		novel.setSupplier((String) doc.get("supplier_s"));
		novel.setFileSize((String) doc.get("fileSize"));
		novel.setPremiereDate((Long) doc.get("premiereDate"));
		return novel;
	}

	/** The docs ordered by a document field (if they have it), from offset on, at most count. */
	static List<Map<String, Object>> page(List<Map<String, Object>> docs, String order, boolean isAsc, int offset,
			int count) {
		if (order != null && !docs.isEmpty() && docs.get(0).containsKey(order)) {
			Comparator<Map<String, Object>> c = Comparator.comparing(d -> String.valueOf(d.get(order)));
			if (docs.get(0).get(order) instanceof Number) {
				c = Comparator.comparingDouble(d -> ((Number) d.get(order)).doubleValue());
			}
			docs.sort(isAsc ? c : c.reversed());
		}
		return docs.subList(Math.min(offset, docs.size()), Math.min(offset + count, docs.size()));
	}

	static UnsupportedOperationException notServed() {
		return new UnsupportedOperationException("not served by the stand-in");
	}

	public static class Novels implements NovelService {
		/** The app passes the device uuid, the user (id or session) and the book id. */
		public boolean userIsBuy(String uuid, String user, String bookId) {
			return BookServer.purchases.contains(user + "\n" + bookId)
					|| BookServer.purchases.contains(uuid + "\n" + bookId);
		}

		public List<Novel> getShakeList(String type) {
			List<Novel> novels = new ArrayList<Novel>();
			for (Map<String, Object> doc : BookServer.books) {
				if (doc.get("mtype").equals(type)) {
					novels.add(toNovel(doc));
				}
			}
			Collections.shuffle(novels);
			return new ArrayList<Novel>(novels.subList(0, Math.min(6, novels.size())));
		}

		public List<Novel> searchByName(String searchInfo, String uuid, int page, int count) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> doc : BookServer.books) {
				if (((String) doc.get("name")).contains(searchInfo)) {
					found.add(doc);
				}
			}
			List<Novel> novels = new ArrayList<Novel>();
			for (Map<String, Object> doc : page(found, null, false, page, count)) {
				novels.add(toNovel(doc));
			}
			return novels;
		}

		public List<ShareBook> getShareBooksByUser(String uuid, String bookname, int page, int count, String order,
				boolean isAsc) {
			List<Map<String, Object>> bought = new ArrayList<Map<String, Object>>();
			synchronized (BookServer.purchases) {
				for (String purchase : BookServer.purchases) {
					if (purchase.startsWith(uuid + "\n")) {
						Map<String, Object> doc = find(purchase.substring(purchase.indexOf('\n') + 1));
						if (doc != null && (bookname == null || ((String) doc.get("name")).contains(bookname))) {
							bought.add(doc);
						}
					}
				}
			}
			List<ShareBook> shareBooks = new ArrayList<ShareBook>();
			for (Map<String, Object> doc : page(bought, order, isAsc, page, count)) {
				ShareBook shareBook = new ShareBook();
				shareBook.setNovel(toNovel(doc));
				shareBooks.add(shareBook);
			}
			return shareBooks;
		}

		public List<ShareBook> getShareBooksByUser(String uuid, int page, int count, String order, boolean isAsc) {
			return getShareBooksByUser(uuid, null, page, count, order, isAsc);
		}

		public String novelDetail(String bookId, int wholeBook) {
			throw notServed();
		}

		public String[] getNovelChapter(String bookId) {
			throw notServed();
		}

		public Integer getContentNum(String bookId) {
			throw notServed();
		}

		public int userIsRegister(String username, String pass) {
			throw notServed();
		}

		public long itemCountByUUid(String uuid) {
			throw notServed();
		}

		public List<ShareBook> getShareBooksByUuid(String uuid, int page, int count, String order, boolean isAsc) {
			throw notServed();
		}

		public void save(ShareBook sb) {
			throw notServed();
		}
	}

	public static class Users implements UserService {
		/** 3 logged in, 1 wrong name or password. */
		public String userLogin(String uname, String pass, String deviceId) {
			Accounts.User user = Accounts.get(uname);
			return user != null && user.password.equals(pass) ? "3" : "1";
		}

		/** 8 registered, 1 name taken. */
		public int register(String uname, String pass, String deviceId) {
			return Accounts.register(uname, pass) != null ? 8 : 1;
		}

		/** 1 name taken, 2 free. */
		public int checkNameInfo(String uname, String email) {
			return Accounts.get(uname) != null ? 1 : 2;
		}

		/** 3 bound, 0 no such user. */
		public int userbindEmail(String uname, String email) {
			Accounts.User user = Accounts.get(uname);
			if (user == null) {
				return 0;
			}
			user.email = email;
			return 3;
		}

		/** 1 bound, 0 no such user. */
		public int userbindPhone(String uname, String phone) {
			Accounts.User user = Accounts.get(uname);
			if (user == null) {
				return 0;
			}
			user.phone = phone;
			return 1;
		}

		public void addCollection(String uuid, String bookid) {
			synchronized (collections) {
				collections.computeIfAbsent(uuid, k -> new LinkedHashSet<String>()).add(bookid);
			}
		}

		public boolean isCollect(String uuid, String bookid) {
			synchronized (collections) {
				return collections.containsKey(uuid) && collections.get(uuid).contains(bookid);
			}
		}

		public List<Collect> getCollectionByUsername(String uname, int page, int pagesize, String order, boolean isAsc) {
			List<Map<String, Object>> collected = new ArrayList<Map<String, Object>>();
			synchronized (collections) {
				for (String id : collections.getOrDefault(uname, Collections.<String>emptySet())) {
					Map<String, Object> doc = find(id);
					if (doc != null) {
						collected.add(doc);
					}
				}
			}
			List<Collect> collects = new ArrayList<Collect>();
			for (Map<String, Object> doc : page(collected, order, isAsc, page, pagesize)) {
				Collect collect = new Collect();
				collect.setNovel(toNovel(doc));
				collects.add(collect);
			}
			return collects;
		}

		public void updateIsOnline(String uname, int state) {
			throw notServed();
		}

		public int getScore(String uname) {
			throw notServed();
		}

		public void updateScore(String uuid, int score) {
			throw notServed();
		}

		public User getUser(String username) {
			throw notServed();
		}

		public User save(User user) {
			throw notServed();
		}

		public List<Collect> getCollectionTop(int limit) {
			throw notServed();
		}

		public long getCountByBookId(String bookid) {
			throw notServed();
		}
	}
}
