/*
 * A checked exception carrying only a message, declared by connector config.
 */
package org.beltavex.services;

public class ConfigException extends Exception {

	public ConfigException(String message) {
		super(message);
	}
}
