package palio.pelements;

import java.util.HashMap;

import palio.Instance;

public class PUser {

	private final Instance instance;
	private final Long ID;
	private final String name;

	public PUser(Instance instance, Long ID, String name) {
		this.instance = instance;
		this.ID = ID;
		this.name = name;
	}

	public Long getID() {
		return ID;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a new session of this user, which takes the place of the current one.
	 */
	public PSession login(String clientIP, HashMap headers, PSession current) {
		// This always gives a fresh session ID. The caller keeps the returned session in place of
		// the current one. With a null user ID, getUserID of the session is null.
		return new PSession(instance, this, clientIP, headers);
	}
}
