/*
 * Runs a small SOAP 1.1 stock-quote service on an embedded HTTP server for the web service plug-in
 * tests. It publishes a generated WSDL whose address points back at this server. The constructor
 * starts the server, and both contexts feed one handler. A GET returns the WSDL for that context;
 * a POST is parsed, checked for username tokens on /secure, and answered with one Quote per
 * requested day, or with a SOAP fault. Prices come from a fixed function of the symbol, so tests
 * can compute the expected values. The raw envelope of each POST is kept in a volatile field that
 * test threads read after a call.
 */
package com.ibm.mashuphub.plugin.wsdl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small SOAP 1.1 stock service on localhost for the web service plug-in: its WSDL at
 * <code>/stock?wsdl</code>, operations GetQuote(symbol) and GetQuotes(symbol, days). At
 * <code>/secure</code> the same service asks for a WS-Security username token (user
 * {@link #USER}, password {@link #PASSWORD}, as text or digest). A missing symbol or token is answered
 * with a fault. The last request received is kept ({@link #lastRequest}).
 * Run alone: <code>java ... StockService 25100</code>.
 */
public class StockService {

	/**
	 * Namespace of the schema, the soapAction values and the request elements that handle looks
	 * up.
	 */
	public static final String NS = "http://localhost/stock";
	public static final String USER = "trader";
	public static final String PASSWORD = "s3cret";
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/**
	 * Created and started in the constructor and stopped only by stop().
	 */
	private final HttpServer server;

	/** the SOAP envelope of the last call */
	public volatile String lastRequest;

	/**
	 * A port of 0 lets the system pick a free port, which port() then reports; backlog 0 takes the
	 * system default.
	 */
	public StockService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// Both contexts share one handler, which tells them apart by the context path.
		server.createContext("/stock", this::handle);
		server.createContext("/secure", this::handle);
		server.start();
	}

	/**
	 * Reads the bound address, so it gives the real port even when the constructor was given 0.
	 */
	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** @return the WSDL of the service at path (/stock or /secure) */
	public String wsdl(String path) {
		// Each row holds an operation name, the children of its request element and the children
		// of its response element; GetQuotes returns an unbounded list of Quote.
		String ops[][] = { { "GetQuote", "<element name=\"symbol\" type=\"string\"/>",
				"<element name=\"Quote\" type=\"tns:Quote\"/>" },
				{ "GetQuotes", "<element name=\"symbol\" type=\"string\"/><element name=\"days\" type=\"int\"/>",
						"<element name=\"Quote\" type=\"tns:Quote\" maxOccurs=\"unbounded\"/>" } };
		StringBuilder types = new StringBuilder(), messages = new StringBuilder(), portType = new StringBuilder(), binding = new StringBuilder();
		// Each operation adds to all four builders. For example, GetQuote yields the elements
		// GetQuote and GetQuoteResponse, the messages GetQuoteIn and GetQuoteOut, a port type
		// operation, and a document/literal binding with soapAction NS/GetQuote.
		for (String[] op : ops) {
			types.append("<element name=\"").append(op[0]).append("\"><complexType><sequence>").append(op[1]).append("</sequence></complexType></element>")
					.append("<element name=\"").append(op[0]).append("Response\"><complexType><sequence>").append(op[2]).append("</sequence></complexType></element>");
			messages.append("<wsdl:message name=\"").append(op[0]).append("In\"><wsdl:part name=\"parameters\" element=\"tns:").append(op[0]).append("\"/></wsdl:message>")
					.append("<wsdl:message name=\"").append(op[0]).append("Out\"><wsdl:part name=\"parameters\" element=\"tns:").append(op[0]).append("Response\"/></wsdl:message>");
			portType.append("<wsdl:operation name=\"").append(op[0]).append("\"><wsdl:input message=\"tns:").append(op[0]).append("In\"/><wsdl:output message=\"tns:")
					.append(op[0]).append("Out\"/></wsdl:operation>");
			binding.append("<wsdl:operation name=\"").append(op[0]).append("\"><soap:operation soapAction=\"").append(NS).append('/').append(op[0])
					.append("\" style=\"document\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>");
		}
		// The Quote type's Symbol, Date and Price match the elements that handle writes. The
		// address uses port() and the given path, so a WSDL for /secure sends clients to the
		// token-checking context.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS + "\"><wsdl:types><schema xmlns=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\" targetNamespace=\""
				+ NS + "\"><complexType name=\"Quote\"><sequence><element name=\"Symbol\" type=\"string\"/><element name=\"Date\" type=\"string\"/>"
				+ "<element name=\"Price\" type=\"string\"/></sequence></complexType>" + types + "</schema></wsdl:types>" + messages
				+ "<wsdl:portType name=\"StockPort\">" + portType + "</wsdl:portType><wsdl:binding name=\"StockBinding\" type=\"tns:StockPort\">"
				+ "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + binding + "</wsdl:binding><wsdl:service name=\"StockService\">"
				+ "<wsdl:port name=\"StockPort\" binding=\"tns:StockBinding\"><soap:address location=\"http://localhost:" + port() + path
				+ "\"/></wsdl:port></wsdl:service></wsdl:definitions>";
	}

	private void handle(HttpExchange ex) throws IOException {
		// The context path, not the request URI, so the query of a "?wsdl" request plays no part,
		// and every GET is answered with the WSDL.
		String path = ex.getHttpContext().getPath();
		if ("GET".equals(ex.getRequestMethod())) {
			reply(ex, 200, wsdl(path));
			return;
		}
		try (InputStream in = ex.getRequestBody()) {
			// Kept before parsing, so even an envelope that fails to parse can still be inspected
			// by a test.
			lastRequest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, the getElementsByTagNameNS lookups below would find
			// nothing.
			f.setNamespaceAware(true);
			Document request = f.newDocumentBuilder().parse(new InputSource(new StringReader(lastRequest)));
			// Only /secure checks tokens, and it does so before the body is looked at.
			if ("/secure".equals(path) && !tokensValid(request)) {
				reply(ex, 500, fault("wsse:FailedAuthentication", "The username token is missing or wrong"));
				return;
			}
			// If there is no SOAP Body, body is null, and the next line throws into the catch,
			// which answers with a client fault.
			Element body = (Element) request.getElementsByTagNameNS(SOAP, "Body").item(0);
			NodeList ops = body.getElementsByTagNameNS(NS, "*");
			// The operation is the local name of the first NS element under Body, for example
			// GetQuotes. It is an empty string when there is none.
			String op = ops.getLength() > 0 ? ops.item(0).getLocalName() : "";
			// The first NS symbol element anywhere in the document, headers included.
			String symbol = text(request, NS, "symbol");
			if (symbol == null || symbol.isEmpty()) {
				reply(ex, 500, fault("soap:Client", "The parameter symbol is missing"));
				return;
			}
			// Only GetQuotes reads days; a missing or non-numeric days throws into the catch. Zero
			// or a negative value gives a response with no Quote.
			int days = "GetQuotes".equals(op) ? Integer.parseInt(text(request, NS, "days").trim()) : 1;
			StringBuilder quotes = new StringBuilder();
			for (int d = 0; d < days; d++) {
				// Each day advances the Date by one from a fixed start, and price() adds one cent
				// per day.
				quotes.append("<Quote><Symbol>").append(symbol).append("</Symbol><Date>").append(LocalDate.of(2026, 1, 1).plusDays(d))
						.append("</Date><Price>").append(price(symbol, d)).append("</Price></Quote>");
			}
			// The response element is named after the requested operation and takes NS as its
			// default namespace, so the Quote children are in NS as well.
			reply(ex, 200, "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><" + op + "Response xmlns=\"" + NS + "\">" + quotes + "</"
					+ op + "Response></soap:Body></soap:Envelope>");
		} catch (Exception e) {
			// Any parse or lookup failure is reported as a soap:Client fault carrying the
			// exception message.
			reply(ex, 500, fault("soap:Client", String.valueOf(e.getMessage())));
		}
	}

	/** The price of a symbol on day d: its letters' sum, one cent more each day. */
	static String price(String symbol, int d) {
		// Sums the char codes of the symbol. For "IBM" that is 73 + 66 + 77 = 216 cents, so day 0
		// gives "2.16" and day 2 gives "2.18".
		int cents = 0;
		for (char c : symbol.toCharArray()) {
			cents += c;
		}
		return (cents + d) / 100 + "." + String.format("%02d", (cents + d) % 100);
	}

	/** @return whether the request has username tokens and each has the user and password (text or digest) */
	private static boolean tokensValid(Document request) throws Exception {
		// Every token must carry the expected Username and Password; a token without those child
		// elements throws, and handle turns that into a fault.
		NodeList tokens = request.getElementsByTagNameNS(WSSE, "UsernameToken");
		for (int i = 0; i < tokens.getLength(); i++) {
			Element token = (Element) tokens.item(i);
			Element password = (Element) token.getElementsByTagNameNS(WSSE, "Password").item(0);
			String expected = PASSWORD;
			// With a digest-type Password, the expected value is Base64(SHA-1(nonce bytes +
			// Created text + password)). Otherwise the plain text is compared.
			if (password.getAttribute("Type").endsWith("#PasswordDigest")) {
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(Base64.getDecoder().decode(token.getElementsByTagNameNS(WSSE, "Nonce").item(0).getTextContent()));
				sha1.update(token.getElementsByTagNameNS(WSU, "Created").item(0).getTextContent().getBytes(StandardCharsets.UTF_8));
				expected = Base64.getEncoder().encodeToString(sha1.digest(PASSWORD.getBytes(StandardCharsets.UTF_8)));
			}
			if (!USER.equals(token.getElementsByTagNameNS(WSSE, "Username").item(0).getTextContent()) || !expected.equals(password.getTextContent())) {
				return false;
			}
		}
		// A request with no token at all is refused.
		return tokens.getLength() > 0;
	}

	/**
	 * Returns null only when no such element exists; an empty element gives an empty string.
	 */
	private static String text(Document doc, String ns, String name) {
		NodeList nodes = doc.getElementsByTagNameNS(ns, name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String fault(String code, String message) {
		return "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + message
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	/**
	 * The header must be set before sendResponseHeaders. The length is the UTF-8 byte count, not
	 * the character count.
	 */
	private static void reply(HttpExchange ex, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Takes the port from the first argument; nothing here calls stop, so the server keeps serving
	 * after main returns.
	 */
	public static void main(String[] args) throws IOException {
		StockService service = new StockService(Integer.parseInt(args[0]));
		System.out.println("SOAP stock service: http://localhost:" + service.port() + "/stock?wsdl and /secure?wsdl");
	}
}
