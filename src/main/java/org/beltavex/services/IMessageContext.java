package org.beltavex.services;

import org.beltavex.metaset.Metaset;

/**
 * a request envelope on its way through the object pools, and the response
 * envelope that answers it.
 */
public interface IMessageContext {

	public Metaset getRequestServices();

	public String getServicesName();

	public Metaset getResponseServices();

	public void setResponseServices(Metaset response);
}
