/*
 * Picks one branch of the switch and pushes that branch's activity onto the stack.
 */
package org.beltavex.services.workflow.activity.structured;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.expression.GeneralExpression;

/**
 * runs the first case whose condition holds, else otherwise.
 */
public class SwitchImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		Metaset branch = null;
		Metaset cases = activity.filter(".\\case");
		// Cases are tried in document order, and the first whose condition is true wins even if
		// later ones are also true.
		for (int i = 0; cases != null && i < cases.getChilds().size(); i++) {
			Metaset c = (Metaset) cases.getChilds().get(i);
			if (GeneralExpression.isTrue(c.selector(".\\", "condition"))) {
				branch = c;
				break;
			}
		}
		Metaset otherwise = activity.filter(".\\otherwise");
		if (branch == null && otherwise != null)
			branch = otherwise.car();
		// With no true case and no otherwise, nothing is pushed and the switch completes doing
		// nothing.
		if (branch != null)
			stack.push(getChildActivity(branch));
		endProcess();
	}

	public SwitchImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
