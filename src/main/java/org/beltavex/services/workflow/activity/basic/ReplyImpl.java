/*
 * Builds the reply envelope and hands it to the output pool on the context that the receiving
 * activity stored for the partner link, where HttpConnector.waitResponse finds it by identity.
 */
package org.beltavex.services.workflow.activity.basic;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.metaset.QName;
import org.beltavex.services.IMessageContext;
import org.beltavex.services.MessageContext;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * answers the message that the partner link received: the Body holds the
 * variable's message.
 */
public class ReplyImpl extends ActivityImpl {
	private IObjectPool msgIn;
	private IObjectPool msgOut;
	private IRuntime runtime;

	public void process() {
		super.process();
		startProcess();

		String partnerLink = activity.selector(".\\", "partnerLink");
		String variable = activity.selector(".\\", "variable");
		Metaset envelope = new Metaset("Envelope");
		Metaset header = new Metaset("Header");
		envelope.add(header);
		// The Header is always added; CorrelationSets goes in only when the activity lists
		// correlations, and an initiating one first fills the set's values from the reply
		// variable.
		Metaset correlations = activity.filter(".\\correlations\\correlation");
		if (correlations != null) {
			Metaset sets = new Metaset("CorrelationSets");
			for (int i = 0; i < correlations.getChilds().size(); i++) {
				Metaset correlation = (Metaset) correlations.getChilds().get(i);
				String set = correlation.selector(".\\", "set");
				if ("yes".equals(correlation.selector(".\\", "initiate")))
					rc.getCorrelationSets().setCorrelationSetFromVar(set, variable);
				// A copy of the set is added, so later changes to the stored set do not alter this
				// envelope.
				sets.add(rc.getCorrelationSets().getCorrelationSetOnName(set));
			}
			header.add(sets);
		}
		Metaset var = rc.getVariables().getVar(variable);
		Metaset body = new Metaset("Body");
		// The message element takes the local part of the variable's messageType, e.g.
		// tns:OrderMsg gives OrderMsg, and holds copies of the variable's parts.
		body.add(MessageContext.message(new QName(var.selector(".\\", "messageType")).getName(), var));
		envelope.add(body);

		IMessageContext messageContext = (IMessageContext) rc.getPartnerLinkMgCxtMap().get(partnerLink);
		messageContext.setResponseServices(envelope);
		msgOut.put(messageContext);

		endProcess();
	}

	public ReplyImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack, IObjectPool msgIn,
			IObjectPool msgOut, IRuntime runtime) {
		super(activity, rc, stack);
		this.msgIn = msgIn;
		this.msgOut = msgOut;
		this.runtime = runtime;
	}
}
