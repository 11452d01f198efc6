/*
 * Connects a workflow manager to the runtime: config looks up an input pool, an output pool and a
 * named thread pool from the configuration and builds the manager from them. start runs that
 * manager on its own thread named "Global Manager", and stop terminates it and wakes threads
 * waiting on the input pool. config must run before start or stop, since both use the manager and
 * pool it sets.
 */
package org.beltavex.wswf.connector;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.ConfigException;
import org.beltavex.services.connector.AObjectPoolConnector;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.runtime.lifecycle.LiftcycleException;
import org.beltavex.services.thread.ThreadPool;
import org.beltavex.services.workflow.manage.WorkflowGlobalManager;

public class WSWFConnector extends AObjectPoolConnector {

	private ThreadPool threadPool;

	private IObjectPool msgOutputPool;

	private IObjectPool msgInputPool;

	private WorkflowGlobalManager wgm;

	public WSWFConnector(IRuntime runtime) {
		super(runtime);
	}

	public Object adapt(Object obj) {
		return null;
	}

	public void start() throws LiftcycleException {
		Thread t = new Thread(wgm);
		t.setName("Global Manager");
		t.start();
	}

	public void stop() throws LiftcycleException {
		wgm.terminate();
		// notifyAll may only be called while holding the pool's monitor, or it throws
		// IllegalMonitorStateException; it follows terminate so woken waiters run after the
		// manager is told to stop.
		synchronized (msgInputPool) {
			msgInputPool.notifyAll();
		}
	}

	public void config(Metaset conf) throws ConfigException {
		super.config(conf);
		// 被观察池
		String msgIn = conf.selector(".\\", "inputpool");
		// 通知池
		String msgOut = conf.selector(".\\", "outputpool");
		msgInputPool = runtime.getObjectPool(msgIn, 0);
		msgOutputPool = runtime.getObjectPool(msgOut, 1);

		String tpName = conf.selector(".\\threadpool", "name");
		threadPool = runtime.getThreadPool(tpName);

		wgm = new WorkflowGlobalManager(msgInputPool, msgOutputPool,
				threadPool, runtime);
	}

}
