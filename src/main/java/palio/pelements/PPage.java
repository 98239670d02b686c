/*
 * Holds a page's ID, code and `notBinary` flag, fixed at construction. The example builds one per
 * request with a null ID and the request path as code.
 */
package palio.pelements;

public class PPage {

	private final Long ID;
	private final String code;
	private final boolean notBinary;

	public PPage(Long ID, String code, boolean notBinary) {
		this.ID = ID;
		this.code = code;
		this.notBinary = notBinary;
	}

	public Long getID() {
		return ID;
	}

	public String getCode() {
		return code;
	}

	public boolean isNotBinary() {
		return notBinary;
	}
}
