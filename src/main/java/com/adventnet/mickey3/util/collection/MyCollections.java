/*
 * Supplies iterator wrappers and a string form for collections of arrays. unmodifiableIterator
 * forwards hasNext and next to the wrapped iterator but refuses remove, and emptyIterator returns
 * one shared iterator that has no elements.
 */
package com.adventnet.mickey3.util.collection;

import java.util.Collection;
import java.util.Iterator;

public class MyCollections {
    private static class UnmodifiableIter<E> implements Iterator<E> {
        Iterator<? extends E> iter = null;

        public UnmodifiableIter(Iterator<? extends E> iter) {
            this.iter = iter;
        }

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public E next() {
            return iter.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("This iterator is not modifyable");
        }
    }

    private static class EmptyIter<E> implements Iterator<E> {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public E next() {
            throw new java.util.NoSuchElementException("Iterator is empty");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Iterator is empty");
        }
    }

    /**
     * One stateless instance serves every element type because it never returns an element;
     * emptyIterator hands it out through an unchecked raw conversion.
     */
    private static final Iterator EMPTY_ITER = new EmptyIter();

    public static final <E> Iterator<E> unmodifiableIterator(final Iterator<? extends E> iterator) {
        return new UnmodifiableIter<>(iterator);
    }

    public static final <E> Iterator<E> emptyIterator() {
        return EMPTY_ITER;
    }

    public static String toString(Collection<Object[]> objArrList) {
        // An empty collection gives {}; otherwise each array is printed by Arrays.toString and
        // joined by commas with no space, e.g. {[1, 2],[3]}.
        if (objArrList.size() < 1) return "{}";

        StringBuilder buff = new StringBuilder();
        boolean isFirst = true;
        buff.append('{');
        for (Object[] objArr : objArrList) {
            // The flag puts a comma before every array except the first.
            if (isFirst)
                isFirst = false;
            else
                buff.append(',');
            buff.append(java.util.Arrays.toString(objArr));
        }
        buff.append('}');
        return buff.toString();
    }

}
