// Stand-in for the security filter framework: a refused request; the message is the error code.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

	public IAMSecurityException(String errorCode) {
		super(errorCode);
	}
}
