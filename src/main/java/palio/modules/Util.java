package palio.modules;

public final class Util {

	/**
	 * Returns the file name without its directory part, after the last '/' or '\', so that
	 * C:\dir\a.txt and /dir/a.txt both give a.txt.
	 */
	public static String removePath(String path) {
		// With no separator this gives -1 + 1 = 0 and the whole string. A trailing separator gives
		// "".
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
