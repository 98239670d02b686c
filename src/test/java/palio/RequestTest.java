/*
 * Starts the example server once for the class and sends it real HTTP requests, some with
 * multipart bodies. The tests check the written page, the session cookie, the upload limit, and
 * the error and designer log files. The logs directory is set before the server starts, so the
 * servlet's `init` and each request log into the temporary directory.
 */
package palio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.example.Example;

/**
 * Requests to the example's servlet in embedded Jetty, each served through a Current.
 */
public class RequestTest {

	private static File logs;
	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		logs = Files.createTempDirectory("logs").toFile();
		Logger.setLogsDirectory(logs);
		// Port 0 lets the system choose a free port, which `send` reads back from the connector.
		server = Example.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection send(String path, String multipart) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (multipart != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
			OutputStream out = connection.getOutputStream();
			// Multipart bodies need CRLF line ends, so the "\n" in the test strings is widened
			// here.
			out.write(multipart.replace("\n", "\r\n").getBytes("UTF-8"));
			out.close();
		}
		return connection;
	}

	private static String page(HttpURLConnection connection) throws Exception {
		// The `\A` delimiter makes the whole response body one token.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void multipartFieldsFollowTheQueryAndTheFileIsStored() throws Exception {
		HttpURLConnection connection = send("/home?name=q", "--b\nContent-Disposition: form-data; name=\"name\"\n\nx\n"
				+ "--b\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\dir\\a.txt\"\n"
				+ "Content-Type: text/plain\n\nhello\n"
				+ "--b\nContent-Disposition: form-data; name=\"name\"\n\ny\n"
				+ "--b\nContent-Disposition: form-data; name=\"user\"\n\nbob\n--b--\n");
		String page = page(connection);
		// The query's `name` comes first, then the multipart values in body order. The file name
		// loses its Windows path, so C:\dir\a.txt becomes a.txt, and "hello" is 5 bytes.
		assertTrue(page, page.startsWith("name: q\nname: x\nname: y\nfile: a.txt, 5 bytes, text/plain: hello\nsession: "));
		// The example's Instance has session cookies on, so the login adds a cookie named
		// "example".
		assertTrue(connection.getHeaderField("Set-Cookie").startsWith("example="));
	}

	@Test
	public void bodyOverTheUploadLimitIsRefused() throws Exception {
		System.setProperty("palio.maxUploadSize", "100");
		try {
			// The body is over 200 bytes against a 100-byte limit, so the request fails and the
			// servlet answers 500. The property is cleared in `finally` so the other tests keep
			// the 10 MB default.
			assertEquals(500, send("/home?name=q", "--b\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\n\n"
					+ new String(new char[200]).replace('\0', 'a') + "\n--b--\n").getResponseCode());
		}
		finally {
			System.clearProperty("palio.maxUploadSize");
		}
	}

	@Test
	public void missingNameIsAnErrorOnThePageAndInTheLog() throws Exception {
		assertEquals("ERROR: Missing parameter: name\n", page(send("/home", null)));
		String log = new String(Files.readAllBytes(new File(logs, "example/jpalio.error.log").toPath()), "UTF-8");
		assertTrue(log.contains("ERROR: Instance example |  | Missing parameter: name"));
		// The designer log exists because the servlet's `init` started the external loggers.
		assertTrue(new File(logs, "designer0.log").exists());
	}
}
