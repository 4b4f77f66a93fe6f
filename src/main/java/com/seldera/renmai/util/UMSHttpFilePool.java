/*
 * Runs posted tasks on a fixed pool of threads fed by a queue built with size 8. When the queue
 * refuses a task, DiscardOldestPolicy drops the oldest waiting one to admit it, so post returns
 * true even then.
 */
package com.seldera.renmai.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UMSHttpFilePool
{
	ExecutorService threadPool = null;
	private int poolSize = 3;
	private UMSArrayBlockingQueue<Runnable> threadqueue = null;
	public UMSHttpFilePool()
	{
	    threadqueue = new UMSArrayBlockingQueue<Runnable>(8);
	    threadPool = new ThreadPoolExecutor(poolSize, poolSize,
	            50L, TimeUnit.SECONDS, threadqueue,
	            new ThreadPoolExecutor.DiscardOldestPolicy());
	}
	public void setPoolSize(int size){
		poolSize = size;
	}
	
	public boolean post(Runnable r){
		threadPool.execute(r);
		return true;
	}
	
}
