/*
 * Checks where Logger writes: one directory per instance under the logs directory, a file per
 * level, global files at the root, loggers an Instance was given, the designer log, and the
 * fallback when a log file cannot be opened. The logs directory is a temporary one. It is reset
 * after each test because the last test points it at an impossible path.
 */
package palio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import torn.omea.utils.OmeaLogger;

public class LoggerTest {

	private static File logs;

	@BeforeClass
	public static void setLogs() throws Exception {
		logs = Files.createTempDirectory("logs").toFile();
		Logger.setLogsDirectory(logs);
	}

	@After
	public void noCurrent() {
		Instance.setCurrent(null);
		Logger.setLogsDirectory(logs);
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(logs, path).toPath()), "UTF-8");
	}

	@Test
	public void eachLevelHasItsInstanceFile() throws Exception {
		Instance instance = new Instance("levels", false);
		Logger.info(instance, "i1");
		Logger.warn(instance, "w1");
		Logger.error(instance, "e1");
		Logger.fatal(instance, "f1");
		String all = read("levels/jpalio.log");
		// `jpalio.log` takes all levels, from info up to fatal.
		assertTrue(all, all.contains("INFO  levels.jpalio - i1") && all.contains("f1"));
		// The warn, error and fatal files each end with the line of their own level.
		assertTrue(read("levels/jpalio.warn.log").endsWith("WARN  levels.jpalio.warn - w1\n"));
		assertTrue(read("levels/jpalio.error.log").endsWith("ERROR levels.jpalio.error - e1\n"));
		assertTrue(read("levels/jpalio.fatal.log").endsWith("FATAL levels.jpalio.fatal - f1\n"));
	}

	@Test
	public void withoutInstanceTheCurrentOneOrGlobalFiles() throws Exception {
		Logger.info("g1");
		// With no instance and no thread Current, lines go to the global files at the root of the
		// logs directory.
		assertTrue(read("jpalio.log").contains("INFO  global.jpalio - g1"));
		Instance.setCurrent(new Current(new Instance("threaded", false)));
		Logger.info("t1");
		// With a thread Current, the instance-less call writes to that instance's directory.
		assertTrue(read("threaded/jpalio.log").contains("INFO  threaded.jpalio - t1"));
	}

	@Test
	public void createdLoggerServesAsTheInstancesOwn() throws Exception {
		Instance instance = new Instance("own", false);
		// A logger set on the Instance under "jpalio" is used instead of the default files. Its
		// WARN threshold drops the info line, and no "own" directory appears.
		instance.setLogger("jpalio", Logger.createLogger("cat", "mine", new File(logs, "custom").getPath(), "%p|%m%n", "WARN"));
		Logger.info(instance, "quiet");
		Logger.getLogger(instance, "jpalio").warn("loud");
		assertEquals("WARN|loud\n", read("custom/mine.log"));
		assertFalse(new File(logs, "own").exists());
	}

	@Test
	public void designerLogIsWritten() throws Exception {
		Logger.startExternalLoggers();
		OmeaLogger.getLogger("torn.omea").info("designer line");
		// `startExternalLoggers` attaches a file handler for the `torn.omea` logger that writes
		// `designer0.log`.
		assertTrue(read("designer0.log").contains("designer line"));
	}

	@Test
	public void unopenableFileIsReportedAndRootComesBack() throws Exception {
		final ArrayList reported = new ArrayList();
		Logger.setContext((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {ServletContext.class}, (p, m, a) -> reported.add(a[0])));
		File blocker = new File(logs, "blocker");
		blocker.createNewFile();
		// A plain file named `blocker` cannot hold a `logs` directory, so the log file cannot be
		// created.
		Logger.setLogsDirectory(new File(blocker, "logs"));
		// When the file cannot be created, the logger falls back to log4j's root logger and
		// reports the failure through the servlet context's `log`, whose first argument the proxy
		// records.
		assertSame(org.apache.log4j.Logger.getRootLogger(), Logger.getLogger(new Instance("blocked", false), "jpalio"));
		assertEquals("Cannot create the log file", reported.get(0));
	}
}
