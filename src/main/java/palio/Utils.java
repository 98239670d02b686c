package palio;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import palio.pelements.PSession;

public final class Utils {

	/**
	 * Adds a cookie named after the instance that holds the session's ID.
	 */
	public static void loginCookies(HttpServletResponse response, String instanceName, PSession session) {
		// The value is the decimal ID, so session 12 gives "12". Cookie throws
		// IllegalArgumentException for an instance name that is not a valid cookie name.
		response.addCookie(new Cookie(instanceName, String.valueOf(session.getID())));
	}
}
