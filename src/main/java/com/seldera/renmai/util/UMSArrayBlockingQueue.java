package com.seldera.renmai.util;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded FIFO task queue of UMSHttpFilePool; poll() hands out the oldest task, which is the one
 * DiscardOldestPolicy drops when the queue is full.
 */
public class UMSArrayBlockingQueue<E> extends ArrayBlockingQueue<E> {
	private static final long serialVersionUID = 1L;

	public UMSArrayBlockingQueue(int capacity) {
		// Capacity must be at least 1; ArrayBlockingQueue throws IllegalArgumentException
		// otherwise.
		super(capacity);
	}
}
