/*
 * Single process-wide dispatcher that forwards string-typed events with an arbitrary payload to
 * each registered EventListener, in registration order, on the caller's thread.
 */
package com.lorvitec.event;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件派送器
 */
public final class EventDispatcher {

	private List<EventListener> listeners;
	
	public static EventDispatcher getInstance(){
		return EventDispatcherHolder.instance;
	}
	private EventDispatcher(){
		this.listeners = new ArrayList<EventListener>();
	}
	
	/**
	 * 添加事件监听器
	 */
	public synchronized void addListener(EventListener l){
		// Duplicate registrations are ignored, so each listener receives an event once.
		if(!this.listeners.contains(l)){
			this.listeners.add(l);
		}
	}
	
	/**
	 * 删除事件监听器
	 */
	public synchronized void removeListener(EventListener l){
		this.listeners.remove(l);
	}
	
	/**
	 * 分发事件给监听器
	 */
	public synchronized void dispatchEvent(String eventType, Object data){
		// Runs while holding the lock, so other threads cannot change the listener list until
		// every listener has returned.
		for(EventListener l : this.listeners){
			l.onEvent(eventType, data);
		}
	}
	
	private static class EventDispatcherHolder {
		
		private  static final EventDispatcher instance;
		static{
			instance = new EventDispatcher();
		}
	}
}
