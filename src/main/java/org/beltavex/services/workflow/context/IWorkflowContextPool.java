/*
 * Process-wide registry of deployed workflow contexts by name, reached through the shared
 * INSTANCE.
 */
package org.beltavex.services.workflow.context;

import java.util.Hashtable;
import java.util.Map;

/**
 * the deployed processes, by name.
 */
public interface IWorkflowContextPool {

	public static final IWorkflowContextPool INSTANCE = new IWorkflowContextPool() {
		// Hashtable synchronizes each call and rejects a null name with NullPointerException;
		// putting a name again replaces its context.
		private Map contexts = new Hashtable();

		public void put(WorkflowContext wc) {
			contexts.put(wc.getName(), wc);
		}

		public WorkflowContext getWorkflowContext(String name) {
			return (WorkflowContext) contexts.get(name);
		}

		public void remove(String name) {
			contexts.remove(name);
		}
	};

	public void put(WorkflowContext wc);

	public WorkflowContext getWorkflowContext(String name);

	public void remove(String name);
}
