/*
 * Holds items in a LinkedList that is guarded by one ReentrantLock and has two conditions on it.
 * Producers wait on notFull in offer, consumers wait on notEmpty in poll, and each side signals
 * the other after it changes the list. The capacity is only read under the lock, so setCapacity
 * takes effect at the next check made by any waiting producer.
 */
package com.melrotra.dmx.connector.util;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bounded blocking FIFO queue whose capacity can be changed while it is in use.
 */
public class VariableLinkedBlockingQueue<E> {

	private final LinkedList<E> items = new LinkedList<E>();
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	private final Condition notFull = lock.newCondition();
	private int capacity;

	public VariableLinkedBlockingQueue(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException("capacity " + capacity);
		}
		this.capacity = capacity;
	}

	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		if (e == null) {
			throw new NullPointerException();
		}
		long nanos = unit.toNanos(timeout);
		lock.lockInterruptibly();
		try {
			// This is a loop rather than an if, because after a wakeup another producer may have
			// taken the slot or the capacity may have shrunk. awaitNanos returns the time left, so
			// the total wait stays within the timeout.
			while (items.size() >= capacity) {
				if (nanos <= 0) {
					return false;
				}
				nanos = notFull.awaitNanos(nanos);
			}
			items.addLast(e);
			notEmpty.signal();
			return true;
		} finally {
			lock.unlock();
		}
	}

	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		lock.lockInterruptibly();
		try {
			while (items.isEmpty()) {
				if (nanos <= 0) {
					return null;
				}
				nanos = notEmpty.awaitNanos(nanos);
			}
			E e = items.removeFirst();
			notFull.signal();
			return e;
		} finally {
			lock.unlock();
		}
	}

	public int remainingCapacity() {
		lock.lock();
		try {
			// The result is clamped at zero after a shrink below the queued count: with capacity 2
			// and 5 items this gives 0, not -3.
			return Math.max(0, capacity - items.size());
		} finally {
			lock.unlock();
		}
	}

	public int size() {
		lock.lock();
		try {
			return items.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A larger capacity wakes waiting producers; a smaller one keeps the items already queued.
	 */
	public void setCapacity(int capacity) {
		lock.lock();
		try {
			this.capacity = capacity;
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}
}
