package palio;

public class PalioException extends Exception {

	public PalioException(String message) {
		super(message);
	}

	/**
	 * It is private so that wrapping goes through putException, which never nests one
	 * PalioException in another.
	 */
	private PalioException(Throwable cause) {
		super(cause);
	}

	/**
	 * Wraps the cause in a PalioException; a PalioException is handed back as it is.
	 */
	public static PalioException putException(Throwable cause) {
		return cause instanceof PalioException ? (PalioException) cause : new PalioException(cause);
	}
}
