package org.beltavex.wswf;

import static org.beltavex.wswf.Processes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StopTest {

	@Test
	void stopEndsTheEngineWhileAnInstanceWaits() throws Exception {
		deploy("Wait", "<sequence>" + RUN + "<receive partnerLink='n' operation='next' variable='c'/></sequence>");
		File log = new File("target/stop.log");
		Process engine = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "wrapper.ServiceWrapper").redirectErrorStream(true)
				.redirectOutput(log).start();
		while (!Files.readString(log.toPath()).contains("WSWF engine started"))
			Thread.sleep(100);
		send("Wait", "run", "x", "");
		while (!Files.readString(log.toPath()).contains("operation: next"))
			Thread.sleep(100);
		engine.getOutputStream().write("stop\n".getBytes());
		engine.getOutputStream().flush();
		assertTrue(engine.waitFor(30, TimeUnit.SECONDS));
		assertTrue(Files.readString(log.toPath()).contains("WSWF engine stopped"));
		assertThrows(Exception.class, () -> new Socket("localhost", 8642).close());
		new File("deploy/Wait.bar").delete();
	}
}
