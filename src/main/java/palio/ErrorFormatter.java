package palio;

import java.io.PrintWriter;

/**
 * Handed into a Current by its caller, it writes an error to the page in the caller's format.
 */
public interface ErrorFormatter {

	/**
	 * If this throws, Current logs "Can't write Error" and does not pass the exception on.
	 */
	void writeError(PrintWriter writer, String message, Object param1, String message2, Object param2, Object param3);
}
