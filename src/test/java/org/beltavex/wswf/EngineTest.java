/*
 * End-to-end tests of the engine. The setup packs the Greeting example into deploy/Greeting.bar,
 * hands further small processes to deploy, starts a stub partner on port 8643 that records each
 * request and answers with a fixed envelope, and starts the engine. It then points the records at
 * an in-memory H2 database built from conf/wswf.sql. Each test calls processes over HTTP and
 * checks replies, database rows, or the shared pool of running instances, and all tests share the
 * engine, the database and outsideRequest.
 */
package org.beltavex.wswf;

import static org.beltavex.wswf.Processes.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.beltavex.services.workflow.context.IWorkflowRuntimeContextPool;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.wswf.management.deploy.DeployManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * the engine as a user runs it: started by WSWFStart.main, called over HTTP,
 * its records in a database.
 */
class EngineTest {

	/**
	 * The body of the latest request the stub partner received, checked by
	 * invokeCarriesTheTransaction.
	 */
	static String outsideRequest;

	@BeforeAll
	static void start() throws Exception {
		// Builds the archive without a manifest from examples/Greeting/meta-inf, and waitFor makes
		// sure the file exists before the engine starts.
		new ProcessBuilder("jar", "cfM", "deploy/Greeting.bar", "-C", "examples/Greeting", "meta-inf").start().waitFor();
		// Replies "callee:" followed by part a of the input, so Caller with "x" gets "callee:x".
		deploy("Callee", "<sequence>" + RUN + "<assign><copy><from expression=\"concat('callee:', bpws:getVariableData('in','a'))\"/>"
				+ "<to variable='out' part='r'/></copy></assign>" + REPLY + "</sequence>");
		deploy("Caller", "<sequence>" + RUN + "<invoke partnerLink='Callee' portType='tns:CalleePT' operation='run' "
				+ "inputVariable='in' outputVariable='out'/>" + REPLY + "</sequence>", "Callee");
		// The first receive initiates the correlation set cs and replies "s", and the second
		// receive on next must carry a matching cs, so its reply joins both messages, for example
		// "1:one".
		deploy("Corr", "<sequence><receive partnerLink='c' operation='run' variable='in' createInstance='yes'>"
				+ "<correlations><correlation set='cs' initiate='yes'/></correlations></receive>" + add("s") + REPLY
				+ "<receive partnerLink='n' operation='next' variable='c'><correlations><correlation set='cs'/>"
				+ "</correlations></receive><assign><copy><from expression=\"concat(bpws:getVariableData('in','a'),':',"
				+ "bpws:getVariableData('c','r'))\"/><to variable='out' part='r'/></copy></assign>"
				+ "<reply partnerLink='n' operation='next' variable='out'/></sequence>");
		deploy("OneWay", "<sequence>" + RUN + "<invoke partnerLink='Callee' portType='tns:CalleePT' operation='note' "
				+ "inputVariable='in'/>" + add("sent") + REPLY + "</sequence>", "Callee");
		// For "x" the switch adds "X", and the while adds "w" three times while c counts from 0 to
		// 3. In the flow, the sequence targeting link l waits for the source sequence, which waits
		// one second before adding "1", so "1" comes before "2" and the result is "Xwww12".
		deploy("Struct", "<sequence>" + RUN + "<switch><case condition=\"bpws:getVariableData('in','a')='x'\">" + add("X")
				+ "</case><otherwise>" + add("O") + "</otherwise></switch><assign><copy><from expression='0'/>"
				+ "<to variable='c' part='r'/></copy></assign><while condition=\"bpws:getVariableData('c','r') &lt; 3\">"
				+ "<sequence><assign><copy><from expression=\"bpws:getVariableData('c','r') + 1\"/><to variable='c' part='r'/>"
				+ "</copy></assign>" + add("w") + "</sequence></while><flow><links><link name='l'/></links><sequence>"
				+ "<target linkName='l'/>" + add("2") + "</sequence><sequence><source linkName='l'/><wait for=\"'PT1S'\"/>"
				+ add("1") + "</sequence></flow><empty/>" + REPLY + "</sequence>");
		// Without a next message the alarm fires after one second and adds "a".
		deploy("Pick", "<sequence>" + RUN + "<pick><onMessage partnerLink='n' operation='next' variable='c'><sequence>"
				+ add("m") + "<reply partnerLink='n' operation='next' variable='out'/></sequence></onMessage>"
				+ "<onAlarm for=\"'PT1S'\">" + add("a") + "</onAlarm></pick>" + REPLY + "</sequence>");
		// Trace for "one": S1, S2 and S3 add "123". S3's throw of tns:f is caught and adds "F", so
		// "never" is skipped. The switch compensates S1, adding "c1", while "all" compensates S2
		// then S1, adding "c2c1". In S4 the businessTransaction catches f ("B"), and x matches no
		// catch, so catchAll adds "A".
		deploy("Fault", "<sequence>" + RUN + scope("S1", "", add("1")) + scope("S2", "", add("2"))
				+ scope("S3", "<catch faultName='tns:f'>" + add("F") + "</catch><catchAll>" + add("A") + "</catchAll>",
						"<sequence>" + add("3") + "<throw faultName='tns:f'/>" + add("never") + "</sequence>")
				+ "<switch><case condition=\"bpws:getVariableData('in','a')='one'\"><compensate scope='S1'/></case>"
				+ "<otherwise><compensate/></otherwise></switch>"
				+ scope("S4", "<catch faultName='g'>" + add("G") + "</catch><catchAll>" + add("A") + "</catchAll>",
						"<sequence><businessTransaction name='t'><faultHandlers><catch faultName='f'>" + add("B")
								+ "</catch></faultHandlers><throw faultName='f'/></businessTransaction><throw faultName='x'/></sequence>")
				+ REPLY + "</sequence>");
		// The reply is sent before the switch. For "t" the terminate ends the instance after a1,
		// so a2, b2 and b3 are never recorded. For "f" fault f matches only catch g, so "after"
		// and "end" never run.
		deploy("End", "<sequence>" + RUN + add("s") + REPLY + "<switch><case condition=\"bpws:getVariableData('in','a')='t'\">"
				+ "<flow><sequence>" + add("a1") + "<terminate/>" + add("a2") + "</sequence><sequence>" + add("b1") + add("b2")
				+ add("b3") + "</sequence></flow></case><otherwise>" + scope("S", "<catch faultName='g'><empty/></catch>",
						"<throw faultName='f'/>") + add("after") + "</otherwise></switch>" + add("end") + "</sequence>");
		// The invoke names the transaction t1 of its enclosing businessTransaction, so its request
		// to the stub carries that transaction's context.
		deploy("Tx", "<sequence>" + RUN + "<businessTransaction name='t1'><invoke name='tx' partnerLink='Outside' "
				+ "portType='OutsidePT' operation='run' inputVariable='in' outputVariable='out' transactionName='t1'/>"
				+ "</businessTransaction>" + REPLY + "</sequence>", "Outside");
		// After replying "h" the instance stays in the pool until a next message arrives.
		deploy("Hold", "<sequence>" + RUN + add("h") + REPLY + "<receive partnerLink='n' operation='next' variable='c'/>"
				+ "<reply partnerLink='n' operation='next' variable='out'/></sequence>");
		HttpServer outside = HttpServer.create(new InetSocketAddress(8643), 0);
		outside.createContext("/Outside", exchange -> {
			outsideRequest = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] answer = "<Envelope><Body><res><r>ok</r></res></Body></Envelope>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		outside.start();
		WSWFStart.main(new String[0]);
		// The database properties are set after the engine has started, which works only because
		// useDB reads them at each call, as Records2DBTest shows.
		System.setProperty("UseDB", "true");
		System.setProperty("Driver", "org.h2.Driver");
		System.setProperty("DBaddress", "jdbc:h2:mem:wswf;DB_CLOSE_DELAY=-1");
		System.setProperty("DBUser", "sa");
		System.setProperty("DBPWD", "");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the tables
		// created here remain for every later db() call.
		db().createStatement().execute("runscript from 'conf/wswf.sql'");
	}

	static String scope(String name, String faultHandlers, String body) {
		// The compensation handler adds "c" followed by the name without its first character, so
		// scope "S1" adds "c1".
		return "<scope name='" + name + "'><faultHandlers>" + faultHandlers + "</faultHandlers><compensationHandler>"
				+ add("c" + name.substring(1)) + "</compensationHandler>" + body + "</scope>";
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection(System.getProperty("DBaddress"), "sa", "");
	}

	/**
	 * waits for at least count rows of the query, and gives their first column.
	 */
	static List<String> rows(String sql, int count) throws Exception {
		List<String> rows = new ArrayList<>();
		// Polls at most 100 times at 100 ms intervals, about ten seconds, rereading every row on
		// each try, and returns the last read even if it has fewer than count rows, so the
		// caller's assertion reports the shortfall.
		for (int i = 0; i < 100 && rows.size() < count; i++, Thread.sleep(100)) {
			rows.clear();
			try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(sql)) {
				while (rs.next())
					rows.add(rs.getString(1));
			}
		}
		return rows;
	}

	static HttpResponse<String> get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(URL + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void exampleRepliesFromItsRequest() throws Exception {
		assertTrue(send("Greeting", "greet", "Ada", "").get().body().contains("<greeting>Hello, Ada!</greeting>"));
		assertTrue(send("Greeting", "greet", "Bob", "").get().body().contains("<greeting>Hello, Bob!</greeting>"));
		String instance = "(select InstanceID from bpelinstance where Type='Greeting' and Status='completed')";
		// Both Greeting calls must have left a completed instance with a FinishTime.
		assertEquals(2, rows("select BeginTime from bpelinstance where FinishTime is not null and InstanceID in " + instance, 2).size());
		assertEquals(List.of("main", "makeGreeting", "receiveName", "replyGreeting"), rows("select distinct Name from "
				+ "bpelactivity where Status='completed' and InstanceID in " + instance + " order by Name", 4));
	}

	@Test
	void wsdlAndUnknownServices() throws Exception {
		assertTrue(get("Greeting?wsdl").body().contains("<portType name=\"GreetingPT\">"));
		// An unknown service gives 404 both for ?wsdl and for a message.
		assertEquals(404, get("Nothing?wsdl").statusCode());
		assertEquals(404, send("Nothing", "run", "x", "").get().statusCode());
	}

	@Test
	void invokeReturnsThePartnersAnswer() throws Exception {
		assertEquals("callee:x", call("Caller", "x"));
		// A one-way invoke gets no answer from Callee, and the ten-second limit makes a hang fail
		// the test instead of blocking it.
		String body = send("OneWay", "run", "x", "").get(10, TimeUnit.SECONDS).body();
		assertTrue(body.contains("<r>sent</r>"), body);
	}

	@Test
	void correlationReachesItsOwnInstance() throws Exception {
		assertEquals("s", call("Corr", "1"));
		assertEquals("s", call("Corr", "2"));
		assertEquals("2:two", call("Corr", "next", "two", cs("2")));
		assertEquals("1:one", call("Corr", "next", "one", cs("1")));
	}

	@Test
	void structuredActivities() throws Exception {
		long begin = System.currentTimeMillis();
		assertEquals("Xwww12", call("Struct", "x"));
		assertTrue(System.currentTimeMillis() - begin >= 1000);
		assertEquals("Owww12", call("Struct", "y"));
	}

	@Test
	void pickTakesTheMessageOrTheAlarm() throws Exception {
		assertEquals("a", call("Pick", "p"));
		CompletableFuture<HttpResponse<String>> run = send("Pick", "run", "q", "");
		// The pause lets the instance reach its pick before next is sent, so the message, not the
		// alarm, is taken.
		Thread.sleep(300);
		assertEquals("m", call("Pick", "next", "q", ""));
		assertTrue(run.get().body().contains("<r>m</r>"));
	}

	@Test
	void faultsAndCompensation() throws Exception {
		assertEquals("123Fc1BA", call("Fault", "one"));
		assertEquals("123Fc2c1BA", call("Fault", "all"));
	}

	@Test
	void terminateAndUnhandledFaultEndTheInstance() throws Exception {
		assertEquals("s", call("End", "t"));
		assertEquals("s", call("End", "f"));
		rows("select InstanceID from bpelinstance where Type='End'", 2);
		assertEquals(List.of("a1", "b1", "s"), rows("select distinct a.Name from bpelactivity a, bpelinstance i where "
				+ "a.InstanceID=i.InstanceID and i.Type='End' and a.Type='assign' order by a.Name", 3));
	}

	@Test
	void invokeCarriesTheTransaction() throws Exception {
		assertEquals("ok", call("Tx", "x"));
		String id = rows("select TransactionID from bpelactivity where Name='tx'", 1).get(0);
		// The TransactionID recorded for the invoke named tx must match the one in the request the
		// stub received.
		assertTrue(outsideRequest.contains("<TransactionContext><TransactionID>" + id + "</TransactionID><DeciderAddress>"
				+ "http://localhost:8642/services/Decider</DeciderAddress></TransactionContext>"), outsideRequest);
	}

	@Test
	void antiDeployWaitsForRunningInstances() throws Exception {
		assertEquals("h", call("Hold", "x"));
		// Refused while the first instance is still waiting for its next message.
		assertFalse(DeployManager.anti_deploy("Hold"));
		send("Hold", "run", "y", "");
		Thread.sleep(500);
		// After the refused anti_deploy, the new run request must not have added a second Hold
		// instance.
		assertEquals(1, holds());
		assertEquals("h", call("Hold", "next", "z", ""));
		// Waits with no time limit until no Hold instance is left in the pool.
		while (holds() > 0)
			Thread.sleep(50);
		assertTrue(DeployManager.anti_deploy("Hold"));
		assertFalse(new File("deploy/Hold.bar").exists() || new File("work/Hold.bar").exists());
		assertEquals(404, send("Hold", "run", "x", "").get().statusCode());
	}

	static int holds() {
		int n = 0;
		// Counts the running contexts in the shared pool whose process is named Hold.
		for (int i = 0; i < IWorkflowRuntimeContextPool.INSTANCE.size(); i++)
			if (((WorkflowRuntimeContext) IWorkflowRuntimeContextPool.INSTANCE.get(i)).getWc().getName().equals("Hold"))
				n++;
		return n;
	}
}
