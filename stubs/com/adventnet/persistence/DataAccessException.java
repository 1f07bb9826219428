// Stand-in for the outside persistence framework: a failed database read or write.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	public DataAccessException() {
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
