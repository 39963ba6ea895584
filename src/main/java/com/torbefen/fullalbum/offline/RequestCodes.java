package com.torbefen.fullalbum.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new request code for each PendingIntent, so that ones that differ only in extras are not
 * taken for the same.
 */
final class RequestCodes {

	private static final AtomicInteger next = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int nextCode() {
		return next.getAndIncrement();
	}
}
