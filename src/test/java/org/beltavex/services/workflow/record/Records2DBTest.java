/*
 * Checks that Records2DB.useDB is false until the UseDB property is set, and that engine2DB
 * returns without an exception when H2's IFEXISTS=TRUE finds no such database.
 */
package org.beltavex.services.workflow.record;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Records2DBTest {

	@Test
	void noFlagOrNoDatabaseWritesNothing() {
		assertFalse(Records2DB.useDB());
		System.setProperty("UseDB", "true");
		System.setProperty("Driver", "org.h2.Driver");
		System.setProperty("DBaddress", "jdbc:h2:./target/none;IFEXISTS=TRUE");
		assertTrue(Records2DB.useDB());
		Records2DB.engine2DB();
	}
}
