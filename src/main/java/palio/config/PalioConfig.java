package palio.config;

/**
 * Settings from system properties: palio.baseDir (default: the working directory),
 * palio.charset, the charset of form fields (default: UTF-8) and palio.maxUploadSize, the most
 * bytes a multipart body may have (default: 10 MB).
 */
public final class PalioConfig {

	public static String getBaseDir() {
		return System.getProperty("palio.baseDir", System.getProperty("user.dir"));
	}

	public static String getCharset() {
		return System.getProperty("palio.charset", "UTF-8");
	}

	public static long getMaxUploadSize() {
		// 10485760 is 10 × 1024 × 1024. A value that is not a number also gives this default.
		return Long.getLong("palio.maxUploadSize", 10485760).longValue();
	}
}
