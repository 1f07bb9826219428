// Stand-in for the outside authentication framework: holds the credential of the request being served.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil {

	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

	public static Credential getUserCredential() {
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential) {
		if (credential == null) {
			CREDENTIAL.remove();
		} else {
			CREDENTIAL.set(credential);
		}
	}
}
