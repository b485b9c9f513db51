package com.privaria.platform.service;

import com.privaria.platform.domain.go.Collect;
import com.privaria.platform.domain.go.User;

import java.util.List;

/**
 * Accounts, scores and collections. Some methods take uname and others uuid (getScore versus
 * updateScore), so callers must pass the matching key.
 */
public interface UserService {
	
	/**
	 * 用户登录
	 * @param uname
	 * @param pass
	 * @param deviceId
	 * @return
	 */
	public String userLogin(String uname, String pass, String deviceId);
	
	/**
	 * 更新用户的登陆状态 或者 在线状态
	 * @param uname
	 * @param state
	 */
	public void updateIsOnline(String uname, int state);
	
	
	/**
	 * 用户注册
	 * @param uname
	 * @param pass
	 * @param deviceId
	 */
	public int register(String uname, String pass, String deviceId);
	
	/**
	 * 检测用户名和email是否存在
	 * @param uname 用户名
	 * @param email 邮箱
	 */
	public int checkNameInfo(String uname, String email);
	
	
	/**
	 * 用户绑定邮箱地址
	 * @param uname
	 * @param email
	 */
	public int userbindEmail(String uname, String email);
	
	/**
	 * 用户绑定电话地址
	 * @param uname
	 * @param phone
	 */
	int userbindPhone(String uname, String phone);
	
	
	/**
	 * 获取用户的积分
	 * @param uname
	 * @return
	 */
	public int getScore(String uname);
	
	/**
	 * 充值积分
	 * @param uuid
	 * @param score
	 */
	public void updateScore(String uuid, int score);
	
	
	/**
	 * 通过用户名获取用户
	 * @param username
	 * @return
	 */
	public User getUser(String username);
	
	/**
	 * Unlike the other writes here, save returns a User.
	 */
	public User save(User user);
	
	/**
	 * 添加用户的收藏
	 * @param uuid
	 * @param bookid
	 */
	public void addCollection(String uuid, String bookid);
	
	/**
	 * 分页获取用户的收藏夹
	 * @param uname
	 * @param page
	 * @param pagesize
	 * @return
	 */
	public List<Collect> getCollectionByUsername(String uname, int page, int pagesize, String order, boolean isAsc);
	
	/**
	 * Takes no user or page, so the result is not tied to one account.
	 */
	public List<Collect> getCollectionTop(int limit);
	
	/**
	 * 检查用户是否收藏了书籍
	 * @param uuid
	 * @param bookid
	 * @return
	 */
	public boolean isCollect(String uuid, String bookid);
	
	/**
	 * 获取书籍的收藏数
	 * @param bookid
	 */
	public long getCountByBookId(String bookid);
}
