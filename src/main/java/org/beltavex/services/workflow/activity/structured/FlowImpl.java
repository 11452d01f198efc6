/*
 * Replaces the flow element in its parent with a concurrentActivities element and pushes it for
 * the workflow to run; children not named in ACTIVITIES get no concurrentFlow.
 */
package org.beltavex.services.workflow.activity.structured;

import java.util.List;
import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * turns the flow into concurrentActivities, one concurrentFlow an activity,
 * which the workflow runs side by side.
 */
public class FlowImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		Metaset ca = new Metaset("concurrentActivities");
		for (int i = 0; i < activity.getChilds().size(); i++) {
			Metaset child = (Metaset) activity.getChilds().get(i);
			if (ACTIVITIES.contains(child.getName())) {
				Metaset flow = new Metaset("concurrentFlow");
				flow.add(child);
				ca.add(flow);
			}
		}
		List siblings = activity.getFather().getChilds();
		int index = siblings.indexOf(activity);
		activity.getFather().add(ca);
		// add appends ca at the end, then ca is moved into the flow's slot: siblings a, flow, b
		// become a, flow, b, ca, then a, ca, b.
		siblings.set(index, siblings.remove(siblings.size() - 1));
		stack.push(ca);
		endProcess();
	}

	public FlowImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
