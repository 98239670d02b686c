/*
 * Stand-in for the designer library's OmeaLogger, which cannot be had here: it hands each name on
 * to java.util.logging and holds the logger, so that handlers set on it are not lost to the
 * garbage collector.
 */
package torn.omea.utils;

import java.util.HashMap;
import java.util.logging.Logger;

public final class OmeaLogger {

	private static final HashMap loggers = new HashMap();

	public static synchronized Logger getLogger(String name) {
		Logger logger = (Logger) loggers.get(name);
		if (logger == null) {
			logger = Logger.getLogger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
}
