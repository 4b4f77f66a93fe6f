package com.seldera.renmai.util;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * View over a list that keeps it ordered by a comparator: add and addAll insert each element at
 * its sorted position in the backing list; set replaces in place without re-sorting.
 */
public class SortedList<E> extends AbstractList<E> {
	private final List<E> mList;
	private final Comparator<E> mComparator;

	public SortedList(List<E> list, Comparator<E> comparator) {
		mList = list;
		mComparator = comparator;
	}

	/**
	 * Inserts before the first element that e sorts before (after equal ones). A linear scan, so
	 * it ends even when the comparator is not consistent.
	 */
	@Override
	public boolean add(E e) {
		// e.g. adding 3 to [1,3,3,5] puts it at index 3, after the equal ones; each add costs
		// O(n).
		int i = 0;
		int n = mList.size();
		while (i < n && mComparator.compare(e, mList.get(i)) >= 0)
			i++;
		mList.add(i, e);
		// Bumped so iterators over this view fail fast; changes made straight to the backing list
		// are not counted here.
		modCount++;
		return true;
	}

	/**
	 * The index is ignored: the element goes to its sorted position.
	 */
	@Override
	public void add(int index, E e) {
		add(e);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		for (E e : c)
			add(e);
		return !c.isEmpty();
	}

	/**
	 * Replaces in place; the order is not restored.
	 */
	@Override
	public E set(int index, E e) {
		// Not a structural change, so modCount is left as it is.
		return mList.set(index, e);
	}

	@Override
	public E get(int index) {
		return mList.get(index);
	}

	@Override
	public E remove(int index) {
		modCount++;
		return mList.remove(index);
	}

	@Override
	public void clear() {
		modCount++;
		mList.clear();
	}

	@Override
	public int size() {
		return mList.size();
	}
}
