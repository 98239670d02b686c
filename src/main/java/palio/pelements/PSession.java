package palio.pelements;

import java.util.HashMap;

import palio.Instance;

/**
 * One visitor's session; its user is null when the visitor is anonymous.
 */
public class PSession {

	private static long lastID;

	private final Long ID;
	private final PUser user;
	private long lastActivated;

	public PSession(Instance instance, PUser user, String clientIP, HashMap headers) {
		this.user = user;
		synchronized (PSession.class) {
			// The lock gives distinct IDs to sessions built at the same time. The counter is
			// shared by all instances, starts at 1 and is never reset while the JVM runs.
			ID = new Long(++lastID);
		}
	}

	public Long getID() {
		return ID;
	}

	public Long getUserID() {
		return user == null ? null : user.getID();
	}

	public String getUserName() {
		return user == null ? null : user.getName();
	}

	/**
	 * Marks the session as used now, by the request that carries it.
	 */
	public void activate() {
		lastActivated = System.currentTimeMillis();
	}
}
