// Stand-in for the outside authentication framework: the signed-in user's credential.
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;

public class Credential {

	private final long userId;
	private final long accountId;
	private final String loginName;
	private final List roles;

	public Credential(long userId, long accountId, String loginName, List roles) {
		this.userId = userId;
		this.accountId = accountId;
		this.loginName = loginName;
		this.roles = new ArrayList(roles);
	}

	public long getUserId() {
		return userId;
	}

	public long getAccountId() {
		return accountId;
	}

	public String getLoginName() {
		return loginName;
	}

	public List getRoles() {
		return roles;
	}

	public boolean isEmpty() {
		return userId <= 0;
	}
}
