/*
 * Runs a receive activity that blocks until the shared msgIn pool holds a message for this
 * workflow's service with the requested operation and the expected correlation values. It then
 * copies the first Body element's children into the target variable and fills initiating
 * correlation sets from that variable. The matched message context is kept in the runtime context
 * under the partner link name.
 */
package org.beltavex.services.workflow.activity.basic;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.IMessageContext;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

public class ReceiveImpl extends ActivityImpl {
	private IObjectPool msgIn;
	private IObjectPool msgOut;
	private IRuntime runtime;
	
    public void process() {
        super.process();
        startProcess();
        
    	String partnerLink = activity.selector(".\\", "partnerLink");
        String portType = activity.selector(".\\", "portType");
        String operation = activity.selector(".\\", "operation");
        String variable = activity.selector(".\\", "variable");
        String createInstance = activity.selector(".\\", "createInstance");
        Metaset mCorrelations = activity.filter(".\\correlations\\*");

        System.out.println("partnerLink: " + partnerLink + "  portType: " + portType);
        System.out.println("operation: " + operation + "  variable: " + variable);
        System.out.println("createInstance: " + createInstance);

        Metaset mCorrelationSet;

        if (mCorrelations != null) {
            for (int i = 0; i < mCorrelations.getChilds().size(); i++) {
                mCorrelationSet = (Metaset) mCorrelations.getChilds().get(i);
                String set = mCorrelationSet.selector(".\\", "set");
                String initiate = mCorrelationSet.selector(".\\", "initiate");
                System.out.println("correlation  set: " + set + "  initiate: " + initiate);
            }
        }
        
        // The first element inside Body is the operation element, and its children become the
        // variable's parts.
        Metaset mResult = receive(partnerLink, operation, mCorrelations).filter(".\\Body\\*").car();
        doResult(mResult, variable, mCorrelations);
        
        endProcess();
    }

    /**
     * csNeed is built once, before the loop. Under the msgIn lock, each entry is checked first for
     * this workflow's service name, then for the operation name and correlation values. The first
     * hit is recorded, removed and returned as a clone. With no hit, the thread waits on msgIn and
     * then rescans from index 0.
     */
    public Metaset receive(String partnerLink, String operation, Metaset mCorrelations) {
        
    	Metaset csNeed = getCSNeed(mCorrelations);
    	
        while(true){
            synchronized(msgIn) {
                for (int i = 0; i < msgIn.size(); i++) {
                	IMessageContext messageContext = (IMessageContext)msgIn.get(i);
    				Metaset requestMessage = messageContext.getRequestServices();
                    Metaset value = requestMessage.filter(".\\Body\\*");
                    if (!messageContext.getServicesName().equals(rc.getWc().getName())) { // not this wsdl
                    	continue;
                    }
                    // get set from header
                    Metaset csIn = new Metaset();
                    if(requestMessage.filter(".\\Header\\CorrelationSets")!= null){
						// Here csIn is the first correlationSet element inside the header wrapper,
						// not the wrapper itself. Without the header it stays empty and matches
						// only an empty csNeed.
						csIn = requestMessage.filter(".\\Header\\CorrelationSets\\correlationSet").car();
					}
                    // get operation
                    String requestOP = value.car().getName();
                    		
					
                    if (requestOP.equals(operation) && isCorrelationSetAccord(csIn, csNeed)) {
                        try {
                            // Recorded before removal and keyed by partner link, so the context
                            // stays reachable after it leaves the pool.
                            rc.getPartnerLinkMgCxtMap().put(partnerLink, messageContext);
                            msgIn.remove(i);
                            return (Metaset)(requestMessage.clone()); // value can changed at anywhere
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    // wait releases the lock so other threads can add messages; each wakeup leads
                    // to a full rescan.
                    msgIn.wait(); // Hanging the thread, waiting for a remote message response
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Sets whose initiate is absent or "no" must already hold values, so an incoming message has
     * to match them. Sets with initiate="yes" are left out because doResult fills them from the
     * message. Example: A (yes) and B (no) give B only.
     */
    private Metaset getCSNeed(Metaset mCorrelations) {
    	Metaset csNeed = new Metaset();
    	if(mCorrelations != null) {
    		Metaset mCorrelationSet;
    		for(int i = 0; i < mCorrelations.getChilds().size(); i++) {
    			mCorrelationSet = (Metaset)mCorrelations.getChilds().get(i);
    			String correlationSetName = mCorrelationSet.selector(".\\", "set");
    			String initiate = mCorrelationSet.selector(".\\", "initiate");
    			if(initiate == null ||initiate.equals("no")) {
    				Metaset correlationSet = rc.getCorrelationSets().getCorrelationSetOnName(correlationSetName);
        			csNeed.add(correlationSet);
    			} 
    		}
    		return csNeed;
    	}
    	return csNeed;
	}

	/**
	 * Two empty sets, or two non-empty sets with identical toXML text, count as a match; anything
	 * else does not.
	 */
	private boolean isCorrelationSetAccord(Metaset remote, Metaset local) {
		if(remote.isEmpty() && local.isEmpty()) {
    		return true;
    	} else if(!remote.isEmpty() && !local.isEmpty()) {
    		if(local.toXML().equals(remote.toXML())) {
        		return true;
        	} 
    	}
		return false;
	}
	
	/**
	 * result must be non-null. Children go to parts by position, the first child to part 0. The
	 * variable is written before the initiating sets are filled from it, so those sets take the
	 * received values.
	 */
	private void doResult(Metaset result, String variable, Metaset mCorrelations) {
		
        for(int i = 0; i < result.getChilds().size(); i++){
        	rc.getVariables().setVarPartValue(variable,i,((Metaset)result.getChilds().get(i)).getValue());
        }


        Metaset mCorrelationSet;

        if (mCorrelations != null) {
            for (int i = 0; i < mCorrelations.getChilds().size(); i++) {
                mCorrelationSet = (Metaset) mCorrelations.getChilds().get(i);
                String correlationSetName = mCorrelationSet.selector(".\\", "set");
                String initiate = mCorrelationSet.selector(".\\", "initiate");
                if (initiate != null && initiate.equals("yes")) {
                    rc.getCorrelationSets().setCorrelationSetFromVar(
                            correlationSetName, variable);
                }
            }
        }
	}
	
    public ReceiveImpl(Metaset activity, WorkflowRuntimeContext rc,
            Stack stack, IObjectPool msgIn, IObjectPool msgOut,
            IRuntime runtime) {
        super(activity, rc, stack);
        this.msgIn = msgIn;
        this.msgOut = msgOut;
        this.runtime = runtime;
    }
}
