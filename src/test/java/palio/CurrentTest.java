/*
 * Exercises Current outside a server. Request and response are dynamic proxies, and the page is
 * written to a StringWriter. The tests cover parameters, session activation and creation, object
 * contexts, error output to page and log, the call counter, and copying. Each test clears the
 * thread's Current afterwards, so a Current set for one test cannot leak into the next.
 */
package palio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

public class CurrentTest {

	private static File logs;
	private final ArrayList cookies = new ArrayList();
	private final StringWriter page = new StringWriter();

	@BeforeClass
	public static void setLogs() throws Exception {
		logs = Files.createTempDirectory("logs").toFile();
		Logger.setLogsDirectory(logs);
	}

	@After
	public void noCurrent() {
		Instance.setCurrent(null);
	}

	private Current current(Instance instance, HashMap params, PSession session) throws PalioException {
		// Every method of this request returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {HttpServletRequest.class}, (p, m, a) -> null);
		// Records the first argument of each response call, which is how the cookies that Current
		// adds are caught.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {HttpServletResponse.class}, (p, m, a) -> cookies.add(a[0]));
		ErrorFormatter formatter = (w, message, p1, message2, p2, p3) -> w.print("page: " + message + p1);
		// Page 7 "home" is what the tests later expect from `_PageID`, `getPageID` and
		// `getPageCode`.
		Current current = new Current(instance, formatter, "www", new PPage(new Long(7), "home", true), request,
				response, params, session, "127.0.0.1", new HashMap(), "http", "localhost", "/home", "a=1");
		current.setWriter(new PrintWriter(page, true));
		return current;
	}

	@Test
	public void requestParametersAndSession() throws Exception {
		final int[] activated = new int[1];
		// Counts `activate` calls instead of stamping the time. The test expects the constructor
		// to activate the session exactly once.
		PSession session = new PSession(null, null, "127.0.0.1", null) {
			public void activate() {
				activated[0]++;
			}
		};
		HashMap params = new HashMap();
		params.put("a", new String[] {"1"});
		// A request value for `_PageID` is overridden: Current reports the page's own ID, 7.
		params.put("_PageID", new String[] {"spoofed"});
		Current current = current(new Instance("shop", false), params, session);
		assertEquals(new Long(7), current.getParam("_PageID")[0]);
		assertEquals(1, activated[0]);
		current.setParam("a", "2");
		assertEquals("2", current.getParam("a")[0]);
		// `setParam` leaves the caller's map alone; the original array still holds "1".
		assertEquals("1", ((Object[]) params.get("a"))[0]);
		current.setParam("b", new Object[] {"x", "y"});
		assertEquals(2, current.getParam("b").length);
		current.setModuleData("m", "v");
		assertEquals("v", current.getModuleData("m"));
		assertNull(current.getModuleData("n"));
	}

	@Test
	public void localsAndObjectParamsNeedAnObjectContext() throws Exception {
		// The one-argument constructor gives a Current without an object execution context. With
		// it, local parameters throw and object parameters read as null.
		Current current = new Current(new Instance("shop", false));
		try {
			current.setLocalParam("x", "1");
			fail();
		}
		catch (PalioException e) {
			assertEquals("No object execution context", e.getMessage());
		}
		assertNull(current.getObjectParam(new Long(0)));
		current.setObjectExecutionContext(new ObjectExecutionContext(new Long(3), "obj", new Object[] {"p0", "p1"}));
		current.setLocalParam("x", "1");
		assertEquals("1", current.getLocalParam("x"));
		// Object parameters are indexed by the Long position in the context's array, so 1 gives
		// "p1".
		assertEquals("p1", current.getObjectParam(new Long(1)));
	}

	@Test
	public void createSessionKeepsAnonymousAndReplacesOnLogin() throws Exception {
		Instance instance = new Instance("shop", true);
		Current current = current(instance, new HashMap(), null);
		// With no session, `createSession(null)` makes an anonymous one and returns its ID. A
		// second call returns null and keeps that session.
		Long anonymous = current.createSession(null);
		assertNotNull(anonymous);
		assertNull(current.createSession(null));
		assertEquals(anonymous, current.getSession().getID());
		// A user login replaces the anonymous session with a new ID.
		Long login = current.createSession(new PUser(instance, new Long(5), "bob"));
		assertNotEquals(anonymous, login);
		assertEquals("bob", current.getSession().getUserName());
		// The instance has session cookies on, so each created session added one cookie. Each
		// cookie is named after the instance and holds the session ID.
		assertEquals(2, cookies.size());
		assertEquals("shop", ((Cookie) cookies.get(1)).getName());
		assertEquals(login.toString(), ((Cookie) cookies.get(1)).getValue());
		// An instance with session cookies off adds no cookie, so the count stays at 2.
		current(new Instance("shop", false), new HashMap(), null).createSession(null);
		assertEquals(2, cookies.size());
	}

	@Test
	public void writeErrorLogsAndWritesThePage() throws Exception {
		Current current = current(new Instance("errors", false), new HashMap(), null);
		Instance.setCurrent(current);
		current.writeError("Bad value: ", "x", "In: ", "y", new IllegalStateException("boom"));
		current.writeError("Plain: ", "p", null, null, "z");
		String log = new String(Files.readAllBytes(new File(logs, "errors/jpalio.error.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("ERROR: Instance errors |  | Bad value: x | In: y\njava.lang.IllegalStateException: boom"));
		assertTrue(log, log.contains("Plain: p (z)"));
		// The page gets only message plus first param from the formatter, while the log also
		// carries the second message, param and throwable.
		assertEquals("page: Bad value: xpage: Plain: p", page.toString());

		// A formatter that throws must not break `writeError`. The failure is logged as "Can't
		// write Error:" with the exception.
		Current failing = new Current(new Instance("errors", false), (w, m, p1, m2, p2, p3) -> {
			throw new IllegalStateException("formatter");
		});
		Instance.setCurrent(failing);
		failing.setWriter(new PrintWriter(page));
		failing.writeError("Lost: ", "q");
		log = new String(Files.readAllBytes(new File(logs, "errors/jpalio.error.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("Can't write Error:\njava.lang.IllegalStateException: formatter"));
	}

	@Test
	public void counterCheckStopsAtTheLimit() throws Exception {
		Current current = new Current(new Instance("shop", false));
		// Calls 1 to 99,999 pass, and call 100,000 throws.
		for (int i = 1; i < 100000; i++) {
			current.counterCheck();
		}
		try {
			current.counterCheck();
			fail();
		}
		catch (PalioException e) {
			assertTrue(e.getMessage().startsWith("Too many object calls"));
		}
	}

	@Test
	public void copyKeepsItsOwnParametersAndThePage() throws Exception {
		Current current = current(new Instance("shop", false), new HashMap(), null);
		current.setParam("x", "1");
		// The copy has its own parameters but shares the page.
		Current copy = new Current(current);
		copy.setParam("x", "2");
		assertEquals("1", current.getParam("x")[0]);
		assertEquals(new Long(7), copy.getPageID());
		assertEquals("home", copy.getPageCode());
	}
}
