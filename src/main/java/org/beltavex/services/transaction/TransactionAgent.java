/*
 * Tracks the transaction contexts of one instance by name: begin makes a context with a random
 * UUID and the DeciderAddress system property, and end forgets it.
 */
package org.beltavex.services.transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.beltavex.services.transaction.messages.Context;

/**
 * the business transactions of one instance, by name.
 */
public class TransactionAgent {

	private Map contexts = new HashMap();

	public Context begin(String name) {
		Context context = new Context(UUID.randomUUID().toString(), System.getProperty("DeciderAddress"));
		// Beginning a name again replaces its earlier context.
		contexts.put(name, context);
		return context;
	}

	public void end(String name) {
		contexts.remove(name);
	}

	public Context getContext(String name) {
		return (Context) contexts.get(name);
	}

	public Object getTxNameId(String name) {
		Context context = getContext(name);
		return context == null ? null : context.getId();
	}
}
