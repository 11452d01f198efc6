/*
 * Repeats the body by pushing itself again after each iteration, until the condition is false.
 */
package org.beltavex.services.workflow.activity.structured;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.expression.GeneralExpression;

/**
 * while the condition holds: a fresh copy of the body, then the while again.
 */
public class WhileImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		if (GeneralExpression.isTrue(activity.selector(".\\", "condition"))) {
			try {
				Metaset body = (Metaset) getChildActivity(activity).clone();
				activity.add(body);
				// The while goes below the copy on the stack, so the copy runs first and the
				// condition is checked again afterwards; a false condition pushes nothing and the
				// loop ends.
				stack.push(activity);
				stack.push(body);
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		endProcess();
	}

	public WhileImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
