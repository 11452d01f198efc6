/*
 * Runs when a scope's body has finished: it ends the business transaction if the scope is one, and
 * records the scope's compensation handler for later compensate activities.
 */
package org.beltavex.services.workflow.activity.extension;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * the scope or business transaction that holds this marker has completed.
 */
public class ScopeOverImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		// The marker's father is the scope, because ScopeImpl added the marker as its child.
		Metaset owner = activity.getFather();
		if (owner.getName().equals("businessTransaction"))
			rc.getAgent().end(owner.selector(".\\", "name"));
		Metaset handler = owner.filter(".\\compensationHandler");
		if (handler != null)
			rc.getCompensationHandlers().add(handler.car());
		endProcess();
	}

	public ScopeOverImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
