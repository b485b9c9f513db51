package com.privaria.platform.service;

import com.privaria.platform.domain.go.Novel;
import com.privaria.platform.domain.go.ShareBook;

import java.util.List;

/**
 * Book details and chapters, purchase checks, name search, and shared e-book listing and saving,
 * keyed by book id or user uuid.
 */
public interface NovelService {
	
	/**
	 * 小说简介
	 * @param bookId
	 * @param wholeBook
	 * @return
	 */
	String novelDetail(String bookId, int wholeBook);
	
	
	/**
	 * 获取小说的目录
	 * @param bookId
	 * @return
	 */
	String[] getNovelChapter(String bookId);
	
	/**
	 * Returns a boxed Integer, so callers must allow for null.
	 */
	public Integer getContentNum(String bookId);
	
	/**
	 * 查询用户是否注册了
	 * @param username
	 * @param pass
	 * @return
	 */
	int userIsRegister(String username, String pass);
	
	/**
	 * 查询某个用户是否购买了该书的某一章或这一卷
	 * @param uuid 
	 * @param bookid
	 * @param chapterid
	 * @return
	 */
	public boolean userIsBuy(String uuid, String bookid, String chapterid) ;
	
	
	public List<Novel> getShakeList(String type) ;
	
	public long itemCountByUUid(String uuid);

	/**
	 * 分页查找本书名模糊查找
	 * @param searchInfo
	 * @param uuid
	 * @param page
	 * @param count
	 * @return
	 */
	List<Novel> searchByName(String searchInfo, String uuid, int page, int count);
	
	
	/**
	 * Takes the same page, count, order and isAsc parameters as the two getShareBooksByUser
	 * overloads.
	 */
	public List<ShareBook> getShareBooksByUuid(String uuid, int page, int count, String order, boolean isAsc);
	
	/**
	 * 根据用户id查找用户拥有的电子书籍
	 * @param uuid
	 * @param bookname
	 * @param page
	 * @param count
	 * @return
	 */
	List<ShareBook> getShareBooksByUser(String uuid, String bookname, int page, int count, String order, boolean isAsc);
	
	/**
	 * 查找用户拥有的电子书籍
	 * @param uuid
	 * @param page
	 * @param count
	 * @return
	 */
	List<ShareBook> getShareBooksByUser(String uuid, int page, int count, String order, boolean isAsc);
	
	/**
	 * 保存电子书籍信息
	 * @param sb
	 */
	void save(ShareBook sb);
}
