/*
 * keeps the debug-mode settings in static fields shared by every caller in the JVM. These are the
 * on/off flag, the path of the debugged process, the ids that count as breakpoints, the listeners
 * and the one instance being debugged.
 */
package org.beltavex.services.workflow.debug;

import java.util.ArrayList;
import java.util.List;

import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * the debug mode: one process, deployed from debugPath, whose instance stops
 * at breakpoints.
 */
public class Debug {

	private static boolean debug;
	private static String debugPath;
	private static List idList = new ArrayList();
	private static List listeners = new ArrayList();
	/**
	 * only one instance is held; setting another replaces it.
	 */
	private static WorkflowRuntimeContext rc;

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		Debug.debug = debug;
	}

	public static String getDebugPath() {
		return debugPath;
	}

	public static void setDebugPath(String debugPath) {
		Debug.debugPath = debugPath;
	}

	public static boolean inIdList(String debugId) {
		return idList.contains(debugId);
	}

	public static void setIdList(List ids) {
		// the given list is kept as is, so later changes to it change what inIdList reports.
		idList = ids;
	}

	public static List getListeners() {
		return listeners;
	}

	public static WorkflowRuntimeContext getRc() {
		return rc;
	}

	public static void setRc(WorkflowRuntimeContext rc) {
		Debug.rc = rc;
	}
}
