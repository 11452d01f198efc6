/*
 * builds the variable tree an instance reads and writes from the process it is given. For each
 * variable it looks up the variable's messageType in the WSDLs and adds one child per message
 * part. Part values are then read and written by variable name with either a part name or a
 * position.
 */
package org.beltavex.services.workflow.context;

import org.beltavex.metaset.Metaset;

/**
 * the variables of an instance: one child a part of the variable's WSDL
 * message, "" until set.
 */
public class Variables {

	private Metaset variables;

	public Variables(Metaset process, WorkflowContext wc) {
		Metaset vars = process.filter(".\\variables");
		// with no variables element, an empty one is used, so the loop below runs zero times.
		variables = vars == null ? new Metaset("variables") : vars.car();
		for (int i = 0; i < variables.getChilds().size(); i++) {
			Metaset var = (Metaset) variables.getChilds().get(i);
			Metaset message = wc.getMessage(var.selector(".\\", "messageType"));
			// a messageType with no matching WSDL message leaves that variable with no parts.
			Metaset parts = message == null ? null : message.filter(".\\part");
			for (int j = 0; parts != null && j < parts.getChilds().size(); j++)
				var.add(new Metaset(((Metaset) parts.getChilds().get(j)).selector(".\\", "name")));
		}
	}

	public Metaset getVariables() {
		return variables;
	}

	public Metaset getVar(String name) {
		return variables.filter(".\\variable", "name", name).car();
	}

	public String getVarPartValue(String var, String part) {
		String value = getVar(var).filter(".\\" + part).car().getValue();
		// an unset part reads as an empty string, never null.
		return value == null ? "" : value;
	}

	public void setVarPartValue(String var, String part, String value) {
		getVar(var).filter(".\\" + part).car().setValue(value);
	}

	/**
	 * sets the part at that position.
	 */
	public void setVarPartValue(String var, int index, String value) {
		Metaset variable = getVar(var);
		// an index past the last part is ignored without an exception.
		if (index < variable.getChilds().size())
			((Metaset) variable.getChilds().get(index)).setValue(value);
	}
}
