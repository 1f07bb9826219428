// Stand-in for the security filter framework: one limit of a throttles rule.
package com.adventnet.iam.security;

public abstract class ThrottleRule {

	/** Counts a request under the key at the time; false when it is over the limit. */
	abstract boolean allow(String key, long now);
}
