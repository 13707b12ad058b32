package com.adventnet.mickey3.util.collection;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A serializable map whose String keys match without regard to case; a key keeps the case it was
 * first put with. Entries are kept in case-insensitive key order.
 */
public class CaseInsensitiveMap<K, V> extends TreeMap<K, V> {

	@SuppressWarnings("unchecked")
	public CaseInsensitiveMap() {
		// Keys must be Strings. A null key throws NullPointerException, because this comparator
		// cannot compare null.
		super((Comparator<? super K>) String.CASE_INSENSITIVE_ORDER);
	}
}
