package org.beltavex.services.workflow.activity.scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * ends the instance at once.
 */
public class TerminateImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		end(activity, rc, stack);
		endProcess();
	}

	/**
	 * empties the activities stack, and every flow around the activity but
	 * for the activity itself, which the flow takes out when it returns.
	 */
	public static void end(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		rc.getActivitiesStack().clear();
		stack.clear();
		List chain = new ArrayList();
		for (Metaset m = activity; m != null; m = m.getFather())
			chain.add(m);
		for (int i = 0; i < chain.size(); i++) {
			Metaset flows = ((Metaset) chain.get(i)).filter("concurrentActivities\\concurrentFlow");
			for (int j = 0; flows != null && j < flows.getChilds().size(); j++)
				((Metaset) flows.getChilds().get(j)).getChilds().retainAll(chain);
		}
	}

	public TerminateImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
