/*
 * Static helpers for collections: null-tolerant emptiness checks, an unmodifiable set built from
 * varargs, an iterator over a copied map's keys, and an adapter that turns an Enumeration into an
 * object usable both as an Iterator and in a for-each loop.
 */
package com.dallator.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {
	
	/**
	 * Iterates a clone of the map, so later changes to the caller's map do not disturb this
	 * iteration; if cloning throws, the exception is swallowed and null is returned.
	 */
	public static Iterator keyIterator(HashMap map) {
		try {
			map = (HashMap)map.clone();
			return map.keySet().iterator();
		}
		catch (Exception ex) 
		{
			
		}
		return null;
	}


    /**
     * Duplicate elements collapse into one, and the returned set rejects modification.
     */
    public static <E> Set<E> setOf(E... elements) {
        Set<E> set = new HashSet<E>();
        Collections.addAll(set, elements);
        return Collections.unmodifiableSet(set);
    }

    
    /**
     * Returns itself from iterator(), so one instance can be walked only once, whether directly or
     * through a for-each loop; removal is not supported.
     */
    public static abstract class IterableIterator<T> implements Iterable<T>,Iterator<T>
    {
        public Iterator<T> iterator() {
            return this;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    
    /**
     * A null enumeration behaves as an empty one: hasNext reports false and next yields null.
     */
    public static class EnumerationIterator<T> extends IterableIterator<T>
    {
        private final Enumeration<?> enumeration;

        public EnumerationIterator(Enumeration<?> enumeration) {
            this.enumeration = enumeration;
        }

        @SuppressWarnings("unchecked")
        public boolean hasNext() {
            return enumeration!=null && enumeration.hasMoreElements();
        }

        public T next() {
            return enumeration==null ? null : (T) enumeration.nextElement();
        }
    }
    
    
    /**
     * Null and empty are treated alike by this check and the two below; an array counts as empty
     * when its length is zero.
     */
    public static final boolean isCollectionEmpty(Collection<?> collection) {
        return collection==null || collection.isEmpty();
    }
    
    
    public static final boolean isMapEmpty(Map<?,?> map) {
        return map==null || map.isEmpty();
    }

    
    public static final boolean isArrayEmpty(Object[] array) {
        return array==null || array.length<1;
    }
	
}
