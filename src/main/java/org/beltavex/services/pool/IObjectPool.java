package org.beltavex.services.pool;

/**
 * a pool of messages; callers synchronize on it and wait on it for changes.
 */
public interface IObjectPool {

	public void setMaxSize(int size);

	public int size();

	public Object get(int index);

	public Object remove(int index);

	public boolean empty();

	/**
	 * adds the object, waiting while the pool is full.
	 */
	public void put(Object obj);
}
