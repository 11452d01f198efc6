/*
 * Schedules a scope on the activities stack; business transactions build on it too.
 */
package org.beltavex.services.workflow.activity.scope;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * runs the scope's activity, then its scopeOver marker.
 */
public class ScopeImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		Metaset over = new Metaset("scopeOver");
		// The marker becomes the scope's child, so ScopeOverImpl finds the scope as its father;
		// pushed first, it runs after the body.
		activity.add(over);
		stack.push(over);
		stack.push(getChildActivity(activity));
		endProcess();
	}

	public ScopeImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
