package com.melrotra.dmx.connector.util;

import java.util.concurrent.TimeUnit;

/**
 * A queue whose capacity grows from startCapacity toward upperCapacityLimit. Growth happens only
 * on the consumer side, after the queue was once found full and later emptied.
 */
public class DynamicBufferManager<E> {

	/**
	 * Example with start 8 and limit 100: 8, 16, 32, 64 (doubling below 64), then 74, 84, 94 and
	 * 100 (capped).
	 */
	private static final int QUEUE_FAST_GROWTH_LIMIT = 64;
	private static final int QUEUE_FAST_GROWTH_FACTOR = 2;
	private static final int QUEUE_SLOW_GROWTH_AMOUNT = 10;

	private final int capacityLimit;
	private VariableLinkedBlockingQueue<E> itemsQueue;
	private int currentCapacity;
	private boolean currentCapacityReached;

	
	public DynamicBufferManager(int startCapacity, int upperCapacityLimit) {
		
		this.currentCapacity = startCapacity;
		this.capacityLimit = upperCapacityLimit;
		itemsQueue = new VariableLinkedBlockingQueue<E>(currentCapacity);
		currentCapacityReached = false;
	}

	
	/*
	 * Wrapper for the BlockingQueue offer method
	 */
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		
		// offer never grows the queue. A producer facing a full queue waits up to the timeout and
		// gets false.
		return itemsQueue.offer(e, timeout, unit);
	}

	
	/*
	 * Wrapper for the BlockingQueue poll method
	 */	
	public E poll(long timeout, TimeUnit unit) throws InterruptedException{
		
		// wrap the get method so we can grow the queue if needed
		manageQueueCapacity();
		// The capacity check runs before polling, so a full queue is noticed by the consumer.
		return itemsQueue.poll(timeout, unit);
	}
	
	
	/*
	 * Implements the underlying linked blocking queue dynamic capacity growth scheme
	 */
	private void manageQueueCapacity() {

		// Fullness is only recorded here. Growth waits until the queue has drained to empty.
		if (itemsQueue.remainingCapacity() == 0) {

			currentCapacityReached = true;

		} else {

			// if we are not full but we reached capacity sometime in the past
			if (currentCapacityReached == true && currentCapacity < capacityLimit) {
				// and we are now empty
				if (itemsQueue.size() == 0) {

					if (currentCapacity < QUEUE_FAST_GROWTH_LIMIT) {

						// grow exponentially (x2)
						currentCapacity = Math.min(currentCapacity * QUEUE_FAST_GROWTH_FACTOR, capacityLimit);

					} else {
						// grow linearly (+10)
						currentCapacity = Math.min(currentCapacity + QUEUE_SLOW_GROWTH_AMOUNT, capacityLimit);
					}

					itemsQueue.setCapacity(currentCapacity);
					currentCapacityReached = false;
				}
			}
		}
	}
}
