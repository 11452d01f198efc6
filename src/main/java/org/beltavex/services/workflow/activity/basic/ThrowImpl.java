/*
 * Handles a throw activity. It strips the prefix from faultName, then walks up through the father
 * links and stops only at scope and businessTransaction nodes, where it picks the first catch
 * whose faultName matches, or else the first catchAll child. When a handler is found, the shared
 * stack is popped down to and including the scope's scopeOver node, and the handler's child
 * activity is pushed to run next. When no enclosing scope handles the fault, TerminateImpl.end
 * stops the whole instance.
 */
package org.beltavex.services.workflow.activity.basic;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.metaset.QName;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.activity.scope.TerminateImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * hands the fault to the nearest enclosing scope that catches it; the
 * instance ends when none does.
 */
public class ThrowImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		String fault = new QName(activity.selector(".\\", "faultName")).getName();
		for (Metaset scope = activity.getFather(); scope != null; scope = scope.getFather()) {
			if (!scope.getName().equals("scope") && !scope.getName().equals("businessTransaction"))
				continue;
			Metaset handler = null;
			Metaset catches = scope.filter(".\\faultHandlers\\catch");
			// Both sides lose their prefix, so a catch for "tns:f" also handles a throw of "f".
			for (int i = 0; catches != null && i < catches.getChilds().size() && handler == null; i++) {
				Metaset c = (Metaset) catches.getChilds().get(i);
				if (fault.equals(new QName(c.selector(".\\", "faultName")).getName()))
					handler = c;
			}
			Metaset catchAll = scope.filter(".\\faultHandlers\\catchAll");
			if (handler == null && catchAll != null)
				handler = catchAll.car();
			if (handler != null) {
				Metaset over = scope.filter(".\\scopeOver").car();
				// If scopeOver is not on the stack, this empties the stack completely.
				while (!stack.isEmpty() && stack.pop() != over)
					;
				stack.push(getChildActivity(handler));
				endProcess();
				return;
			}
		}
		TerminateImpl.end(activity, rc, stack);
		endProcess();
	}

	public ThrowImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
