package com.braderix.mira;

/**
 * 事件监听器
 */
public interface EventListener {
	/**
	 * 收到事件
	 * 
	 * @param event
	 */
	void onEvent(Object event);
}
