package com.adventnet.mickey3.np.seqgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generators of unique values by name: each is created on first use and gives 1, 2, 3, ... in the
 * Java type of its column.
 */
public class SeqGenStore {

	public static class SeqGen {
		/**
		 * The counter starts at 0, so the first value is 1. It lives only in memory, so a new
		 * store starts again at 1.
		 */
		private final AtomicLong lastValue = new AtomicLong();
		private final boolean isLong;

		private SeqGen(String dataTypeStr) {
			if ("BIGINT".equalsIgnoreCase(dataTypeStr)) {
				isLong = true;
			} else if ("INTEGER".equalsIgnoreCase(dataTypeStr) || "INT".equalsIgnoreCase(dataTypeStr)) {
				isLong = false;
			} else {
				throw new IllegalArgumentException("Generated values are not supported for data type [" + dataTypeStr + "]");
			}
		}

		/**
		 * Safe to call from several threads: no two calls get the same value.
		 */
		public Object nextValue() {
			long value = lastValue.incrementAndGet();
			// An INTEGER generator throws ArithmeticException after 2147483647 instead of
			// wrapping, and the counter has still moved on.
			return isLong ? (Object) value : (Object) Math.toIntExact(value);
		}
	}

	private final Map<String, SeqGen> seqGens = new ConcurrentHashMap<String, SeqGen>();

	public SeqGen getOrCreate(String uvgName, String dataTypeStr) {
		// The data type counts only when the name is first seen. A later call with another type
		// gets the existing generator.
		return seqGens.computeIfAbsent(uvgName, name -> new SeqGen(dataTypeStr));
	}
}
