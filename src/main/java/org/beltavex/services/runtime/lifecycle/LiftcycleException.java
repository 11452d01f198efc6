/*
 * Checked failure of start or stop, wrapping its cause.
 */
package org.beltavex.services.runtime.lifecycle;

public class LiftcycleException extends Exception {

	public LiftcycleException(String message, Throwable cause) {
		super(message, cause);
	}
}
