/*
 * Pushes the sequence's child activities onto the activities stack.
 */
package org.beltavex.services.workflow.activity.structured;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * runs its activities in order.
 */
public class SequenceImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		// Pushing from last to first leaves the first child on top, so it runs first; children not
		// named in ACTIVITIES are skipped.
		for (int i = activity.getChilds().size() - 1; i >= 0; i--) {
			Metaset child = (Metaset) activity.getChilds().get(i);
			if (ACTIVITIES.contains(child.getName()))
				stack.push(child);
		}
		endProcess();
	}

	public SequenceImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
