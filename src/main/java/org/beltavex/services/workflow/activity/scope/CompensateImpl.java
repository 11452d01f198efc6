/*
 * Schedules the compensation handlers that scopeOver recorded, only those of the named scope, or
 * all of them when the scope attribute is absent.
 */
package org.beltavex.services.workflow.activity.scope;

import java.util.List;
import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * runs the compensation handler of the completed scope named, or of every
 * completed scope, last completed first.
 */
public class CompensateImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		String scope = activity.selector(".\\", "scope");
		List handlers = rc.getCompensationHandlers();
		// Handlers are pushed in completion order, so the last pushed runs first; with A then B
		// completed, B's handler runs before A's.
		for (int i = 0; i < handlers.size(); i++) {
			Metaset handler = (Metaset) handlers.get(i);
			if (scope == null || scope.equals(handler.getFather().selector(".\\", "name")))
				stack.push(getChildActivity(handler));
		}
		endProcess();
	}

	public CompensateImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
