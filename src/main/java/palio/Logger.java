/*
 * Static facade over log4j that writes each level to a file under the logs directory, per instance
 * where one is known. A call without an instance takes it from Instance.getCurrent() and, finding
 * none, falls back to a global logger; getLogger builds loggers lazily and attaches a daily
 * rolling file appender once. Debug and info use the jpalio logger, while warn, error and fatal
 * use jpalio.warn, jpalio.error and jpalio.fatal after setting up jpalio itself. setContext
 * supplies the servlet context used to report log files that cannot be created.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContext;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

import palio.config.PalioConfig;
import palio.resources.PResources;

import torn.omea.utils.OmeaLogger;

public final class Logger {

	private static ServletContext context;
	/**
	 * Used by every appender created without its own pattern; changing it affects only appenders
	 * created afterwards.
	 */
	private static PatternLayout defaultPattern = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n");
	
	private static File logsDirectory;
	/**
	 * Reapplied by getLogger whenever it resolves a logger through log4j, so a changed default
	 * reaches those loggers on their next lookup.
	 */
	private static Level defaultLevel = Level.DEBUG;

    private static final String JPALIO_LOGGER_NAME = "jpalio";
    private static final String JPALIO_WARN_LOGGER_NAME = JPALIO_LOGGER_NAME + ".warn";
    private static final String JPALIO_ERROR_LOGGER_NAME = JPALIO_LOGGER_NAME + ".error";
    private static final String JPALIO_FATAL_LOGGER_NAME = JPALIO_LOGGER_NAME + ".fatal";
    private static final String JDESIGNER_LOGGER_NAME = "jdesigner";

    public static void debug(Instance instance, String message, Throwable t) {
        getPalioLogger(instance).debug(message, t);
    }
    
    public static void debug(Instance instance, String message) {
        debug(instance, message, null);
    }

    public static void debug(String message) {
        debug(null, message, null);
    }

    public static void debug(String message, Throwable t) {
        debug(null, message, t);
    }
	
    public static void info(Instance instance, String message) {
		getPalioLogger(instance).info(message);
    }
	
    public static void info(String message) {
        info(null, message);
    }
    
    public static void warn(Instance instance, String message, Throwable t) {
        // Sets up the instance's base jpalio logger first; since jpalio.warn is its child in
        // log4j's dot-named hierarchy, default additivity also sends warnings to the base jpalio
        // file.
        Logger.getPalioLogger(instance);
        getPalioWarnLogger(instance).warn(message, t);
    }

	public static void warn(Instance instance, String message) {
        warn(instance, message, null);
    }

	public static void warn(String message) {
        warn(null, message, null);
	}
	
    public static void warn(String message, Throwable t) {
        warn(null, message, t);
    }
    
	public static void error(Instance instance, String message, Throwable t) {
        // Same set-up as in warn, so errors also reach the base jpalio file.
        Logger.getPalioLogger(instance);
        getPalioErrorLogger(instance).error(message, t);
    }

	public static void error(Instance instance, String message) {
        error(instance, message, null);
    }

	public static void error(String message) {
        error(null, message, null);
	}
	
    public static void error(String message, Throwable t) {
        error(null, message, t);
    }
    
	public static void fatal(Instance instance, String message, Throwable t) {
        // Same set-up as in warn, so fatal messages also reach the base jpalio file.
        Logger.getPalioLogger(instance);
        getPalioFatalLogger(instance).fatal(message, t);
    }

	public static void fatal(Instance instance, String message) {
        fatal(instance, message, null);
    }

	public static void fatal(String message) {
        fatal(null, message, null);
	}
	
    public static void fatal(String message, Throwable t) {
        fatal(null, message, t);
    }

	public static void log(String message) {
        info(message);
	}	

    public static void logError(String message) {
        error(message);
    }
    
    public static void log(String message, Throwable t) {
        error(message, t);
    }
	
    public static org.apache.log4j.Logger getLogger(String name) {
        return getLogger(null, name);
    }
    
    /**
     * Synchronized so two threads cannot both find no appender and each attach one. Instance
     * "shop" and name "jpalio" give the log4j logger shop.jpalio writing logs/shop/jpalio.log,
     * while with no instance it is global.jpalio writing logs/jpalio.log; files roll daily with a
     * dot and date suffix.
     */
    public static synchronized org.apache.log4j.Logger getLogger(Instance instance, String name) {
        try {
            if (instance == null) {
                Current current = Instance.getCurrent();
                instance = (current == null) ? null : current.getInstance();
            }
            if (instance == null) {
                org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("global." + name);
                logger.setLevel(defaultLevel);
                // log4j returns the same logger for a given name, so this check keeps repeated
                // calls from attaching duplicate appenders.
                if (!logger.getAllAppenders().hasMoreElements()) {
                    getLogsDirectory().mkdirs();
                    logger.addAppender(new DailyRollingFileAppender(defaultPattern,
                            getLogsDirectory().getPath() + File.separator + name + ".log",
                            "'.'yyyy-MM-dd"));
                }
                return logger;
            }
            // A logger the instance supplies for this name is returned as is, with no level or
            // appender changes.
            org.apache.log4j.Logger logger = instance.getLogger(name);
            if (logger != null) return logger;
            logger = org.apache.log4j.Logger.getLogger(instance.getName() + "." + name);
            logger.setLevel(defaultLevel);
            if (!logger.getAllAppenders().hasMoreElements()) {
                String instanceLogsPath = getLogsDirectory().getPath() + File.separator + instance.getName();
                new File(instanceLogsPath).mkdirs();
                logger.addAppender(new DailyRollingFileAppender(defaultPattern,
                        instanceLogsPath + File.separator + name + ".log",
                        "'.'yyyy-MM-dd"));
            }
            return logger;
        }
        catch (IOException e) {
            context.log(PResources.get("Palio.Error.CannotCreateLogFile"), e);
            return org.apache.log4j.Logger.getRootLogger();
        }
    }
    
    /**
     * Builds a logger named category.name writing name.log, with level, pattern and directory each
     * falling back to the defaults when null; Level.toLevel maps an unrecognised level string to
     * DEBUG. A debug line confirms the set-up.
     */
    public static synchronized org.apache.log4j.Logger createLogger(String category, String name, String directory,
            String pattern, String level) {
        try {
            org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(category + "." + name);
            logger.setLevel(level != null ? Level.toLevel(level) : defaultLevel);
            if (!logger.getAllAppenders().hasMoreElements()) {
                String logDirectory = (directory != null) ? directory : getLogsDirectory().getPath(); 
                new File(logDirectory).mkdirs();
                logger.addAppender(new DailyRollingFileAppender(
                        pattern != null ? new PatternLayout(pattern) : defaultPattern,
                        logDirectory + File.separator + name + ".log", "'.'yyyy-MM-dd"));
            }
            logger.debug("Logger " + category + "." + name + " " + "[OK]");
            return logger;
        }
        catch (IOException e) {
            context.log(PResources.get("Palio.Error.CannotCreateLogFile"), e);
            return org.apache.log4j.Logger.getRootLogger();
        }
    }
    
    public static org.apache.log4j.Logger getPalioLogger() {
        return getLogger(null, JPALIO_LOGGER_NAME);
    }
    
    public static org.apache.log4j.Logger getPalioLogger(Instance instance) {
        return getLogger(instance, JPALIO_LOGGER_NAME);
    }

    private static org.apache.log4j.Logger getPalioWarnLogger(Instance instance) {
        return getLogger(instance, JPALIO_WARN_LOGGER_NAME);
    }

    private static org.apache.log4j.Logger getPalioErrorLogger(Instance instance) {
        return getLogger(instance, JPALIO_ERROR_LOGGER_NAME);
    }

    private static org.apache.log4j.Logger getPalioFatalLogger(Instance instance) {
        return getLogger(instance, JPALIO_FATAL_LOGGER_NAME);
    }
    
    public static org.apache.log4j.Logger getDesignerLogger() {
        return getLogger(null, JDESIGNER_LOGGER_NAME);
    }
    
    public static PatternLayout getDefaultPattern() {
        return defaultPattern;
    }
    
    public static void setDefaultPattern(String defaultPattern) {
        Logger.defaultPattern = new PatternLayout(defaultPattern);
    }    
	
	/**
	 * Defaults lazily to logs under the configured base directory; setting null restores that
	 * default on the next call.
	 */
	public static File getLogsDirectory() {
	    if (logsDirectory == null) 
	        logsDirectory = new File(PalioConfig.getBaseDir(), "logs");
	    return logsDirectory;
	}	
	
	public static void setLogsDirectory(File logDirectory) {
	    logsDirectory = logDirectory;
	}
	
    public static void setDefaultLevel(String defaultLevel) {
        Logger.defaultLevel = Level.toLevel(defaultLevel);
    }

	public static void setContext(ServletContext servletContext) {
		context = servletContext;
	}

	/**
	 * Appends free, total and max heap in whole megabytes (bytes divided by 1048576, so 734003200
	 * shows as 700) and the active thread count; each value has its own try so a failure shows '?'
	 * without dropping the rest.
	 */
	public static void getRuntimeInfo(StringBuffer buffer) {
		buffer.append("memory info MB (free/total/max): ");
	    try {
	        buffer.append(Runtime.getRuntime().freeMemory() /1048576);
	    }
	    catch (Throwable th) {
	        buffer.append('?');
	    }
	    buffer.append("/");
	    try {
	        buffer.append(Runtime.getRuntime().totalMemory() /1048576);
	    }
	    catch (Throwable th) {
	        buffer.append('?');
	    }
        buffer.append("/");
	    try {
	        buffer.append(Runtime.getRuntime().maxMemory() /1048576);
	    }
	    catch (Throwable th) {
	        buffer.append('?');
	    }
		buffer.append(", ");
	    buffer.append("threads count: ").append(Thread.activeCount());
	}
	
	/**
	 * Sends java.util.logging records of the torn.omea logger to designer%g.log in the logs
	 * directory, where %g is the rotation generation, so the first file is designer0.log. Parent
	 * handlers are turned off so records go only to this file, and level ALL keeps every record.
	 */
	public static void startExternalLoggers() {
        try {
            FileHandler handler = new FileHandler(getLogsDirectory() + "/designer%g.log");
            handler.setFormatter(new SimpleFormatter());
            java.util.logging.Logger logger = OmeaLogger.getLogger("torn.omea");
            logger.setUseParentHandlers(false);
            logger.setLevel(java.util.logging.Level.ALL);
            logger.addHandler(handler);
        }
	    catch (IOException e) {
	        context.log(PResources.get("Palio.Error.CannotCreateLogFile"), e);
	    }
	}
}
