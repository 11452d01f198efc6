/*
 * Entry points of the engine that connectors and activities use to find object pools, thread
 * pools, other connectors by name, and the WSDL file path of a deployed service.
 */
package org.beltavex.services.runtime;

import org.beltavex.services.connector.IObjectPoolConnector;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.lifecycle.LiftcycleException;
import org.beltavex.services.thread.ThreadPool;

public interface IRuntime {

	public void start() throws LiftcycleException;

	public void stop() throws LiftcycleException;

	/**
	 * @param mode 0:input, 1:output.
	 */
	public IObjectPool getObjectPool(String name, int mode);

	public ThreadPool getThreadPool(String name);

	public IObjectPoolConnector getObjectPoolConnector(String name);

	public String getWSDLLocation(String serviceName);
}
