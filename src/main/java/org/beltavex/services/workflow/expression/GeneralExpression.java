/*
 * evaluates XPath 1.0 strings with javax.xml.xpath against a null context node, so expressions
 * rest on literals and functions. A thread first stores its instance with setRuntimeContext.
 * getVariableData then reads a part value from that thread's instance. isTrue wraps a condition in
 * boolean() and compares the string result with "true".
 */
package org.beltavex.services.workflow.expression;

import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

import org.beltavex.services.workflow.context.WorkflowRuntimeContext;

/**
 * XPath 1.0 expressions, where bpws:getVariableData('var','part') reads the
 * instance that runs on the current thread.
 */
public class GeneralExpression {

	private static final String BPWS = "http://schemas.xmlsoap.org/ws/2003/03/business-process/";

	/**
	 * one context per thread, so instances on different pool threads read their own variables; on
	 * a thread that never set one, getVariableData throws a NullPointerException.
	 */
	private static ThreadLocal current = new ThreadLocal();

	public static void setRuntimeContext(WorkflowRuntimeContext rc) {
		current.set(rc);
	}

	public static String getExpressionValue(String exp) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				// every prefix maps to the BPWS namespace, so any prefix on a function name
				// resolves.
				return BPWS;
			}

			public String getPrefix(String uri) {
				return "bpws";
			}

			public java.util.Iterator getPrefixes(String uri) {
				return null;
			}
		});
		xpath.setXPathFunctionResolver(new XPathFunctionResolver() {
			public XPathFunction resolveFunction(QName name, int arity) {
				// only the local name is checked, whatever its namespace; any other function is
				// left unresolved and fails the evaluation.
				if (!name.getLocalPart().equals("getVariableData"))
					return null;
				return new XPathFunction() {
					public Object evaluate(List args) {
						WorkflowRuntimeContext rc = (WorkflowRuntimeContext) current.get();
						// the first two arguments are cast to String, so they must be string
						// values, and a call with fewer than two arguments throws.
						return rc.getVariables().getVarPartValue((String) args.get(0), (String) args.get(1));
					}
				};
			}
		});
		return (String) xpath.evaluate(exp, (Object) null, XPathConstants.STRING);
	}

	/**
	 * @return whether the condition holds.
	 */
	public static boolean isTrue(String condition) {
		try {
			// for example, the condition 1 > 0 becomes boolean(1 > 0), whose string value is
			// "true".
			return getExpressionValue("boolean(" + condition + ")").equals("true");
		} catch (XPathExpressionException e) {
			// a malformed expression becomes an unchecked exception that carries the condition
			// text.
			throw new IllegalArgumentException(condition, e);
		}
	}
}
