package com.melrotra.dmx.connector.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * @param <E> the type of items that the factory creates and recycles
 * 
 */
public class RecyclingItemsFactory<E> {

	/**
	 * Unbounded, so recycling never blocks and the pool is not size-limited.
	 */
	private LinkedBlockingQueue<E> freeItemsQueue;

	public RecyclingItemsFactory() {
		freeItemsQueue = new LinkedBlockingQueue<E>();
	}

	/**
	 * 
	 * @param itemClass the class type of the items being managed by the factory
	 * @return either a new E item or a recycled one, ready for use
	 */
	public E getNewItem(Class<E> itemClass) {

		// A recycled item is reused before a new one is created. poll() does not wait.
		E newItem = freeItemsQueue.poll();

		if (newItem == null) { // no available recycled items

			try {
				// Needs an accessible no-argument constructor. If creation fails, the error is
				// printed and null is returned.
				newItem = itemClass.newInstance();
			} catch (IllegalAccessException illegalAccessE) {
				illegalAccessE.printStackTrace();
			} catch (InstantiationException instantiationE) {
				instantiationE.printStackTrace();
			}
		}

		return newItem;
	}

	/*
	 * Recycle an item
	 */
	public void recycleItem(E item) throws InterruptedException{

		try{
			// Items are stored as given. Nothing resets their state before they are handed out
			// again.
			freeItemsQueue.put(item);
		}catch(InterruptedException e){
			throw e;
		}
	}
}
