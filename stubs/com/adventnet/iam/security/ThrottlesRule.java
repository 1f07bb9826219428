// Stand-in for the security filter framework: a named set of limits counted per key; the key spec joins url.path and url.dynamic_key (the provider's key) with '+'. Only rolling windows counted in this server.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

public class ThrottlesRule {
	final String keySpec;
	final String name;
	final boolean logOnly;
	final List<ThrottleRule> throttles = new ArrayList<>();

	public enum Windows { ROLLING }

	public enum Scopes { APPSERVER }

	/** With logOnly a request over a limit is logged and let through. */
	public ThrottlesRule(Windows window, Scopes scope, String keySpec, String name, boolean logOnly) {
		this.keySpec = keySpec;
		this.name = name;
		this.logOnly = logOnly;
	}

	public void addThrottle(ThrottleRule throttle) {
		throttles.add(throttle);
	}
}
