/*
 * Drives the hub plug-ins that turn an uploaded or linked file into a feed, the way the client
 * page does: look up the editor by name, create an entry, post the file to the editor's
 * handleUpload method, save the entry and fetch its generate URL. Uploads are hand-built multipart
 * bodies, so binary workbooks reach the hub unchanged. Each test first sends a file the editor
 * must refuse and checks the message id, then a good one. One test runs its own local HTTP server
 * to check that a document given by URL is only read again once its Last-Modified time moves.
 */
package com.ibm.mashuphub.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.ibm.mashuphub.HubServer;
import com.sun.net.httpserver.HttpServer;

/**
 * The plug-ins that make a feed from an uploaded file, driven as the client page does: create,
 * upload (a wrong file first), save, open the feed.
 */
class FilePluginsTest {

	/**
	 * One hub shared by every test of the class; all editor calls log in as the user account.
	 */
	@RegisterExtension
	static HubServer hub = new HubServer("admin:secret:AdminUsers", "ann:pw");

	@BeforeAll
	static void setUp() throws Exception {
		hub.install();
	}

	/** @return the entry's path (/entryid/../pluginid/..) of a new entry of the editor of this name that plugin/editor lists for feeds */
	private static String create(String name) throws Exception {
		// Lists the editors available for feeds; the matching one is found by its display name.
		HttpResponse<String> r = hub.get("/client/plugin/editor?source=Feeds", "ann");
		String pid = null;
		for (Object category : (List<?>) ((Map<?, ?>) ((Map<?, ?>) HubServer.json(r)).get("payload")).get("categories")) {
			for (Object plugin : (List<?>) ((Map<?, ?>) category).get("plugins")) {
				// There is no break, so the last plug-in with this name wins; with none, pid stays
				// null, the create URL ends in null and the status assertion fails.
				if (name.equals(((Map<?, ?>) plugin).get("name"))) {
					pid = (String) ((Map<?, ?>) plugin).get("pluginid");
				}
			}
		}
		r = hub.get("/client/plugin/create/pluginid/" + pid, "ann");
		assertEquals(200, r.statusCode(), r.body());
		// The JSON reply carries the new entry's id; the returned path is appended to the ajax,
		// update and generate URLs.
		return "/entryid/" + ((Map<?, ?>) HubServer.json(r)).get("entryid") + "/pluginid/" + pid;
	}

	/** Posts the fields (name, value, ...) and the file to the editor's method, as multipart. */
	private static String upload(String entry, String method, String filename, byte[] file, String... fields) throws Exception {
		// A fixed boundary works only while neither the fields nor the file bytes contain it.
		String boundary = "b0undary";
		StringBuilder head = new StringBuilder();
		// Fields come in name and value pairs; an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
					.append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The file part always comes last, under the form name filedata, after every plain field.
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\"")
				.append(filename).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		// The text parts are encoded to bytes and the file is spliced in raw, so a binary workbook
		// is not run through a character encoding.
		byte[] start = head.toString().getBytes("UTF-8");
		byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		// Worked size: a head of 200 bytes, a 9-byte file and a 14-byte end give a 223-byte body,
		// with the file copied in at offset 200.
		byte[] body = new byte[start.length + file.length + end.length];
		System.arraycopy(start, 0, body, 0, start.length);
		System.arraycopy(file, 0, body, start.length, file.length);
		System.arraycopy(end, 0, body, start.length + file.length, end.length);
		return HubServer.send(hub.newClient(), hub.request("/client/plugin/ajax" + entry + "/method/" + method, "ann")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body)))
				.body();
	}

	private static void save(String entry, String title) throws Exception {
		HttpResponse<String> r = hub.post("/client/plugin/update" + entry, "ann", "title", title, "permissions", "public", "httpget", "on");
		// The code is compared as -3L because the JSON parser yields whole numbers as Long.
		assertEquals(-3L, ((Map<?, ?>) HubServer.json(r)).get("code"), r.body());
	}

	/** An MS Access XML export: a file that is not XML is refused; the feed, also limited by max after it was cached. */
	@Test
	void msAccessExportMakesAFeed() throws Exception {
		String entry = create("MS Access");
		// A text file under a .txt name is refused with code "15" and this message id.
		String wrong = upload(entry, "handleUpload", "staff.txt", "Name,Room".getBytes("UTF-8"), "uploadOption", "upload");
		assertTrue(wrong.contains("\"code\":\"15\"") && wrong.contains("CDHFD0503E"), wrong);

		// The export holds two Staff rows, so the full feed must contain both.
		String export = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataroot generated=\"2026-12-01T08:00:00\">\n"
				+ "<Staff>\n<Name>Dana</Name>\n<Room>101</Room>\n</Staff>\n<Staff>\n<Name>Eli</Name>\n<Room>202</Room>\n</Staff>\n</dataroot>";
		String ok = upload(entry, "handleUpload", "staff.xml", export.getBytes("UTF-8"), "uploadOption", "upload");
		assertTrue(ok.contains("\"code\":\"-3\""), ok);
		save(entry, "Staff");

		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains("<Name>Dana</Name>") && feed.contains("<Room>202</Room>"), feed);
		// max=1 keeps only the first row, so the first name appears and the second is gone.
		String one = hub.get("/client/plugin/generate" + entry + "?max=1", null).body();
		assertTrue(one.contains("<Name>Dana</Name>") && !one.contains("Eli"), one);
	}

	/** An MS Access export of a single row, written without indentation. */
	@Test
	void msAccessExportOfOneRowMakesAFeed() throws Exception {
		String entry = create("MS Access");
		// Same data with no whitespace between tags and only one row, so the export is read
		// without relying on indentation or repeated rows.
		String export = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dataroot generated=\"2026-12-01T08:00:00\"><Staff><Name>Dana</Name><Room>101</Room></Staff></dataroot>";
		String ok = upload(entry, "handleUpload", "staff.xml", export.getBytes("UTF-8"), "uploadOption", "upload");
		assertTrue(ok.contains("\"code\":\"-3\""), ok);
		save(entry, "Dana");
		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains("<Name>Dana</Name>") && feed.contains("<Room>101</Room>"), feed);
	}

	/** An Excel workbook: a file that is not .xls and a range that is not one are refused; the header row names the fields. */
	@Test
	void excelSheetMakesAFeed() throws Exception {
		// Builds the workbook in memory with Apache POI: a header row and three data rows, each
		// with two text cells.
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("Sales");
		String[][] rows = { { "Region", "Amount" }, { "North", "1200" }, { "South", "950" }, { "East", "1430" } };
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = sheet.createRow(r);
			for (int c = 0; c < 2; c++) {
				// Cells are created from a short column index and filled with rich text strings,
				// so every value, numbers included, is stored as text.
				row.createCell((short) c).setCellValue(new HSSFRichTextString(rows[r][c]));
			}
		}
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		wb.write(xls);

		String entry = create("Excel");
		// The same workbook bytes under a .txt name are refused, so the check here is on the file
		// name and not on the content.
		String wrong = upload(entry, "handleUpload", "sales.txt", xls.toByteArray(), "uploadOption", "upload");
		assertTrue(wrong.contains("\"code\":\"15\"") && wrong.contains("CDHFD0104E"), wrong);
		// A range whose end lacks a row number is refused with its own message id.
		String badRange = upload(entry, "handleUpload", "sales.xls", xls.toByteArray(), "uploadOption", "upload", "range", "A1:B");
		assertTrue(badRange.contains("\"code\":\"15\"") && badRange.contains("CDHFD0109E"), badRange);

		// Range A1:B3 covers the header plus rows 2 and 3 (North and South); the fourth row, East,
		// falls outside, and headerRow 1 makes Region and Amount the element names.
		String ok = upload(entry, "handleUpload", "sales.xls", xls.toByteArray(), "uploadOption", "upload", "headerRow", "1",
				"range", "A1:B3");
		assertTrue(ok.contains("\"code\":\"-3\""), ok);
		save(entry, "Sales");

		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains("<Region>North</Region>") && feed.contains("<Amount>950</Amount>") && !feed.contains("East"), feed);
		String one = hub.get("/client/plugin/generate" + entry + "?max=1", null).body();
		assertTrue(one.contains("<Region>North</Region>") && !one.contains("South"), one);
	}

	/** A document given by URL is read again once it changed on its server; while it does not, the cached feed is served. */
	@Test
	void documentFromUrlIsReadAgainWhenItChanges() throws Exception {
		// One-element arrays let the handler lambda and the test change values that the lambda
		// must capture as effectively final.
		String[] doc = { "<list><item><name>alpha</name></item></list>" };
		// Starts one minute in the past, so the first fetch after the upload is already later than
		// this time.
		long[] modified = { System.currentTimeMillis() - 60000 };
		int[] sent = { 0 };
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/list.xml", x -> {
			String since = x.getRequestHeaders().getFirst("If-Modified-Since");
			// HTTP dates carry whole seconds, so the modified time is cut down to its second
			// before comparing: 1700000000789 becomes 1700000000000, and a header for that same
			// second counts as unchanged.
			boolean unchanged = since != null
					&& ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified[0] / 1000 * 1000;
			x.getResponseHeaders().add("Content-Type", "text/xml");
			x.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified[0]).atZone(ZoneOffset.UTC)));
			byte[] b = doc[0].getBytes("UTF-8");
			// On 304 the length -1 tells the server that no body follows; on 200 the exact byte
			// length is sent.
			x.sendResponseHeaders(unchanged ? 304 : 200, unchanged ? -1 : b.length);
			x.getResponseBody().write(unchanged ? new byte[0] : b);
			x.close();
			// Only full 200 replies are counted, so the counter shows how often the hub really
			// read the document.
			sent[0] += unchanged ? 0 : 1;
		});
		server.start();
		try {
			String entry = create("XML Document");
			HttpResponse<String> r = hub.post("/client/plugin/ajax" + entry + "/method/handleUpload", "ann", "uploadOption", "url", "url",
					"http://localhost:" + server.getAddress().getPort() + "/list.xml");
			assertTrue(r.body().contains("\"code\":\"-3\""), r.body());
			save(entry, "List");
			assertTrue(hub.get("/client/plugin/generate" + entry, null).body().contains("alpha"));
			// Remembers the count after the first fetch; the second fetch must not raise it, as
			// the hub either serves its cache or gets a 304.
			int read = sent[0];
			assertTrue(hub.get("/client/plugin/generate" + entry, null).body().contains("alpha"));
			assertEquals(read, sent[0]);

			// Waits past a second boundary so the new modified time lands in a later second than
			// any If-Modified-Since the hub can send; without it the server could answer 304 and
			// keep the old document.
			Thread.sleep(1100);
			doc[0] = "<list><item><name>beta</name></item><item><name>gamma</name></item></list>";
			modified[0] = System.currentTimeMillis();
			String feed = hub.get("/client/plugin/generate" + entry, null).body();
			assertTrue(feed.contains("beta") && feed.contains("gamma") && !feed.contains("alpha"), feed);
			String one = hub.get("/client/plugin/generate" + entry + "?max=1", null).body();
			// With max=1 only the first item of the new document is left, so beta appears and
			// gamma does not.
			assertTrue(one.contains("beta") && !one.contains("gamma"), one);
		} finally {
			server.stop(0);
		}
	}

	/** A CSV file (plug-in of the new API): a file that is not .csv is refused; the header row names the fields; max limits the rows. */
	@Test
	void csvFileMakesAFeed() throws Exception {
		String entry = create("CSV");
		byte[] csv = "City,Population\nAustin,961855\nBoston,650706\n".getBytes("UTF-8");
		// A .doc name is refused with this message id even though the bytes are valid CSV.
		String wrong = upload(entry, "handleUpload", "cities.doc", csv, "headerRow", "1");
		assertTrue(wrong.contains("\"code\":\"15\"") && wrong.contains("CDHFD1304E"), wrong);

		// The separator field is sent as a comma, along with headerRow 1, so City and Population
		// become the element names.
		String ok = upload(entry, "handleUpload", "cities.csv", csv, "headerRow", "1", "delimter", ",");
		assertTrue(ok.contains("\"code\":\"-3\""), ok);
		save(entry, "Cities");

		String feed = hub.get("/client/plugin/generate" + entry, null).body();
		assertTrue(feed.contains("<City>Austin</City>") && feed.contains("<Population>650706</Population>"), feed);
		String one = hub.get("/client/plugin/generate" + entry + "?max=1", null).body();
		assertTrue(one.contains("<City>Austin</City>") && !one.contains("Boston"), one);
	}
}
