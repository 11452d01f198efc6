package org.beltavex.metaset;

/**
 * a qualified name as written in an attribute, such as "tns:Name".
 */
public class QName {

	private String name;

	public QName(String qname) {
		if (qname != null)
			name = qname.substring(qname.indexOf(':') + 1);
	}

	public String getName() {
		return name;
	}
}
