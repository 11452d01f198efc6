/*
 * Base for protocol connectors: it keeps the runtime that subclasses use to reach pools and other
 * connectors, and the connector name read by config, which subclasses call first.
 */
package org.beltavex.services.connector;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.ConfigException;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.runtime.lifecycle.ALifecycle;

public abstract class AObjectPoolConnector extends ALifecycle implements IObjectPoolConnector {

	protected IRuntime runtime;

	private String name;

	public AObjectPoolConnector(IRuntime runtime) {
		this.runtime = runtime;
	}

	public void config(Metaset conf) throws ConfigException {
		name = conf.selector(".\\", "name");
		if (name == null)
			throw new ConfigException("poolconnector without name");
	}

	public String getName() {
		return name;
	}
}
