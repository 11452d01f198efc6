/*
 * Base class for workflow activities, each described by a Metaset node and run against a shared
 * runtime context. A subclass's process() first calls this process(), which prints a banner and,
 * in debug mode, can block the thread at a breakpoint. It then calls startProcess() to stamp a
 * running record and append it to the context's activity records, does its work, and calls
 * endProcess() to mark that same record completed. getChildActivity picks the activity element out
 * of a container by matching element names against ACTIVITIES.
 */
package org.beltavex.services.workflow.activity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.locale.StringManager;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.debug.Debug;
import org.beltavex.services.workflow.debug.IDebugEngineListener;
import org.beltavex.services.workflow.record.WorkflowActivityRecord;

public class ActivityImpl {

    protected static Logger log = Logger.getLogger(ActivityImpl.class.getName());
    protected static StringManager sm = StringManager.getManager("org.beltavex.services.locale");
	protected Metaset activity;//this activity info
	protected WorkflowRuntimeContext rc;
	protected Stack stack;
	/**
	 * Created once per instance. startProcess appends this object to the context's list, so the
	 * later changes made in endProcess show up there without adding it again.
	 */
	protected WorkflowActivityRecord war;

    public ActivityImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
        this.activity = activity;
        this.rc = rc;
        this.stack = stack;
        war = new WorkflowActivityRecord();
    }

    /**
     * Stops only in debug mode, only when the node carries both debugId and breakPoint attributes,
     * and only when breakPoint is "true" or the id is in the debug id list. A node lacking either
     * attribute runs on even if its id is listed.
     */
    public void process() {
        System.out.println("");
        System.out.println("***" + activity.getName() + ": " + activity.selector(".\\", "name") 
        		+ "***");
        //process debug breakpoints
        if (Debug.isDebug()) {
            String debugId = activity.selector(".\\", "debugId");
            String breakPoint = activity.selector(".\\", "breakPoint");

            if (debugId != null && breakPoint != null) {
                if (breakPoint.equals("true") || Debug.inIdList(debugId)) {
                    // stop
                    synchronized (Debug.getRc()) {
                        try {
                            List listeners = Debug.getListeners();
                            for (int i = 0; i < listeners.size(); i++) {
                                ((IDebugEngineListener) listeners.get(i))
                                        .stopped(debugId);
                            }
                            // wait() requires holding Debug.getRc()'s monitor, which the
                            // synchronized block provides. The thread sleeps, releasing that
                            // monitor, until another thread notifies the same object. An interrupt
                            // is printed and the activity then continues as if resumed.
                            Debug.getRc().wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The type comes from the element name (for example "assign") and the name from its name
     * attribute. The time pattern puts milliseconds after a colon rather than a dot.
     */
    public void startProcess() {
        String name = activity.selector(".\\", "name");
        String type = activity.getName();
        String status = "running";
        String beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                .format((new GregorianCalendar()).getTime());
        war.setName(name);
        war.setType(type);
        war.setStatus(status);
        war.setBeginTime(beginTime);
        rc.getActivityRecords().add(war);
    }
    
    public void endProcess() {
        String status = "completed";
        String finishTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
                .format((new GregorianCalendar()).getTime());
        war.setStatus(status);
        war.setFinishTime(finishTime);
    }

    /**
     * @return the activity that a process, scope, handler or branch holds.
     */
    public static Metaset getChildActivity(Metaset container) {
        for (int i = 0; i < container.getChilds().size(); i++) {
            Metaset child = (Metaset) container.getChilds().get(i);
            if (ACTIVITIES.contains(child.getName()))
                return child;
        }
        return null;
    }

    protected static final List ACTIVITIES = Arrays.asList(new String[] { "receive", "reply", "invoke",
            "assign", "throw", "terminate", "wait", "empty", "sequence", "switch", "while", "pick", "flow",
            "scope", "compensate", "businessTransaction" });

    public Metaset getActivity() {
        return activity;
    }

    public void setActivity(Metaset activity) {
        this.activity = activity;
    }

    public WorkflowRuntimeContext getRc() {
        return rc;
    }

    public void setRc(WorkflowRuntimeContext rc) {
        this.rc = rc;
    }
    
    public Stack getStack() {
        return stack;
    }

    public void setStack(Stack stack) {
        this.stack = stack;
    }

    public WorkflowActivityRecord getWar() {
        return war;
    }

    public void setWar(WorkflowActivityRecord war) {
        this.war = war;
    }
}
