package com.lorvitec.event;

/**
 * 事件监听器
 * 实现这个接口的类将可以接受事件派送器分发过来的事件
 * @see EventDispatcher
 */
public interface EventListener {
	/**
	 * 当接受到事件时产生的操作
	 * @param eventType 事件类型
	 * @param data 与事件相关的数据
	 */
	void onEvent(String eventType, Object data);
}
