package com.adventnet.mickey3.util;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Collection;

public class Utils {
	public static final Object[] EMPTY_ARR = new Object[0];

	/**
	 * A shallow copy: the new array holds the same elements.
	 */
	public static Object[] arrayCopy(Object[] arr) {
		return arr.clone();
	}

	public static String tabs(int noOfTabs) {
		// A count of 0 gives "". A negative count throws IllegalArgumentException.
		return "\t".repeat(noOfTabs);
	}

	/**
	 * The elements of arr1 followed by those of arr2, in a new array.
	 */
	public static Object[] mergeArrays(Object[] arr1, Object[] arr2) {
		// For lengths 2 and 3 this gives 5 elements, with arr2 starting at index 2.
		Object[] toRet = new Object[arr1.length + arr2.length];
		System.arraycopy(arr1, 0, toRet, 0, arr1.length);
		System.arraycopy(arr2, 0, toRet, arr1.length, arr2.length);
		return toRet;
	}

	/**
	 * Writes the element count as an int, then each element as an object.
	 */
	public static void writeElements(ObjectOutput out, Collection<?> elements) throws IOException {
		// A reader must read the int count first, then that many objects.
		out.writeInt(elements.size());
		for (Object element : elements) {
			out.writeObject(element);
		}
	}
}
