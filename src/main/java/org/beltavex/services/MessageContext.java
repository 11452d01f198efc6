package org.beltavex.services;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.runtime.IRuntime;

public class MessageContext implements IMessageContext {

	private String servicesName;
	private Metaset request;
	private Metaset response;
	private String url;

	/**
	 * a message that came in for the service servicesName.
	 */
	public MessageContext(String servicesName, Metaset envelope) {
		this.servicesName = servicesName;
		this.request = envelope;
	}

	/**
	 * sends the parts of variable to the operation at url, through the
	 * connector of the url's protocol.
	 */
	public MessageContext(String operation, Metaset variable, Metaset correlationSets, String url,
			IRuntime runtime, Metaset tranContext) {
		this.url = url;
		this.servicesName = url.substring(url.lastIndexOf('/') + 1);
		request = new Metaset("Envelope");
		Metaset header = new Metaset("Header");
		if (!correlationSets.isEmpty())
			header.add(correlationSets);
		if (tranContext.getName() != null)
			header.add(tranContext);
		request.add(header);
		Metaset body = new Metaset("Body");
		body.add(message(operation, variable));
		request.add(body);
		runtime.getObjectPoolConnector(url.substring(0, url.indexOf(':'))).adapt(this);
	}

	/**
	 * @return an element of that name holding a copy of the variable's parts.
	 */
	public static Metaset message(String name, Metaset variable) {
		Metaset message = new Metaset(name);
		try {
			for (int i = 0; i < variable.getChilds().size(); i++)
				message.add((Metaset) ((Metaset) variable.getChilds().get(i)).clone());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return message;
	}

	public Metaset getRequestServices() {
		return request;
	}

	public String getServicesName() {
		return servicesName;
	}

	public Metaset getResponseServices() {
		return response;
	}

	public void setResponseServices(Metaset response) {
		this.response = response;
	}

	public String getUrl() {
		return url;
	}
}
