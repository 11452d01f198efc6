/*
 * A synchronized list with an optional size cap: put waits while the pool is full, and put and
 * remove both call notifyAll so that producers and consumers waiting on the pool wake up.
 */
package org.beltavex.services.pool;

import java.util.ArrayList;
import java.util.List;

public class ObjectPool implements IObjectPool {

	private List objects = new ArrayList();
	private int maxSize = Integer.MAX_VALUE;

	public synchronized void setMaxSize(int size) {
		maxSize = size;
	}

	public synchronized int size() {
		return objects.size();
	}

	public synchronized Object get(int index) {
		return objects.get(index);
	}

	public synchronized Object remove(int index) {
		Object obj = objects.remove(index);
		notifyAll();
		return obj;
	}

	public synchronized boolean empty() {
		return objects.isEmpty();
	}

	public synchronized void put(Object obj) {
		while (objects.size() >= maxSize) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupted put returns without adding the object.
				return;
			}
		}
		objects.add(obj);
		notifyAll();
	}
}
