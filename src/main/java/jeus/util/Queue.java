package jeus.util;

import java.util.LinkedList;

/**
 * First-in first-out queue. It is not synchronized: callers lock it themselves.
 */
public class Queue {

	private final LinkedList items = new LinkedList();

	public void add(Object item) {
		items.addLast(item);
	}

	/**
	 * Removes and returns the head, or null when the queue is empty.
	 */
	public Object getFront() {
		return items.isEmpty() ? null : items.removeFirst();
	}

	/**
	 * Removes and returns every item, head first.
	 */
	public Object[] getAll() {
		Object[] all = items.toArray();
		items.clear();
		return all;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
