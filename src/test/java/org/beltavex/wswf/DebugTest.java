/*
 * Deploys a process whose activities carry debug ids and runs it with debugging on and "d2" in the
 * id list. The instance stops at d1, whose breakPoint is true, and at d2, which is listed, but not
 * at d3. resume waits until the listener has recorded the expected stops, then notifies on
 * Debug.getRc() to let the instance go on.
 */
package org.beltavex.wswf;

import static org.beltavex.wswf.Processes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import org.beltavex.services.workflow.debug.Debug;
import org.beltavex.services.workflow.debug.IDebugEngineListener;
import org.junit.jupiter.api.Test;

class DebugTest {

	/**
	 * A Vector, because the listener adds to it from an engine thread while the test thread reads
	 * it.
	 */
	List<String> stopped = new Vector<>();

	@Test
	void breakpointsStopTheInstanceUntilResumed() throws Exception {
		Path dir = Files.createDirectories(Path.of("target/debug/meta-inf"));
		Files.writeString(dir.resolve("Dbg.bpel"), bpel("Dbg", "<sequence>" + RUN + "<assign debugId='d1' breakPoint='true'>"
				+ "<copy><from expression=\"'b'\"/><to variable='out' part='r'/></copy></assign><empty debugId='d2' "
				+ "breakPoint='false'/><empty debugId='d3' breakPoint='false'/>" + REPLY + "</sequence>"));
		Files.writeString(dir.resolve("Dbg.wsdl"), wsdl("Dbg"));
		Debug.setDebug(true);
		Debug.setDebugPath(dir + "/");
		Debug.setIdList(List.of("d2"));
		Debug.getListeners().add((IDebugEngineListener) debugId -> stopped.add(debugId));
		WSWFStart.main(new String[0]);
		CompletableFuture<HttpResponse<String>> reply = send("Dbg", "run", "x", "");
		resume(List.of("d1"));
		// The reply is still pending because the instance has gone on only as far as d2.
		assertFalse(reply.isDone());
		resume(List.of("d1", "d2"));
		assertTrue(reply.get().body().contains("<r>b</r>"));
		assertEquals(List.of("d1", "d2"), stopped);
	}

	void resume(List<String> expected) throws Exception {
		for (int i = 0; i < 100 && stopped.size() < expected.size(); i++)
			Thread.sleep(50);
		assertEquals(expected, stopped);
		// notify wakes only a thread that is already waiting, so this pause gives the stopped
		// instance time to reach its wait.
		Thread.sleep(200);
		synchronized (Debug.getRc()) {
			Debug.getRc().notify();
		}
	}
}
