// Stand-in for the security filter framework: at most threshold requests per key within any window of the duration ("30s", "1m", "2h"); the request over it locks the key for the lock period.
package com.adventnet.iam.security;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class RollingWindowThrottleRule extends ThrottleRule {
	private static final Map<String, Deque<Long>> HITS = new HashMap<>();
	private static final Map<String, Long> LOCKED_UNTIL = new HashMap<>();
	private final long duration;
	private final int threshold;
	private final long lockPeriod;

	public RollingWindowThrottleRule(String duration, int threshold, String lockPeriod) {
		this.duration = millis(duration);
		this.threshold = threshold;
		this.lockPeriod = millis(lockPeriod);
	}

	private static long millis(String time) {
		char unit = time.charAt(time.length() - 1);
		return Long.parseLong(time.substring(0, time.length() - 1)) * (unit == 's' ? 1000L : unit == 'm' ? 60_000L : unit == 'h' ? 3_600_000L : 1L);
	}

	@Override
	boolean allow(String key, long now) {
		synchronized (HITS) {
			if (LOCKED_UNTIL.getOrDefault(key, 0L) > now) {
				return false;
			}
			Deque<Long> hits = HITS.computeIfAbsent(key, k -> new ArrayDeque<>());
			while (!hits.isEmpty() && hits.peekFirst() <= now - duration) {
				hits.pollFirst();
			}
			if (hits.size() >= threshold) {
				LOCKED_UNTIL.put(key, now + lockPeriod);
				hits.clear();
				return false;
			}
			hits.addLast(now);
			return true;
		}
	}
}
