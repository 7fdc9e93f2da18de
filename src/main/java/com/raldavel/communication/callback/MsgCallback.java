/*
 * Declares two callbacks, each receiving a single message string.
 */
package com.raldavel.communication.callback;

/**
 * 回调接口
 *   
 */
public interface MsgCallback {
	
	public void forwardCallback(String msg);
	
	public void analyzeFailCallback(String msg);

}
