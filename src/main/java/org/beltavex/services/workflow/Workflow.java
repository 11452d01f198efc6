/*
 * Runs one workflow instance by popping activity nodes off the runtime context's stack and
 * dispatching each, by its element name, to a matching activity handler. Every handler gets the
 * same stack, so it can push child or follow-up activities, and the run loop keeps going until the
 * stack is empty. The instance record in the context is stamped as running with a start time
 * before the loop, and as completed with a finish time after it. Concurrent activities get their
 * own scheduler, which advances each ready branch one step per visit, holds back branches whose
 * target links have no matching source, and re-pushes itself while any branch remains.
 */
package org.beltavex.services.workflow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.Application;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.workflow.activity.basic.AssignImpl;
import org.beltavex.services.workflow.activity.basic.EmptyImpl;
import org.beltavex.services.workflow.activity.basic.InvokeImpl;
import org.beltavex.services.workflow.activity.basic.ReceiveImpl;
import org.beltavex.services.workflow.activity.basic.ReplyImpl;
import org.beltavex.services.workflow.activity.basic.ThrowImpl;
import org.beltavex.services.workflow.activity.basic.WaitImpl;
import org.beltavex.services.workflow.activity.extension.BusinessTransactionImpl;
import org.beltavex.services.workflow.activity.extension.ScopeOverImpl;
import org.beltavex.services.workflow.activity.scope.CompensateImpl;
import org.beltavex.services.workflow.activity.scope.ScopeImpl;
import org.beltavex.services.workflow.activity.scope.TerminateImpl;
import org.beltavex.services.workflow.activity.structured.FlowImpl;
import org.beltavex.services.workflow.activity.structured.PickImpl;
import org.beltavex.services.workflow.activity.structured.SequenceImpl;
import org.beltavex.services.workflow.activity.structured.SwitchImpl;
import org.beltavex.services.workflow.activity.structured.WhileImpl;
import org.beltavex.services.workflow.context.WorkflowContext;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.debug.Debug;

public class Workflow {
	
	/**
	 * Shared by every handler: it supplies the activity stack, the instance record (getWir) and
	 * the variables that the handlers read and write.
	 */
	private WorkflowRuntimeContext	rc					= null;
	private WorkflowContext				workflowContext		= null;
	/**
	 * The message pools and runtime are only passed on to the receive, reply, invoke and pick
	 * handlers; the other handlers are built without them.
	 */
	private IObjectPool 				msgIn;
	private IObjectPool 				msgOut;
	private IRuntime					runtime;
	
	public Workflow(WorkflowRuntimeContext rc, IObjectPool msgIn, IObjectPool msgOut,IRuntime runtime) {
		this.rc = rc;
		this.msgIn = msgIn;
		this.msgOut = msgOut;
		this.runtime = runtime;
		// In debug mode the debugger is given this instance's context so it can inspect the same
		// stack and state.
		if(Debug.isDebug()) {
			Debug.setRc(this.rc);
		}
	}

	
	public void run() {
		String instanceID = rc.getInstanceID();
		String type = rc.getWc().getName();
		String status = "running";
		// Timestamps use millisecond precision, for example 2000-01-31 13:05:09:042.
		String beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new GregorianCalendar().getTime());
		
		rc.getWir().setInstanceID(instanceID);
		rc.getWir().setType(type);
		rc.getWir().setStatus(status);
		rc.getWir().setBeginTime(beginTime);

		// The loop ends only when the stack is empty, so an activity that a handler pushes back
		// onto the stack is run again on a later pass.
		while(!rc.getActivitiesStack().isEmpty()) {
			
			
			Metaset activity = (Metaset)rc.getActivitiesStack().pop();
			String name = activity.getName();
			
			invokeFromName(name, activity, rc.getActivitiesStack());
		}
		
		status = "completed";
		String finishTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new GregorianCalendar().getTime());
		
		rc.getWir().setStatus(status);
		rc.getWir().setFinishTime(finishTime);
	}
	
	/**
	 * A name that matches none of these branches is dropped: it has already been popped, so it is
	 * neither run nor put back.
	 */
	private void invokeFromName(String name,Metaset activity,Stack stack) {

		if(name.equals("receive")) {
			BPELreceive(activity, stack);
		} else if(name.equals("sequence")) {
			BPELsequence(activity, stack);
		} else if(name.equals("switch")) {
			BPELswitch(activity, stack);
		} else if(name.equals("while")) {
			BPELwhile(activity, stack);
		} else if(name.equals("reply")) {
			BPELreply(activity, stack);
		} else if(name.equals("invoke")) {
			BPELinvoke(activity, stack);
		} else if(name.equals("assign")) {
			BPELassign(activity, stack);
		} else if(name.equals("throw")) {
			BPELthrow(activity, stack);
		} else if(name.equals("terminate")) {
			BPELterminate(activity, stack);
		} else if(name.equals("wait")) {
			BPELwait(activity, stack);
		} else if(name.equals("empty")) {
			BPELempty(activity, stack);
		} else if(name.equals("pick")) {
			BPELpick(activity, stack);
		} else if(name.equals("flow")) {
			BPELflow(activity, stack);
		} else if(name.equals("scope")) {
			BPELscope(activity, stack);
		} else if(name.equals("compensate")) {
			BPELcompensate(activity, stack);
		} else if(name.equals("scopeOver")) {
			BPELscopeOver(activity, stack);
		}else if(name.equals("concurrentActivities")) {
			//因为活动的并发处理较为特殊，要控制先后顺序，所以写了独立的方法
			doConcurrentActivities(activity, stack);
		} else if(name.equals("businessTransaction")) {
			BPELbusinessTransaction(activity, stack);
		}
	}
	
	/**
	 * Runs exactly one activity from the given stack rather than the context's stack; an empty
	 * stack makes Stack.pop throw EmptyStackException.
	 */
	public void stepRun(Stack stack) {
		Metaset activity = (Metaset)stack.pop();
		String name = activity.getName();
		
		invokeFromName(name, activity, stack);
	}
	
	
	
	/**
	 * Records a source node under the nearest enclosing concurrentActivities element, reusing its
	 * first sources container or creating one. If there is no such ancestor, nothing is recorded.
	 * These entries are what doConcurrentActivities matches target link names against.
	 */
	public void dealSource(Metaset activity) {
		String linkName = activity.selector(".\\", "linkName");// 得到连接属性
		
		if(Application.isDebug()) {
			System.out.println(new StringBuffer("Workflow.dealSource():").append(linkName).toString());
		}
		
		Metaset ca = getConcurrentActivities(activity);
		if(ca != null) {
			Metaset sources = ca.filter(".\\sources");
			if(sources != null && !sources.isEmpty()) {
				((Metaset)sources.getChilds().get(0)).add(activity);
			}else {
				Metaset ss = new Metaset("sources");
				ca.add(ss);
				ss.add(activity);
			}
		}
	}
	
	/**
	 * The search starts at the parent, so an activity that is itself a concurrentActivities node
	 * is not returned for itself.
	 */
	private Metaset getConcurrentActivities(Metaset activity) {
		Metaset father = activity.getFather();
		
		while(father != null) {
			if(father.getName().equals("concurrentActivities")) {
				return father;
			}
			
			father = father.getFather();
		}
		
		return null;
	}
	
	/**
	 * Each call advances every ready concurrentFlow by at most one activity and then re-pushes the
	 * whole node while branches remain. For example, with flows of three and one activities and
	 * handlers that push nothing, the first call runs one activity from each and the second and
	 * third calls run the remaining two of the first flow.
	 */
	public void doConcurrentActivities(Metaset activity, Stack stack) {
		Metaset flows = activity.filter(".\\concurrentFlow");
		
		for(int i = 0; i < flows.getChilds().size();i++) {//入栈
			Metaset flow = (Metaset)flows.getChilds().get(i);
			
			if(! flow.isEmpty()) {
				Stack assistantStack = new Stack();
				
				Metaset firstChildActivity = (Metaset)flow.getChilds().get(0);
				Metaset targets = firstChildActivity.filter(".\\target");
				
				boolean pushActivity = false;
				// A flow whose first activity lists targets may run only when every target's
				// linkName already appears under this node's sources; otherwise continue skips the
				// flow for this pass and it is retried on the next call.
				if(targets !=null && !targets.isEmpty()) {
					boolean result = true;
					
					for(int j = 0; j < targets.getChilds().size(); j++) {
						Metaset target = (Metaset)targets.getChilds().get(j);
						
						String linkName = target.selector(".\\", "linkName");
						Metaset ss = activity.filter(".\\sources\\source","linkName",linkName);
						if(ss == null || ss.isEmpty()) {
							result = false;
							break;
						}
					}
					
					if(! result) {
						continue;
					}
					
					// Targets are removed once satisfied, so the link check does not run again
					// when the handler re-pushes this activity.
					firstChildActivity.remove(".\\target");// 删除target值
					
					pushActivity = true;
				}else {
					pushActivity = true;
				}
				
				if(pushActivity) {
					// The source children are pushed below the activity so that stepRun pops the
					// activity itself first; the sources are sorted out when the stack is drained
					// afterwards.
					Metaset sources = firstChildActivity.filter(".\\source");
					if(sources != null) {
						for(int j = 0; j < sources.getChilds().size(); j++) {
							assistantStack.push(sources.getChilds().get(j));
						}
					}
					
					firstChildActivity.remove(".\\source");
					assistantStack.push(firstChildActivity);
					
					stepRun(assistantStack);
					
					// The executed activity is removed from the front of the flow before the
					// handler's output is spliced back in.
					flow.getChilds().remove(0);
					
					List activities = new ArrayList();
					List source = new ArrayList();
					
					// Anything the handler pushed goes to the front of the flow in pop order:
					// pushing A then B yields [B, A, ...]. Popped sources go to the end, so real
					// activities run before the flow reaches its sources.
					while(!assistantStack.isEmpty()) {
						Metaset ss = (Metaset)assistantStack.pop();
						
						if(ss.getName().equals("source")) {
							source.add(ss);
						}else {
							activities.add(ss);
						}
					}
					
					flow.getChilds().addAll(0, activities);
					flow.getChilds().addAll(source);
				}
			}
			
			// A flow that holds only source nodes has no activity left to run, so each source is
			// published through dealSource, which can unblock other flows waiting on those links.
			if(! flow.isEmpty()) {
				boolean result = true;
				
				for(int j = 0; j < flow.getChilds().size(); j++) {
					Metaset source = (Metaset)flow.getChilds().get(j);
					
					if(! source.getName().equals("source")) {
						result = false;
						break;
					}
				}
				
				if(result) {
					for(int j = 0; j < flow.getChilds().size(); j++) {
						Metaset source = (Metaset)flow.getChilds().get(j);
						dealSource(source);
					}
				}
			} else {
				flow.getFather().remove(flow);
			}
		}
		
		// The index moves on only when no flow is removed, because removal shifts the next flow
		// into the current slot.
		for(int i = 0; i < flows.getChilds().size(); ) {
			Metaset flow = (Metaset)flows.getChilds().get(i);
			if(flow.getChilds().size() == 0) {
				flows.remove(flow);
			} else {
				i++;
			}
		}
		
		// Re-pushing this node makes the run loop or caller come back to it for the next round;
		// once every flow is gone the node is simply not pushed again.
		if(flows.getChilds().size() > 0) {
			stack.push(activity);
		}
	}
	
	/**
	 * 基础活动、结构化活动及并发活动处理
	 */
	public void BPELreceive(Metaset activity, Stack stack) {
		// Each handler method below follows the same pattern: it builds a fresh handler for one
		// activity with the shared context and stack, then calls process. Nothing is kept between
		// calls.
		ReceiveImpl receiveImpl = new ReceiveImpl(activity, rc, stack,msgIn,msgOut,runtime);
		receiveImpl.process();
	}

	public void BPELreply(Metaset activity, Stack stack) {
		ReplyImpl replyImpl = new ReplyImpl(activity, rc, stack,msgIn,msgOut,runtime);
		replyImpl.process();
	}

	public void BPELinvoke(Metaset activity, Stack stack) {
		InvokeImpl invokeImpl = new InvokeImpl(activity, rc, stack,msgIn,msgOut,runtime);
		invokeImpl.process();
	}

	public void BPELassign(Metaset activity, Stack stack) {
		AssignImpl assignImpl = new AssignImpl(activity, rc, stack);
		assignImpl.process();
	}

	public void BPELthrow(Metaset activity, Stack stack	) {
		ThrowImpl throwImpl = new ThrowImpl(activity, rc, stack);
		throwImpl.process();
	}

	public void BPELterminate(Metaset activity, Stack stack) {
		TerminateImpl terminateImpl = new TerminateImpl(activity, rc, stack);
		terminateImpl.process();
	}

	public void BPELwait(Metaset activity, Stack stack) {
		WaitImpl waitImpl = new WaitImpl(activity, rc, stack);
		waitImpl.process();
	}

	public void BPELempty(Metaset activity, Stack stack) {
		EmptyImpl emptyImpl = new EmptyImpl(activity, rc, stack);
		emptyImpl.process();
	}

	public void BPELsequence(Metaset activity, Stack stack) {
		SequenceImpl sequenceImpl = new SequenceImpl(activity, rc, stack);
		sequenceImpl.process();
	}

	public void BPELswitch(Metaset activity, Stack stack) {
		SwitchImpl switchImpl = new SwitchImpl(activity, rc, stack);
		switchImpl.process();
	}

	public void BPELwhile(Metaset activity, Stack stack) {
		WhileImpl whileImpl = new WhileImpl(activity, rc, stack);
		whileImpl.process();
	}

	public void BPELpick(Metaset activity, Stack stack) {
		PickImpl pickImpl = new PickImpl(activity, rc, stack,msgIn,msgOut,runtime);
		pickImpl.process();
	}

	public void BPELflow(Metaset activity, Stack stack	) {
		FlowImpl flowImpl = new FlowImpl(activity, rc, stack);
		flowImpl.process();
	}

	public void BPELscope(Metaset activity, Stack stack) {
		
		ScopeImpl scopeImpl = new ScopeImpl(activity, rc, stack);
		scopeImpl.process();
	}
	
	public void BPELscopeOver(Metaset activity, Stack stack) {
		ScopeOverImpl scopeOverImpl = new ScopeOverImpl(activity, rc, stack);
		scopeOverImpl.process();
	}
	
	public void BPELcompensate(Metaset activity, Stack stack) {
		CompensateImpl compensateImpl = new CompensateImpl(activity, rc, stack);
		compensateImpl.process();
	}

	public void BPELbusinessTransaction(Metaset activity, Stack stack) {
		BusinessTransactionImpl businessTransactionImpl = new BusinessTransactionImpl(activity, rc, stack);
		businessTransactionImpl.process();
	}

	public void eventHandlers(Metaset activity) {
		// Each onMessage branch of a pick is visited in turn and its partnerLink, portType,
		// operation and variable attributes are read.
		Metaset onMessages = activity.filter("pick\\onMessage");
		while(!onMessages.isEmpty()) {
			Metaset onMessage = onMessages.car();
			
			String pLink = onMessage.selector("onMessage", "partnerLink");
			String portType = onMessage.selector("onMessage", "portType");
			String operation = onMessage.selector("onMessage", "operation");
			String mVariable = onMessage.selector("onMessage", "variable");
			Metaset correlations = onMessage.filter("onMessage\\correlations");
			
			Metaset values = null;
			// values is null at this point, so this branch is the one taken: cdr is called on the
			// current onMessage and the loop tests onMessages again.
			if(values == null) {
				onMessage.cdr();
			} else {
				String path = "variables\\variable";
				Metaset variable = rc.getVariables().getVariables().filter(path,"name",mVariable);
				variable.remove("variable\\*");
				if(Application.isDebug()) {
					System.out.println("Workflow.eventHandlers()");
				}
				
				variable.add("variable", values);
				
				break;
			}
		}
		
		// When no onMessage remains, the pick's onAlarm branch is looked up and its for and until
		// attributes are read.
		if(onMessages.isEmpty()) {
			Metaset onAlarm = activity.filter("pick\\onAlarm");
			
			String duration = onAlarm.selector("onAlarm", "for");
			String until = onAlarm.selector("onAlarm", "until");
			activity.filter("onAlarm\\*");
		}
		
		
	}
	
}
