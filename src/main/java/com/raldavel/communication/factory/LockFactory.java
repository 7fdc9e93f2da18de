/*
 * Hands out a new, unshared ReentrantLock on every call.
 */
package com.raldavel.communication.factory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockFactory {
	
	public static Lock getLock(){
		return  new ReentrantLock();
	}
}
