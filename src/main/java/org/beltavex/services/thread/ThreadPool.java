/*
 * Wraps a ThreadPoolExecutor that is configured by setters, all of which must be called before
 * start; run queues tasks, and shutdown lets queued ones finish.
 */
package org.beltavex.services.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * runs the workflow instances; its threads are daemons, so that an instance
 * waiting for a message does not keep a stopped engine alive.
 */
public class ThreadPool {

	private String name;
	private int minSpareThreads;
	private int maxSpareThreads;
	private int maxThreads;
	private ThreadPoolExecutor executor;

	public void setName(String name) {
		this.name = name;
	}

	public void setMinSpareThreads(int minSpareThreads) {
		this.minSpareThreads = minSpareThreads;
	}

	public void setMaxSpareThreads(int maxSpareThreads) {
		this.maxSpareThreads = maxSpareThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public synchronized void start() {
		// Core and maximum are both maxThreads and the queue is unbounded, so at most maxThreads
		// tasks run and the rest wait; a maxThreads of 0 makes the constructor throw.
		executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue(), r -> {
					Thread t = new Thread(r, name);
					t.setDaemon(true);
					return t;
				});
		// When maxSpareThreads is below maxThreads, idle threads end after 60 s; e.g. 5 and 10
		// turn the timeout on.
		executor.allowCoreThreadTimeOut(maxSpareThreads < maxThreads);
		for (int i = 0; i < minSpareThreads; i++)
			executor.prestartCoreThread();
	}

	public synchronized void shutdown() {
		executor.shutdown();
	}

	public int getCurrentThreadsBusy() {
		return executor.getActiveCount();
	}

	public void run(Runnable task) {
		executor.execute(task);
	}
}
