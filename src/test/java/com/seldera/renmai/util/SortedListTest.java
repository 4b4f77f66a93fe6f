package com.seldera.renmai.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class SortedListTest {
	static final Comparator<Integer> ORDER = new Comparator<Integer>() {
		public int compare(Integer a, Integer b) {
			return a.compareTo(b);
		}
	};

	@Test
	public void addsInOrderAndSetDoesNotResort() {
		List<Integer> backing = new ArrayList<Integer>();
		// The sorted list writes into the backing list, so checking backing shows where each
		// insert landed.
		List<Integer> list = new SortedList<Integer>(backing, ORDER);
		list.add(5);
		// The index given to add is ignored, and 9 still goes last.
		list.add(0, 9);
		list.addAll(Arrays.asList(7, 1, 3));
		assertEquals(Arrays.asList(1, 3, 5, 7, 9), backing);

		// set replaces in place without resorting, so the list can end up unsorted.
		list.set(0, 8);
		assertEquals(Arrays.asList(8, 3, 5, 7, 9), list);
	}

	@Test
	public void insertionEndsWithInconsistentComparator() {
		// A comparator that never says equal or greater must still let insertion finish and keep
		// every element.
		Comparator<Integer> alwaysLess = new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return -1;
			}
		};
		List<Integer> list = new SortedList<Integer>(new ArrayList<Integer>(), alwaysLess);
		list.addAll(Arrays.asList(1, 2, 3));
		assertEquals(3, list.size());
	}
}
