/*
 * Waits on the input pool for a message that one of the pick's onMessage branches accepts, or for
 * the onAlarm deadline, then pushes the chosen branch's activity.
 */
package org.beltavex.services.workflow.activity.structured;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.IMessageContext;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.activity.basic.WaitImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * runs the branch of the onMessage whose operation comes in first, or of the
 * onAlarm when no message comes in time.
 */
public class PickImpl extends ActivityImpl {
	private IObjectPool msgIn;
	private IObjectPool msgOut;
	private IRuntime runtime;

	public void process() {
		super.process();
		startProcess();
		Metaset onAlarm = activity.filter(".\\onAlarm");
		// Without an onAlarm the deadline is Long.MAX_VALUE, so the pick waits for a message only.
		long deadline = onAlarm == null ? Long.MAX_VALUE : WaitImpl.getDeadline(onAlarm.car());
		Metaset branch = null;
		synchronized (msgIn) {
			while (branch == null) {
				for (int i = 0; i < msgIn.size() && branch == null; i++) {
					IMessageContext messageContext = (IMessageContext) msgIn.get(i);
					Metaset value = messageContext.getRequestServices().filter(".\\Body\\*").car();
					// Messages whose service name differs from this process's name are left in the
					// pool.
					if (!messageContext.getServicesName().equals(rc.getWc().getName()))
						continue;
					Metaset onMessage = activity.filter(".\\onMessage", "operation", value.getName());
					if (onMessage != null) {
						branch = onMessage.car();
						msgIn.remove(i);
						// The context is kept by partner link so that a later reply can answer it;
						// the parts of the Body element are copied into the variable by position.
						rc.getPartnerLinkMgCxtMap().put(branch.selector(".\\", "partnerLink"), messageContext);
						for (int j = 0; j < value.getChilds().size(); j++)
							rc.getVariables().setVarPartValue(branch.selector(".\\", "variable"), j,
									((Metaset) value.getChilds().get(j)).getValue());
					}
				}
				long time = deadline - System.currentTimeMillis();
				if (branch == null && time <= 0)
					branch = onAlarm.car();
				else if (branch == null) {
					try {
						// ObjectPool.put calls notifyAll, which ends this wait early; otherwise
						// the wait times out at the deadline and the scan repeats.
						msgIn.wait(time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		stack.push(getChildActivity(branch));
		endProcess();
	}

	public PickImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack, IObjectPool msgIn,
			IObjectPool msgOut, IRuntime runtime) {
		super(activity, rc, stack);
		this.msgIn = msgIn;
		this.msgOut = msgOut;
		this.runtime = runtime;
	}
}
