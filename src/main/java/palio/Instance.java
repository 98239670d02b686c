package palio;

import java.util.HashMap;

/**
 * One application served by the framework: its name, whether sessions travel in cookies, the
 * loggers it was given, and the Current of each thread that serves it.
 */
public class Instance {

	/**
	 * This is static, so a thread holds one Current whichever Instance it serves, until it is set
	 * to null.
	 */
	private static final ThreadLocal currents = new ThreadLocal();

	private final String name;
	private final boolean sessionCookies;
	private final HashMap loggers = new HashMap();

	public Instance(String name, boolean sessionCookies) {
		this.name = name;
		this.sessionCookies = sessionCookies;
	}

	public String getName() {
		return name;
	}

	public boolean isSessionCookies() {
		return sessionCookies;
	}

	/**
	 * Returns the logger this instance was given for the name, or null when it has none.
	 */
	public org.apache.log4j.Logger getLogger(String name) {
		return (org.apache.log4j.Logger) loggers.get(name);
	}

	public void setLogger(String name, org.apache.log4j.Logger logger) {
		// Setting a name again replaces the logger. Once "jpalio" is set, the instance's own log
		// directory is never created.
		loggers.put(name, logger);
	}

	public static Current getCurrent() {
		return (Current) currents.get();
	}

	/**
	 * Whoever creates a Current for the calling thread sets it here, and sets null when done.
	 */
	public static void setCurrent(Current current) {
		currents.set(current);
	}
}
