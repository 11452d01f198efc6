package org.beltavex.services.transaction.messages;

import org.beltavex.metaset.Metaset;

/**
 * the context of one business transaction, which its participants carry to
 * enrol with the decider.
 */
public class Context {

	private String id;
	private String deciderAddress;

	public Context(String id, String deciderAddress) {
		this.id = id;
		this.deciderAddress = deciderAddress;
	}

	public String getId() {
		return id;
	}

	public Metaset toServiceSet() {
		Metaset set = new Metaset("TransactionContext");
		Metaset m = new Metaset("TransactionID");
		m.setValue(id);
		set.add(m);
		m = new Metaset("DeciderAddress");
		m.setValue(deciderAddress);
		set.add(m);
		return set;
	}
}
