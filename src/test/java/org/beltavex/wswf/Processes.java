/*
 * Builds test processes as text, packs them into deploy/NAME.bar archives and drives them over
 * HTTP. deploy calls bpel and wsdl for the process and wsdl for each partner, and entry writes
 * each text under meta-inf/ in the zip. send posts an envelope to URL plus the process name
 * without waiting. call blocks on that response and cuts out the text between <r> and </r>. cs
 * builds a header for send that names the correlation set cs.
 */
package org.beltavex.wswf;

import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * small test processes: each has the variables in (parts a, b), out and c
 * (part r), the correlation set cs on a, the operations run and next, and note
 * that has no output.
 */
class Processes {

	static final String URL = "http://localhost:8642/services/";
	/**
	 * wsdl gives this address only to a partner named exactly "Outside"; every other name is
	 * placed under URL.
	 */
	static final String OUTSIDE = "http://localhost:8643/Outside";
	/**
	 * createInstance='yes' makes each run message start a new instance, which stores the message
	 * in the variable in.
	 */
	static final String RUN = "<receive partnerLink='c' operation='run' variable='in' createInstance='yes'/>";
	static final String REPLY = "<reply partnerLink='c' operation='run' variable='out'/>";

	/**
	 * an assign that appends s to out.r
	 */
	static String add(String s) {
		// Appends to the current out.r, so after "a", add("b") leaves "ab"; s is also used as the
		// assign's name, so it must hold no quote.
		return "<assign name='" + s + "'><copy><from expression=\"concat(bpws:getVariableData('out','r'),'" + s
				+ "')\"/><to variable='out' part='r'/></copy></assign>";
	}

	static String bpel(String name, String body, String... partners) {
		// The process's own link c takes myRole, and each partner p takes partnerRole with type
		// p+"PLT", which matches the partnerLinkType that wsdl(p) declares.
		String links = "<partnerLink name='c' partnerLinkType='" + name + "PLT' myRole='r'/>";
		for (String p : partners)
			links += "<partnerLink name='" + p + "' partnerLinkType='" + p + "PLT' partnerRole='r'/>";
		return "<process name='" + name + "'><partnerLinks>" + links + "</partnerLinks><variables>"
				+ "<variable name='in' messageType='req'/><variable name='out' messageType='tns:res'/>"
				+ "<variable name='c' messageType='res'/></variables><correlationSets>"
				+ "<correlationSet name='cs' properties='tns:a'/></correlationSets>" + body + "</process>";
	}

	static String wsdl(String name) {
		// Begins with ">" because it closes the opening operation tag after the name attribute, so
		// run and next share one input/output tail.
		String op = "><input message='req'/><output message='res'/></operation>";
		return "<definitions><message name='req'><part name='a'/><part name='b'/></message><message name='res'>"
				+ "<part name='r'/></message><portType name='" + name + "PT'><operation name='run'" + op
				+ "<operation name='next'" + op + "<operation name='note'><input message='req'/></operation></portType>"
				+ "<partnerLinkType name='" + name + "PLT'><role name='r'>"
				+ "<portType name='tns:" + name + "PT'/></role></partnerLinkType><service name='" + name
				+ "'><port name='p'><address location='" + (name.equals("Outside") ? OUTSIDE : URL + name)
				+ "'/></port></service></definitions>";
	}

	/**
	 * writes deploy/NAME.bar: the process, its WSDL and its partners' WSDLs.
	 */
	static void deploy(String name, String body, String... partners) throws Exception {
		// The deploy folder must already exist; try-with-resources closes the zip, which finishes
		// the last entry and the archive.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("deploy/" + name + ".bar"))) {
			entry(zip, name + ".bpel", bpel(name, body, partners));
			entry(zip, name + ".wsdl", wsdl(name));
			for (String p : partners)
				entry(zip, p + ".wsdl", wsdl(p));
		}
	}

	static void entry(ZipOutputStream zip, String file, String text) throws Exception {
		// Each putNextEntry closes the previous entry, so no closeEntry call is needed.
		zip.putNextEntry(new ZipEntry("meta-inf/" + file));
		zip.write(text.getBytes("UTF-8"));
	}

	/**
	 * Only the part a carries a value and b is empty; header is inserted unescaped, e.g. cs(a).
	 */
	static CompletableFuture<HttpResponse<String>> send(String name, String op, String a, String header) {
		String envelope = "<Envelope><Header>" + header + "</Header><Body><" + op + "><a>" + a + "</a><b/></" + op
				+ "></Body></Envelope>";
		return HttpClient.newHttpClient().sendAsync(
				HttpRequest.newBuilder(URI.create(URL + name)).POST(HttpRequest.BodyPublishers.ofString(envelope)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * @return the part r of the reply
	 */
	static String call(String name, String op, String a, String header) throws Exception {
		String body = send(name, op, a, header).get().body();
		// Adding 3 skips the "<r>" tag, so "<r>ab</r>" gives "ab"; a reply without </r> makes
		// substring throw.
		return body.substring(body.indexOf("<r>") + 3, body.indexOf("</r>"));
	}

	static String call(String name, String a) throws Exception {
		return call(name, "run", a, "");
	}

	static String cs(String a) {
		return "<CorrelationSets><correlationSet name='cs'><a>" + a + "</a></correlationSet></CorrelationSets>";
	}
}
