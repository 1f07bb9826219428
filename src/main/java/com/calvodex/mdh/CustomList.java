/*
 * An ArrayList whose insert skips elements already present; erase loops because remove drops only
 * the first match.
 */
package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that holds each element once.
 */
public class CustomList<E> extends ArrayList<E> {

	public void insert(E element) {
		if (!contains(element)) {
			add(element);
		}
	}

	public void erase(E element) {
		while (remove(element)) {
		}
	}

	/**
	 * Throws ClassCastException when elements is not a Collection.
	 */
	public void eraseAll(Object elements) {
		removeAll((Collection<?>) elements);
	}
}
