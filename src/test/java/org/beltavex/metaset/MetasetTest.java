/*
 * Unit tests of Metaset: path matching and filters on a prefixed root, writing a nameless wrapper,
 * and deep cloning.
 */
package org.beltavex.metaset;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class MetasetTest {

	static Metaset read(String xml) throws Exception {
		return Metaset.create(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	void pathsAndFilters() throws Exception {
		// The root is read as "pick" with its xmlns declaration dropped, which is why the XML
		// written afterwards has neither the prefix nor the declaration.
		Metaset pick = read("<b:pick xmlns:b='urn:b'><onMessage operation='x'/><onMessage operation='y'/><onAlarm/></b:pick>");
		assertNull(pick.filter(".\\receive"));
		// The first segment is compared with the root's name, so "sequence" matches nothing.
		assertNull(pick.filter("sequence\\onMessage"));
		assertEquals(2, pick.filter("pick\\onMessage").getChilds().size());
		assertEquals(3, pick.filter(".\\*").getChilds().size());
		assertEquals("y", pick.filter(".\\onMessage", "operation", "y").car().selector(".\\", "operation"));
		// ".\" selects the root itself, not a copy of it.
		assertSame(pick, pick.filter(".\\").car());
		pick.remove(".\\onMessage");
		assertEquals("<pick><onAlarm/></pick>", pick.toXML());
	}

	@Test
	void namelessWritesItsChildrenOnly() throws Exception {
		Metaset set = read("<correlationSet name='cs'><id>a&lt;b</id></correlationSet>");
		Metaset nameless = new Metaset();
		nameless.add(set);
		// The entity is decoded when the XML is read and escaped again when it is written.
		assertEquals("<correlationSet name=\"cs\"><id>a&lt;b</id></correlationSet>", nameless.toXML());
	}

	@Test
	void cloneSharesNothing() throws Exception {
		Metaset original = read("<v name='x'><p>1</p></v>");
		Metaset copy = (Metaset) original.clone();
		copy.car().setValue("2");
		copy.setAttribute("name", "y");
		copy.add(new Metaset("q"));
		assertEquals("<v name=\"x\"><p>1</p></v>", original.toXML());
		// The cloned children point at the copy, not at the original.
		assertSame(copy, copy.car().getFather());
	}
}
