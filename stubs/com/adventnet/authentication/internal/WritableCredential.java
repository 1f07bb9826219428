// Stand-in for the outside authentication framework: a credential whose roles are still being worked out at sign-in.
package com.adventnet.authentication.internal;

import java.util.ArrayList;
import java.util.List;

public class WritableCredential {

	private final Long userId;
	private final List<String> roles = new ArrayList<String>();

	public WritableCredential(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}

	public List getRoles() {
		return roles;
	}

	public void addRoles(List newRoles) {
		for (Object role : newRoles) {
			if (!roles.contains(role)) {
				roles.add((String) role);
			}
		}
	}

	public void removeRoles(List oldRoles) {
		roles.removeAll(oldRoles);
	}

	public void removeRole(String role) {
		roles.remove(role);
	}
}
