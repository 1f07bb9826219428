/*
 * A checked exception that carries both a message and the exception that caused it.
 */
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception {

	public ServiceDeskException(String message, Throwable cause) {
		super(message, cause);
	}
}
