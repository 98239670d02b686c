package palio.config;

/**
 * Settings from system properties: palio.baseDir (default: the working directory) and
 * palio.charset, the charset of form fields (default: UTF-8).
 */
public final class PalioConfig {

	public static String getBaseDir() {
		return System.getProperty("palio.baseDir", System.getProperty("user.dir"));
	}

	public static String getCharset() {
		return System.getProperty("palio.charset", "UTF-8");
	}
}
