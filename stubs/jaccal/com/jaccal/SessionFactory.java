/*
 * Stand-in for the jaccal smart-card library (com.jaccal): hands out sessions to the card of
 * the card image named by the system property jaccal.card (see Session).
 */
package com.jaccal;

public class SessionFactory {
	private static SessionFactory instance = new SessionFactory();

	public static SessionFactory getInstance() {
		return instance;
	}

	public Session createSession(String name) {
		return new Session(name);
	}
}
