/*
 * Start and stop contract that connectors extend.
 */
package org.beltavex.services.runtime.lifecycle;

public abstract class ALifecycle {

	public abstract void start() throws LiftcycleException;

	public abstract void stop() throws LiftcycleException;
}
