package org.beltavex.services.runtime;

/**
 * holds the running engine between its start and its stop.
 */
public class Application {

	private static IRuntime runtime;
	private static boolean debug;

	public static IRuntime getRuntime() {
		return runtime;
	}

	public static void setRuntime(IRuntime runtime) {
		Application.runtime = runtime;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		Application.debug = debug;
	}
}
