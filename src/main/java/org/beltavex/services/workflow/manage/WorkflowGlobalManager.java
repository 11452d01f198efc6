/*
 * runs on its own thread and rescans the shared input pool each time the pool is notified. It
 * starts an instance for each new message whose service is deployed and whose body operation is
 * taken by a receive or pick with createInstance="yes". Each instance is added to the runtime pool
 * and run on the thread pool with its context bound for expressions. Its records are then written
 * by Records2DB, and it is removed from the runtime pool. The loop holds msgIn's monitor and waits
 * on it, so producers must notify msgIn after adding a message.
 */
package org.beltavex.services.workflow.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.IMessageContext;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.thread.ThreadPool;
import org.beltavex.services.workflow.Workflow;
import org.beltavex.services.workflow.context.IWorkflowContextPool;
import org.beltavex.services.workflow.context.IWorkflowRuntimeContextPool;
import org.beltavex.services.workflow.context.WorkflowContext;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.expression.GeneralExpression;
import org.beltavex.services.workflow.record.Records2DB;

/**
 * watches the input pool and starts an instance for each message that
 * creates one; the instance's receive then takes the message.
 */
public class WorkflowGlobalManager implements Runnable {

	static Logger log = Logger.getLogger(WorkflowGlobalManager.class.getName());

	private IObjectPool msgIn;
	private IObjectPool msgOut;
	private ThreadPool threadPool;
	private IRuntime runtime;
	private volatile boolean running = true;

	public WorkflowGlobalManager(IObjectPool msgIn, IObjectPool msgOut, ThreadPool threadPool, IRuntime runtime) {
		this.msgIn = msgIn;
		this.msgOut = msgOut;
		this.threadPool = threadPool;
		this.runtime = runtime;
	}

	public void run() {
		// seen holds the messages found by the last scan, so a message is handled only on the
		// first scan that finds it; a message gone from the pool drops out of seen.
		List seen = new ArrayList();
		synchronized (msgIn) {
			while (running) {
				List now = new ArrayList();
				for (int i = 0; i < msgIn.size(); i++) {
					IMessageContext mc = (IMessageContext) msgIn.get(i);
					now.add(mc);
					if (!seen.contains(mc))
						handle(mc);
				}
				seen = now;
				try {
					// wait releases the monitor so others can add to msgIn; terminate only clears
					// the flag, so the loop ends at the next wake-up.
					msgIn.wait();
				} catch (InterruptedException e) {
					// an interrupt ends the manager at once.
					return;
				}
			}
		}
	}

	private void handle(IMessageContext mc) {
		WorkflowContext wc = IWorkflowContextPool.INSTANCE.getWorkflowContext(mc.getServicesName());
		Metaset op = mc.getRequestServices().filter(".\\Body\\*");
		// a message for an unknown or undeployed service, with no body element, or for an
		// operation that creates no instance, is left in the pool for running instances to take.
		if (wc == null || !wc.isDeploy() || op == null || !createsInstance(wc.getProcess(), op.car().getName()))
			return;
		try {
			final WorkflowRuntimeContext rc = new WorkflowRuntimeContext(wc);
			// registered before the task is queued, so the instance is in the pool while it waits
			// for a thread.
			IWorkflowRuntimeContextPool.INSTANCE.add(rc);
			threadPool.run(new Runnable() {
				public void run() {
					try {
						GeneralExpression.setRuntimeContext(rc);
						new Workflow(rc, msgIn, msgOut, runtime).run();
						// records are written only after a normal run; after a RuntimeException
						// they are skipped, and finally unregisters the instance in every case.
						Records2DB.instance2DB(rc);
					} catch (RuntimeException e) {
						log.log(Level.SEVERE, rc.getInstanceID(), e);
					} finally {
						IWorkflowRuntimeContextPool.INSTANCE.remove(rc);
					}
				}
			});
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * whether a receive or pick with createInstance="yes" takes the operation.
	 */
	private boolean createsInstance(Metaset m, String operation) {
		// depth-first search in which a node matches when createInstance is yes and either its
		// operation attribute or one of its onMessage children names the operation; for example, a
		// pick with createInstance yes and an onMessage for order matches order.
		if ("yes".equals(m.selector(".\\", "createInstance"))
				&& (operation.equals(m.selector(".\\", "operation"))
						|| m.filter(".\\onMessage", "operation", operation) != null))
			return true;
		for (int i = 0; i < m.getChilds().size(); i++)
			if (createsInstance((Metaset) m.getChilds().get(i), operation))
				return true;
		return false;
	}

	public void terminate() {
		running = false;
	}
}
