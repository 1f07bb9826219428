// Stand-in for the outside authentication framework: the signed-in user's credential.
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;

public class Credential {

	private final long userId;
	private final long accountId;
	private final List roles;

	public Credential(long userId, long accountId, List roles) {
		this.userId = userId;
		this.accountId = accountId;
		this.roles = new ArrayList(roles);
	}

	public long getUserId() {
		return userId;
	}

	public long getAccountId() {
		return accountId;
	}

	public List getRoles() {
		return roles;
	}

	public boolean isEmpty() {
		return userId <= 0;
	}
}
