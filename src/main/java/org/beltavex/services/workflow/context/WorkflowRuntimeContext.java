/*
 * holds all the state of one running instance. That state is a random UUID id, the deployed
 * process it came from, and variables and correlation sets built over a clone of that process. The
 * activity stack starts with the process's child activity. Records, the transaction agent,
 * partner-link message contexts and compensation handlers are filled in by callers while the
 * instance runs, through the lists and map these getters return.
 */
package org.beltavex.services.workflow.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.transaction.TransactionAgent;
import org.beltavex.services.transaction.messages.Context;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.record.WorkflowInstanceRecord;

/**
 * one instance of a process, running on its own copy of the process.
 */
public class WorkflowRuntimeContext {

	private String instanceID = UUID.randomUUID().toString();
	private WorkflowContext wc;
	private WorkflowInstanceRecord wir = new WorkflowInstanceRecord();
	private Stack activitiesStack = new Stack();
	private Variables variables;
	private CorrelationSets correlationSets;
	private List activityRecords = new ArrayList();
	private TransactionAgent agent = new TransactionAgent();
	private Map partnerLinkMgCxtMap = new HashMap();
	private List compensationHandlers = new ArrayList();

	public WorkflowRuntimeContext(WorkflowContext wc) throws CloneNotSupportedException {
		this.wc = wc;
		// the clone is taken first, so that Variables adds its part children to this copy rather
		// than to the process held by wc.
		Metaset process = (Metaset) wc.getProcess().clone();
		variables = new Variables(process, wc);
		// correlation sets are built over the same clone and take the variables, so Variables must
		// exist before this line.
		correlationSets = new CorrelationSets(process, variables);
		activitiesStack.push(ActivityImpl.getChildActivity(process));
	}

	public String getInstanceID() {
		return instanceID;
	}

	public WorkflowContext getWc() {
		return wc;
	}

	public WorkflowInstanceRecord getWir() {
		return wir;
	}

	public Stack getActivitiesStack() {
		return activitiesStack;
	}

	public Variables getVariables() {
		return variables;
	}

	public CorrelationSets getCorrelationSets() {
		return correlationSets;
	}

	public List getActivityRecords() {
		return activityRecords;
	}

	public TransactionAgent getAgent() {
		return agent;
	}

	public Context getTxContext(String transactionName) {
		return agent.getContext(transactionName);
	}

	/**
	 * @return partner link name to the message context that it received.
	 */
	public Map getPartnerLinkMgCxtMap() {
		// the map itself is returned, not a copy, so callers fill it in place.
		return partnerLinkMgCxtMap;
	}

	/**
	 * @return the compensation handlers of the completed scopes, in the order
	 *         of their completion.
	 */
	public List getCompensationHandlers() {
		// the list itself is returned, so handlers are appended to it directly.
		return compensationHandlers;
	}
}
