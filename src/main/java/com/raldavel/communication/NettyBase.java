package com.raldavel.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * 同步消息共享记录，以消息号为键
 */

public interface NettyBase {
	
	/** 等待应答的锁 **/
	Map<String, Lock> mapLocks = new ConcurrentHashMap<String, Lock>();
	
	/** 等待应答的条件 **/
	Map<String, Condition> mapConditions = new ConcurrentHashMap<String, Condition>();
	
	/** 应答消息体 **/
	Map<String, String> mapResults = new ConcurrentHashMap<String, String>();
}
