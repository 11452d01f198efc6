/*
 * Does nothing beyond the base banner and breakpoint handling. Because startProcess is not called,
 * no activity record is added for it.
 */
package org.beltavex.services.workflow.activity.basic;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

public class EmptyImpl extends ActivityImpl {
	
	public void process() {
    	super.process();
	}
	
    public EmptyImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
        super(activity, rc, stack);
    }
}
