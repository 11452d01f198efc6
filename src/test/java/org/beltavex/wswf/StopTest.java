/*
 * Runs the engine in its own JVM through the wrapper, inside a temporary folder with a rewritten
 * server.conf. The test then starts a Wait instance, which blocks on next, types stop, and checks
 * that the JVM exits, that the log reports the stop and that port 8642 is closed.
 */
package org.beltavex.wswf;

import static org.beltavex.wswf.Processes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StopTest {

	@Test
	void stopEndsTheEngineWhileAnInstanceWaits() throws Exception {
		deploy("Wait", "<sequence>" + RUN + "<receive partnerLink='n' operation='next' variable='c'/></sequence>");
		File log = new File("target/stop.log");
		// started from another folder, whose server.conf names deploy/ and a work folder not made yet by absolute paths
		Path dir = Files.createTempDirectory(Path.of("target"), "stop").toAbsolutePath();
		Files.createDirectory(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/server.conf"), Files.readString(Path.of("conf/server.conf"))
				.replace(">deploy<", ">" + new File("deploy").getAbsolutePath() + "<").replace(">work<", ">" + dir + "/work<"));
		Process engine = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "wrapper.ServiceWrapper").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(log).start();
		// Polls up to 300 times every 100 ms, about 30 seconds, without failing; the next
		// assertion catches a timeout and shows the log.
		for (int i = 0; i < 300 && !Files.readString(log.toPath()).contains("WSWF engine started"); i++)
			Thread.sleep(100);
		assertTrue(new File(dir.toFile(), "work/Wait.bar/meta-inf/Wait.bpel").exists(), Files.readString(log.toPath()));
		// The Wait body has no reply, so the future is not awaited.
		send("Wait", "run", "x", "");
		// No limit here: this waits until the log shows the instance blocked on next.
		while (!Files.readString(log.toPath()).contains("operation: next"))
			Thread.sleep(100);
		// The wrapper reads stdin line by line and runs WSWFStop on "stop"; the flush is what
		// delivers the line.
		engine.getOutputStream().write("stop\n".getBytes());
		engine.getOutputStream().flush();
		assertTrue(engine.waitFor(30, TimeUnit.SECONDS));
		assertTrue(Files.readString(log.toPath()).contains("WSWF engine stopped"));
		assertThrows(Exception.class, () -> new Socket("localhost", 8642).close());
		new File("deploy/Wait.bar").delete();
	}
}
