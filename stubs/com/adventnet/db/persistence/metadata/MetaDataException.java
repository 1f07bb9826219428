// Stand-in for the outside persistence framework: a failure to read table metadata.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
