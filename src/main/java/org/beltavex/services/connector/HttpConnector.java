/*
 * Joins the engine to HTTP in both directions. Inbound, handle turns each POST into a
 * MessageContext, puts it into the input pool and, for operations with an output, blocks until
 * that same context appears in the output pool, then sends its response envelope. Outbound, adapt
 * posts a built request envelope and feeds any answer back into the input pool. config must run
 * before start, which must run before stop.
 */
package org.beltavex.services.connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.ConfigException;
import org.beltavex.services.IMessageContext;
import org.beltavex.services.MessageContext;
import org.beltavex.services.pool.IObjectPool;
import org.beltavex.services.runtime.IRuntime;
import org.beltavex.services.runtime.lifecycle.LiftcycleException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * the HTTP protocol connector: POST /services/NAME puts the envelope into the
 * input pool and answers with the reply that the output pool gets for it; GET
 * /services/NAME?wsdl answers the process's WSDL.
 */
public class HttpConnector extends AObjectPoolConnector {

	static Logger log = Logger.getLogger(HttpConnector.class.getName());

	private IObjectPool inputPool;
	private IObjectPool outputPool;
	private int port;
	private int acceptCount;
	private HttpServer server;

	public HttpConnector(IRuntime runtime) {
		super(runtime);
	}

	public void config(Metaset conf) throws ConfigException {
		super.config(conf);
		// Mode 0 requests an input pool and mode 1 an output pool; non-numeric or absent socket
		// attributes make parseInt throw.
		inputPool = runtime.getObjectPool(conf.selector(".\\", "inputpool"), 0);
		outputPool = runtime.getObjectPool(conf.selector(".\\", "outputpool"), 1);
		port = Integer.parseInt(conf.selector(".\\protocol\\socket", "port"));
		acceptCount = Integer.parseInt(conf.selector(".\\protocol\\socket", "acceptCount"));
	}

	public void start() throws LiftcycleException {
		try {
			server = HttpServer.create(new InetSocketAddress(port), acceptCount);
		} catch (IOException e) {
			throw new LiftcycleException("port " + port, e);
		}
		server.createContext("/services/", this::handle);
		// Handler threads are daemons named after the connector, so one blocked in waitResponse
		// does not keep the JVM alive.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, getName());
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public void stop() throws LiftcycleException {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// The last path segment is the service name, e.g. /services/Order gives Order; an
			// unknown name answers 404.
			String name = path.substring(path.lastIndexOf('/') + 1);
			String wsdl = runtime.getWSDLLocation(name);
			if (wsdl == null) {
				send(exchange, 404, "");
			} else if (exchange.getRequestMethod().equals("GET")) {
				send(exchange, 200, new String(Files.readAllBytes(Paths.get(wsdl)), StandardCharsets.UTF_8));
			} else {
				MessageContext mc = new MessageContext(name, Metaset.create(exchange.getRequestBody()));
				String operation = mc.getRequestServices().filter(".\\Body\\*").car().getName();
				Metaset op = Metaset.create(wsdl).filter(".\\portType\\operation", "name", operation);
				inputPool.put(mc);
				// An operation missing from the WSDL or without an output is one-way and gets 202
				// at once; otherwise the thread blocks for the reply.
				if (op == null || op.car().filter(".\\output") == null)
					send(exchange, 202, "");
				else
					send(exchange, 200, waitResponse(mc).toXML());
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	/**
	 * Matches by identity, so only the context that handle put ends the wait; between scans it
	 * waits on the pool's monitor and is woken by a notifyAll there, as ObjectPool.put does.
	 */
	private Metaset waitResponse(IMessageContext mc) throws InterruptedException {
		synchronized (outputPool) {
			while (true) {
				for (int i = 0; i < outputPool.size(); i++) {
					if (outputPool.get(i) == mc) {
						outputPool.remove(i);
						return mc.getResponseServices();
					}
				}
				outputPool.wait();
			}
		}
	}

	private void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		// HttpServer reads -1 as no body and 0 as chunked, so an empty body goes out as -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * posts the context's request to its url and puts the answer, when there
	 * is one, into the input pool.
	 */
	public Object adapt(Object obj) {
		MessageContext mc = (MessageContext) obj;
		try {
			HttpResponse response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create(mc.getUrl()))
							.POST(HttpRequest.BodyPublishers.ofString(mc.getRequestServices().toXML())).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			byte[] body = (byte[]) response.body();
			// Only a 200 with a body counts: it is wrapped with an empty service name and put into
			// the input pool; other statuses are logged and give null.
			if (response.statusCode() == 200 && body.length > 0) {
				MessageContext answer = new MessageContext("", Metaset.create(new ByteArrayInputStream(body)));
				inputPool.put(answer);
				return answer;
			}
			log.warning(mc.getUrl() + ": " + response.statusCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
