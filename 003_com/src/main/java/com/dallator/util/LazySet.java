/*
 * A Set that keeps at most one non-null element in single without allocating. It switches to a
 * delegate set made by the factory once a second distinct element or a null is added. After the
 * switch, single is null and every operation forwards to the delegate. The delegate is kept even
 * if it is later emptied. The default factory makes a small LinkedHashSet, which keeps insertion
 * order.
 */
package com.dallator.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class LazySet<T> implements Set<T> {
	private final Supplier<Set<T>> factory;
	private Set<T> delegate = null;
	/**
	 * Non-null only while delegate is null; null here means empty in single mode.
	 */
	private T single = null;

	public LazySet() {
		this( () -> new LinkedHashSet<>( 4, 1F ) );
	}

	public LazySet(Supplier<Set<T>> factory) {
		this.factory = factory;
	}

	public T getSingle() {
		return single;
	}

	@Override
	public boolean add( final T o ) {
		if( delegate == null ) {
			if( o != null ) {
				if( single == null ) {
					single = o;
					return true;
				} else if( single.equals( o ) )
					return false;
			}
			delegate = factory.get();
			if( single != null )
				delegate.add( single );
			single = null;
		}
		return delegate.add( o );
	}

	@Override
	public boolean addAll( final Collection<? extends T> c ) {
		boolean change = false;
		for( final T o : c )
			change |= add( o );
		return change;
	}

	@Override
	public boolean remove( final Object o ) {
		// In single mode, a non-matching or null argument returns false; removing never drops the
		// delegate.
		if( single != null ) {
			if( single.equals( o ) ) {
				single = null;
				return true;
			} else
				return false;
		} else if( delegate == null )
			return false;
		else
			return delegate.remove( o );
	}

	@Override
	public boolean removeAll( final Collection<?> c ) {
		if( single != null ) {
			if( c != null && c.contains( single ) ) {
				single = null;
				return true;
			} else
				return false;
		} else if( delegate == null )
			return false;
		else
			return delegate.removeAll( c );
	}

	@Override
	public boolean retainAll( final Collection<?> c ) {
		if( single != null ) {
			// A null collection in single mode keeps the element and returns false.
			if( c != null && !c.contains( single ) ) {
				single = null;
				return true;
			} else
				return false;
		} else if( delegate == null )
			return false;
		else
			return delegate.retainAll( c );
	}

	@Override
	public void clear() {
		if( single != null )
			single = null;
		else if( delegate != null )
			delegate.clear();
	}

	@Override
	public int size() {
		if( delegate != null )
			return delegate.size();
		else
			return single == null ? 0 : 1;
	}

	@Override
	public boolean isEmpty() {
		return single == null && ( delegate == null || delegate.isEmpty() );
	}

	@Override
	public boolean contains( final Object o ) {
		return ( single != null && single.equals( o ) ) || ( delegate != null && delegate.contains( o ) );
	}

	@Override
	public boolean containsAll( final Collection<?> c ) {
		// In single mode this is true only when every element of c equals that one element.
		return delegate != null ? delegate.containsAll( c ) : c != null && c.stream().allMatch( this::contains );
	}

	@Override
	public Iterator<T> iterator() {
		if( delegate != null )
			return delegate.iterator();
		else
			return new SingleValueIterator<>( single, LazySet.this::remove );
	}

	@Override
	public Object[] toArray() {
		if( delegate != null )
			return delegate.toArray();
		else
			return single != null ? new Object[] { single } : new Object[] {};
	}

	@Override
	public <A> A[] toArray( final A[] a ) {
		// Writes single at a[0], and a null after it when there is room; an empty or null array
		// falls back to a singleton or empty set, whose toArray allocates.
		if( delegate != null )
			return delegate.toArray( a );
		else if( !CollectionUtils.isNullOrEmpty( a ) ) {
			a[0] = (A)single;
			if( single != null && a.length > 1 )
				a[1] = null;
			return a;
		} else
			return ( single != null ? Collections.singleton( (A)single ) : (Set<A>)Collections.emptySet() ).toArray( a );
	}

	@Override
	public String toString() {
		if( delegate != null )
			return delegate.toString();
		else
			return single != null ? "[" + single + "]" : "[]";
	}

	@Override
	public boolean equals( final Object o ) {
		if( o == this )
			return true;
		if( !( o instanceof Set ) )
			return false;
		final Set<?> s = (Set<?>)o;
		// Equal sizes plus containment make this match any Set holding the same elements, whatever
		// its implementation.
		return s.size() == size() && containsAll( s );
	}

	@Override
	public int hashCode() {
		// A one-element Set hashes to that element's hash, so this agrees with delegate-backed and
		// other Set instances.
		if( delegate != null )
			return delegate.hashCode();
		else
			return single == null ? 0 : single.hashCode();
	}

	/**
	 * Both collectors build a LazySet through add, so a stream that yields one distinct value
	 * never allocates a delegate.
	 */
	public static <T> Collector<T, ?, LazySet<T>> collector() {
		return Collectors.toCollection( LazySet<T>::new );
	}

	public static <T> Collector<T, ?, LazySet<T>> collector( final Supplier<Set<T>> factory ) {
		return Collectors.toCollection( () -> new LazySet<>( factory ) );
	}
}
