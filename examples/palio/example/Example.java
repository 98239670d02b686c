/*
 * Serves each HTTP request by building a palio Current from the request, making it the thread's
 * current one while the page is written, and clearing it afterwards. Startup builds the server,
 * and the servlet's init creates the one Instance that all requests share and starts the loggers.
 * The page writes back each `name` value, an uploaded `file` and a session ID for `user`. A
 * missing `name` goes through the framework's error path.
 */
package palio.example;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.pelements.PPage;
import palio.pelements.PUser;

/**
 * Serves the library in embedded Jetty on 127.0.0.1, at the port of the setting example.port
 * (default 8080), with one servlet that plays the framework: a Current for each request.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// `Integer.getInteger` reads the system property `example.port`. `join` keeps `main`
		// blocked until the server stops.
		start(Integer.getInteger("example.port", 8080).intValue()).join();
	}

	public static Server start(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler handler = new ServletContextHandler();
		// A positive init order loads the servlet at startup, so `init` has created the Instance
		// and loggers before the first request arrives.
		handler.addServlet(PageServlet.class, "/*").setInitOrder(1);
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static class PageServlet extends HttpServlet {

		private Instance instance;

		public void init() {
			instance = new Instance("example", true);
			Logger.setContext(getServletContext());
			Logger.info(instance, "Instance " + instance.getName() + " started");
			Logger.startExternalLoggers();
		}

		protected void service(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			// `getHeader` returns only the first value of a repeated header, so each name keeps
			// just that one value in the map.
			HashMap headers = new HashMap();
			for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				headers.put(name, request.getHeader(name));
			}
			// The content type, with its charset, is set before `getWriter`, so the writer encodes
			// in UTF-8.
			response.setContentType("text/plain; charset=UTF-8");
			PrintWriter out = response.getWriter();
			try {
				Current current = new Current(instance, new ErrorFormatter() {
					public void writeError(PrintWriter writer, String message, Object param1, String message2,
							Object param2, Object param3) {
						writer.println("ERROR: " + message + param1);
					}
				}, "www", new PPage(null, request.getPathInfo(), true), request, response,
						request.getParameterMap(), null, request.getRemoteAddr(), headers, request.getScheme(),
						request.getServerName(), request.getRequestURI(), request.getQueryString());
				// The Current is registered for this thread so that framework code reaching it
				// through `Instance.getCurrent` finds it. The `finally` below clears it because
				// Jetty reuses the thread for later requests.
				Instance.setCurrent(current);
				current.setWriter(out);
				Logger.info(instance, request.getMethod() + " " + current.getQueryURI() + " from " + current.getClientIP());
				page(current, out);
			}
			catch (PalioException e) {
				// Jetty answers a ServletException with status 500, which is what RequestTest
				// expects for a body over the upload limit.
				throw new ServletException(e);
			}
			finally {
				Instance.setCurrent(null);
			}
		}

		private void page(Current current, PrintWriter out) throws PalioException {
			Object[] names = current.getParam("name");
			if (names == null) {
				// The formatter above prints "ERROR: " plus message and param, so the page reads
				// "ERROR: Missing parameter: name".
				current.writeError("Missing parameter: ", "name");
			}
			else {
				for (int i = 0; i < names.length; i++) {
					out.println("name: " + names[i]);
				}
			}
			Object[] file = current.getParam("file");
			if (file != null) {
				// The parameter is read as [0] content bytes, [1] file name, [2] size and [3]
				// content type. For example, an upload gives "a.txt, 5 bytes, text/plain: hello".
				out.println("file: " + file[1] + ", " + file[2] + " bytes, " + file[3] + ": " + new String((byte[]) file[0], StandardCharsets.UTF_8));
			}
			Object[] user = current.getParam("user");
			if (user != null) {
				// The user has no ID. `createSession` returns the new session's ID, which is
				// printed here.
				out.println("session: " + current.createSession(new PUser(instance, null, (String) user[0])));
			}
		}
	}
}
