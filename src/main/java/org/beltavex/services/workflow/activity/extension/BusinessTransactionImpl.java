package org.beltavex.services.workflow.activity.extension;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.scope.ScopeImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * a scope that begins the business transaction of its name; the invokes in it
 * that name the transaction carry its context.
 */
public class BusinessTransactionImpl extends ScopeImpl {

	public void process() {
		rc.getAgent().begin(activity.selector(".\\", "name"));
		super.process();
	}

	public BusinessTransactionImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
