package com.mivorio.dev905565.app1037057;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one new in this process.
 */
final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		// The first id is 1; past Integer.MAX_VALUE the ids wrap to negative numbers.
		return lastId.incrementAndGet();
	}
}
