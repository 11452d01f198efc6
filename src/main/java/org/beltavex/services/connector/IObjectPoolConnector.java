package org.beltavex.services.connector;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.ConfigException;
import org.beltavex.services.runtime.lifecycle.LiftcycleException;

/**
 * joins the object pools of the runtime to the outside.
 */
public interface IObjectPoolConnector {

	public void start() throws LiftcycleException;

	public void stop() throws LiftcycleException;

	public void config(Metaset conf) throws ConfigException;

	public String getName();

	public Object adapt(Object obj);
}
