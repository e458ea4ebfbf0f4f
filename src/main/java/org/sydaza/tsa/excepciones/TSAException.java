/*
 * Checked base exception for time-stamping errors, offering the four usual constructors built from
 * a message and a cause.
 */
package org.sydaza.tsa.excepciones;

public class TSAException extends Exception {

	private static final long serialVersionUID = 7653917290494525500L;

	public TSAException() {
		super();
	}

	public TSAException(String message) {
		super(message);
	}

	public TSAException(String message, Throwable cause) {
		super(message, cause);
	}

	public TSAException(Throwable cause) {
		super(cause);
	}
	
}
