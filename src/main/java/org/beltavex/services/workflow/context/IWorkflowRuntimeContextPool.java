/*
 * holds one list of running instances shared through INSTANCE; the global manager adds each
 * instance before queuing it and removes it when the run ends, and other callers read the list by
 * index.
 */
package org.beltavex.services.workflow.context;

import java.util.Vector;

/**
 * the running instances.
 */
public interface IWorkflowRuntimeContextPool {

	public static final IWorkflowRuntimeContextPool INSTANCE = new IWorkflowRuntimeContextPool() {
		private Vector contexts = new Vector();

		public int size() {
			return contexts.size();
		}

		public Object get(int index) {
			return contexts.get(index);
		}

		public void add(WorkflowRuntimeContext rc) {
			contexts.add(rc);
		}

		public void remove(WorkflowRuntimeContext rc) {
			// remove matches by equals and drops only the first match; removing a context that is
			// not in the list leaves it unchanged.
			contexts.remove(rc);
		}
	};

	public int size();

	public Object get(int index);

	public void add(WorkflowRuntimeContext rc);

	public void remove(WorkflowRuntimeContext rc);
}
