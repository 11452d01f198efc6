package org.beltavex.services.workflow.debug;

/**
 * a debugger, told when an instance stops at a breakpoint; it resumes the
 * instance with notify on Debug.getRc().
 */
public interface IDebugEngineListener {

	public void stopped(String debugId);
}
