/*
 * Builds one template element for each correlationSet the process declares, fills it from variable
 * parts when a set is initiated, and hands out copies for message headers.
 */
package org.beltavex.services.workflow.context;

import java.util.HashMap;
import java.util.Map;

import org.beltavex.metaset.Metaset;
import org.beltavex.metaset.QName;

/**
 * the correlation sets of an instance, each one &lt;correlationSet name&gt;
 * with a child a property.
 */
public class CorrelationSets {

	private Map sets = new HashMap();
	private Variables variables;

	public CorrelationSets(Metaset process, Variables variables) {
		this.variables = variables;
		Metaset css = process.filter(".\\correlationSets\\correlationSet");
		for (int i = 0; css != null && i < css.getChilds().size(); i++) {
			Metaset cs = (Metaset) css.getChilds().get(i);
			Metaset set = new Metaset("correlationSet");
			set.setAttribute("name", cs.selector(".\\", "name"));
			// The properties attribute is a whitespace-separated list of qualified names; e.g. "
			// tns:orderId tns:customer" gives the children orderId and customer.
			String[] properties = cs.selector(".\\", "properties").trim().split("\\s+");
			for (int j = 0; j < properties.length; j++)
				set.add(new Metaset(new QName(properties[j]).getName()));
			sets.put(set.getAttribute("name"), set);
		}
	}

	public Metaset getCorrelationSetOnName(String name) {
		try {
			// Returns a clone, so callers can add it to an envelope without sharing the template.
			return (Metaset) ((Metaset) sets.get(name)).clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * sets each property from the variable's part of the same name.
	 */
	public void setCorrelationSetFromVar(String name, String var) {
		Metaset set = (Metaset) sets.get(name);
		for (int i = 0; i < set.getChilds().size(); i++) {
			Metaset property = (Metaset) set.getChilds().get(i);
			// The stored template is changed, so copies made afterwards carry these values.
			property.setValue(variables.getVarPartValue(var, property.getName()));
		}
	}
}
