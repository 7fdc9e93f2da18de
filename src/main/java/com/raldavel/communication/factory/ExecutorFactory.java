/*
 * Lazily creates, then keeps returning, one fixed thread pool sized by
 * NettyParams.THREAD_POOL_SIZE at first use. NettyClientHandler uses it for received messages.
 */
package com.raldavel.communication.factory;

import com.raldavel.communication.constants.NettyParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {

	private ExecutorFactory() {};
	
	private static ExecutorService executorService = null;
	
	public static ExecutorService getInstance() {
		if(executorService == null) {
			executorService = Executors.newFixedThreadPool(NettyParams.THREAD_POOL_SIZE);
		}
		return executorService;
	}
}
