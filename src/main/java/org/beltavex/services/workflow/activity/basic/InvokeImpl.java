/*
 * Runs an invoke activity against a partner service described by WSDL. process() reads the partner
 * link, port type, operation, variables and correlations. It takes the one-way path when no
 * outputVariable is given and the request-response path otherwise. Both paths find the endpoint
 * URL through the partner link's WSDL, collect the transaction context and outgoing correlation
 * sets, and build a MessageContext for the input variable. receive() then blocks on the msgIn
 * pool, which other threads share, until a message with the expected output message name and
 * matching correlation sets arrives.
 */
package org.beltavex.services.workflow.activity.basic;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.metaset.QName;
import org.beltavex.services.IMessageContext;
import org.beltavex.services.MessageContext;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.transaction.messages.Context;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

public class InvokeImpl extends ActivityImpl {
	/**
	 * Pool of incoming message contexts shared with other threads; its monitor guards every scan,
	 * removal and wait in receive.
	 */
	private IObjectPool msgIn;
	private IObjectPool msgOut;
	private IRuntime runtime;
	
	public void process() {
        super.process();
        startProcess();
        
        String partnerLink = activity.selector(".\\", "partnerLink");
        String portType = activity.selector(".\\", "portType");
        String operation = activity.selector(".\\", "operation");
        String inputVariable = activity.selector(".\\", "inputVariable");
        String outputVariable = activity.selector(".\\", "outputVariable");
        // Null when the activity has no correlations element; every loop over it checks for that.
        Metaset mCorrelations = activity.filter(".\\correlations\\*");
        System.out.println("partnerLink: " + partnerLink + "  portType: " + portType);
        System.out.println("operation: " + operation + "  inputVariable: " 
                + inputVariable + "  outputVariable: " + outputVariable);

        Metaset mCorrelationSet;
        if (mCorrelations != null) {
            for (int i = 0; i < mCorrelations.getChilds().size(); i++) {
                mCorrelationSet = (Metaset) mCorrelations.getChilds().get(i);
                String set = mCorrelationSet.selector(".\\", "set");
                String initiate = mCorrelationSet.selector(".\\", "initiate");
                String pattern = mCorrelationSet.selector(".\\", "pattern");
                System.out.println("correlation  set: " + set + "  initiate: " + 
                        initiate + "  pattern: " + pattern);
            }
        }


        // Only an absent outputVariable attribute selects the one-way path. An empty value still
        // goes synchronous, and doResult then skips writing variables.
        if (outputVariable == null) {
            invokeAsyn(partnerLink, portType, operation, inputVariable,
                    mCorrelations);
        } else {
            invokeSync(partnerLink, portType, operation, inputVariable,
                    outputVariable, mCorrelations);
        }

        endProcess();
	}
	
    /**
     * After sending, waits for a reply only when getMessage yields an output message name. The
     * reply is matched against the outgoing sets csOut rather than against the in-pattern sets.
     */
    public void invokeAsyn(String partnerLink, String portType,
            String operation, String inputVariable, Metaset mCorrelations) {
    	
       String url = getURL(partnerLink);    	
        
        Metaset mTranContext = getTranContext();
        Metaset csOut = getCSOut(inputVariable, mCorrelations);
        Metaset mInputVariable = rc.getVariables().getVar(inputVariable);
        
        new MessageContext (operation, mInputVariable, csOut, url, runtime, mTranContext);
        
        log.info(sm.getString("org.beltavex.wswf.activity.invoke.send", url, operation));
        if (getMessage(partnerLink, portType, operation) != null)
            receive(csOut, partnerLink, portType, operation);
        
    }
    
     
    public void invokeSync(String partnerLink, String portType,
            String operation, String inputVariable, String outputVariable,
            Metaset mCorrelations) {
    	
    	String url = getURL(partnerLink);   
        
        Metaset mTranContext = getTranContext();
        Metaset mInputVariable = rc.getVariables().getVar(inputVariable);
        Metaset csOut = getCSOut(inputVariable, mCorrelations);
        // csOut goes out with the request, while csNeed, the sets with pattern in or out-in, is
        // what a reply's header must match.
        Metaset csNeed = getCSNeed(mCorrelations);
        
        new MessageContext(operation,
				mInputVariable, csOut, url, runtime, mTranContext);
        log.info(sm.getString("org.beltavex.wswf.activity.invoke.send", url, operation));
		// Blocks until a match arrives. The result is the first element inside the reply's Body,
		// whose children doResult copies by position into the output variable.
		Metaset result = receive(csNeed, partnerLink, portType, operation)
				.filter(".\\Body\\*").car();
		
		doResult(result, outputVariable, mCorrelations);
    }
	
    /**
     * Collects sets with pattern out or out-in into a wrapper named CorrelationSets and skips
     * pattern in. Example: A (out, initiate yes) and B (in) give a wrapper holding only A, freshly
     * filled from the input variable. No correlations give an empty wrapper.
     */
    private Metaset getCSOut(String inputVariable, Metaset mCorrelations) {
    	
    	Metaset csOut = new Metaset("CorrelationSets");
    	if(mCorrelations != null){
         Metaset mCorrelationSet;

    	 for (int i = 0; i < mCorrelations.getChilds().size(); i++) {
          mCorrelationSet = (Metaset) mCorrelations.getChilds().get(i);

          String set = mCorrelationSet.selector(".\\", "set");
          String initiate = mCorrelationSet.selector(".\\", "initiate");
          String pattern = mCorrelationSet.selector(".\\", "pattern");
          
          // Precondition: every correlation carries a pattern attribute.
          if (pattern.equals("out") || pattern.equals("out-in")) {
              if (initiate != null && initiate.equals("yes")) {
         	
              // The set is filled from the input variable before it is fetched, so the copy sent
              // holds the new values.
              rc.getCorrelationSets().setCorrelationSetFromVar(set, inputVariable);
              Metaset mCS = rc.getCorrelationSets().getCorrelationSetOnName(set);
              csOut.add(mCS);
              } else {
             	  Metaset mCS = rc.getCorrelationSets().getCorrelationSetOnName(set);
                  csOut.add(mCS);
              }
        }
    	 }
          return csOut;
    	}
    	return csOut;
		
	}

    /**
     * Gathers, with their current values, the sets whose pattern is in or out-in; these are the
     * sets a reply must carry. For A (out), B (in) and C (out-in) it returns B and C.
     */
    private Metaset getCSNeed(Metaset mCorrelations) {
    	Metaset csNeed = new Metaset("CorrelationSets");
    	if(mCorrelations != null) {
    		Metaset mCorrelationSet;
    		for(int i = 0; i < mCorrelations.getChilds().size(); i++) {
    			mCorrelationSet = (Metaset)mCorrelations.getChilds().get(i);
    			String set = mCorrelationSet.selector(".\\", "set");
    			String pattern = mCorrelationSet.selector(".\\", "pattern");
    			if(pattern.equals("in") || pattern.equals("out-in")) {
    				Metaset mCS = rc.getCorrelationSets().getCorrelationSetOnName(set);
	                csNeed.add(mCS);

    			}
    		}
    		return csNeed;
    	}
    	return csNeed;
	}
    
    /**
     * Looks up the expected message name once, then repeatedly scans the pool under its lock.
     * Entries are skipped when their first Body element is named differently or their header sets
     * do not match csNeed. The first match is removed, waiters are woken and a clone is returned
     * so the caller holds its own copy. With no match the thread waits and rescans from the start.
     */
    public Metaset receive(Metaset csNeed, String partnerLink, String portType, 
    		String operation) {
    	String message = getMessage(partnerLink, portType, operation);
    	while(true){
    		synchronized(msgIn) {
    			for (int i = 0; i < msgIn.size(); i++) {
    				IMessageContext messageContext =
    					(IMessageContext)msgIn.get(i);
    				Metaset requestMessage = messageContext.getRequestServices();

                    // get request operation
    				String requestOP = requestMessage.filter(".\\Body\\*").car().getName();
    				if(!requestOP.equals(message)){
						continue;
					}
    				
    				//get set from header
    				Metaset csIn = new Metaset();
					// Without a CorrelationSets header, csIn stays empty and matches only when
					// csNeed is empty too.
					if(requestMessage.filter(".\\Header\\CorrelationSets")!= null){
						csIn = requestMessage.filter(".\\Header\\CorrelationSets").car();
					}
    				
    				if(!isCorrelationSetAccord(csIn, csNeed)){
						continue;
					}
    				else {
						// take the matching message
						try {
							log.info(sm.getString("org.beltavex.wswf.activity.invoke.receive", 
									operation, requestOP));
							msgIn.remove(i);
							// Wakes other threads waiting on msgIn so they rescan the shrunken
							// pool.
							msgIn.notifyAll();
							return (Metaset)(requestMessage.clone());
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
    			}
    			
    			try {
                    // wait releases the lock so other threads can add messages; any wakeup simply
                    // leads to another full scan.
                    msgIn.wait(); // Hanging the thread, waiting for a remote message response
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
    		}
    	}
    }
    
    /**
     * Two empty sets match. Two non-empty sets match only when their toXML texts are identical.
     * One empty and one non-empty never match.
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
	 * Writes result children by position, so for children [a, b] part 0 gets a's value and part 1
	 * gets b's. Then each initiating set whose pattern is not out-in is filled from the output
	 * variable. This happens after the parts are written, so it sees the reply's values. Out-in
	 * sets were already filled from the input in getCSOut. A null result leaves everything
	 * unchanged.
	 */
	private void doResult(Metaset result, String outputVariable, Metaset mCorrelations) {
		if(result != null){
			if (!outputVariable.equals("")) { // set result
            	for(int i = 0; i < result.getChilds().size(); i++){
            		rc.getVariables().setVarPartValue(outputVariable,i,
            				((Metaset)result.getChilds().get(i)).getValue());
            	}
            }
            if (mCorrelations != null) {
                Metaset mCorrelationSet;

                for (int i = 0; i < mCorrelations.getChilds().size(); i++) {
                    mCorrelationSet = (Metaset) mCorrelations.getChilds().get(i);
                    String pattern = mCorrelationSet.selector(".\\", "pattern");
                    if(! pattern.equals("out-in")){
                    String set = mCorrelationSet.selector(".\\", "set");
                    String initiate = mCorrelationSet.selector(".\\", "initiate");

                    if (initiate != null && initiate.equals("yes")) {
                        rc.getCorrelationSets().setCorrelationSetFromVar(
                                set, outputVariable);
                    }
                    }
                }
            	
            	return;
            }


    	
    }
	}

    /**
     * Finds the partner link by name and takes its partnerRole and the name QName gives for its
     * partnerLinkType. It then asks the workflow context for the matching WSDL. A lookup failure
     * is printed and yields null.
     */
    private Metaset getWSDL(String partnerLink) {
        Metaset mPartnerLink = rc.getWc().getPartnerLinks().filter(
                ".\\partnerLink", "name", partnerLink);
        String mPartnerRole = mPartnerLink.selector(".\\partnerLink",
                "partnerRole");
        String mPartnerLinkType = mPartnerLink.selector(".\\partnerLink",
                "partnerLinkType");

        QName qname = new QName(mPartnerLinkType);
        String partnerLinkTypeName = qname.getName();

        Metaset wsdl = null;
        try {
            wsdl = rc.getWc().getWsdlOnPartnerLinkType(partnerLinkTypeName,
                    mPartnerRole);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return wsdl;
    }
    

	/**
	 * When the activity has a transactionName attribute, returns that transaction's context as a
	 * service set and stores its id on the activity record; otherwise returns an empty Metaset.
	 */
	private Metaset getTranContext() {
		String transactionName = activity.selector(".\\", "transactionName");
        Metaset tranContextServicesSet = new Metaset();
		
		if (transactionName != null) {
            // get transaction context
            Context tranContext = rc.getTxContext(transactionName);
            tranContextServicesSet = tranContext.toServiceSet();
            String transactionId = (String) rc.getAgent().getTxNameId(transactionName);
            war.setTransactionId(transactionId);
            
		}
		return tranContextServicesSet;
	}
	
    /**
     * Walks the WSDL from the port type to the named operation. Returns the name QName gives for
     * that operation's output message attribute, which is the name a reply's first Body element
     * must carry.
     */
    private String getMessage(String partnerLink, String portType, String operation) {
        Metaset wsdl = getWSDL(partnerLink);
        QName qname = new QName(portType);
        String mPortTypeName = qname.getName();
        Metaset mPortType = wsdl.filter(".\\portType", "name", mPortTypeName).car();
        Metaset mOperation = mPortType.filter(".\\operation", "name", operation).car();
        String mMessage = mOperation.selector(".\\output", "message");
        qname = new QName(mMessage);
        String mMessageName = qname.getName();

        return mMessageName;
    }
    
    /**
     * Reads the location of the WSDL's service/port/address; each call fetches the WSDL again.
     */
    private String getURL(String partnerLink) {
        Metaset wsdl = getWSDL(partnerLink);
        String url = wsdl.selector(".\\service\\port\\address", "location");
        return url;
    }

    public InvokeImpl(Metaset activity, WorkflowRuntimeContext rc,
            Stack stack, IObjectPool msgIn, IObjectPool msgOut,
            IRuntime runtime) {
        super(activity, rc, stack);
        this.msgIn = msgIn;
        this.msgOut = msgOut;
        this.runtime = runtime;
    }
}
