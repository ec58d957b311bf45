package com.dallator.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * Iterates over at most one element (none when it is null); {@link #remove()} hands the element to
 * the given remover.
 */
public class SingletonIterator<T> implements Iterator<T> {

  private final T element;
  private final Consumer<? super T> remover;
  private boolean returned;
  private boolean removed;

  public SingletonIterator(T element, Consumer<? super T> remover) {
    this.element = element;
    this.remover = remover;
  }

  @Override
  public boolean hasNext() {
    return element != null && !returned;
  }

  @Override
  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    returned = true;
    return element;
  }

  @Override
  public void remove() {
    if (!returned || removed) {
      throw new IllegalStateException();
    }
    if (remover == null) {
      throw new UnsupportedOperationException();
    }
    removed = true;
    remover.accept(element);
  }
}
