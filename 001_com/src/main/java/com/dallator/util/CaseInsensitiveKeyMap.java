/*
 * Makes get, put, containsKey and remove match String keys ignoring case. Each scans the stored
 * keys for the first case-insensitive match and then calls the plain HashMap method with that
 * stored spelling. The key set view matches the same way for contains, remove, removeAll and
 * retainAll, and hands everything else to the map's own key set, so changes through it reach the
 * map. Each lookup is linear in the number of keys.
 */
package com.dallator.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** A String-keyed map implementation that implements all necessary features of a HashMap object,
 *  but compares its keys in a case-insensitive way.
 */
public class CaseInsensitiveKeyMap<V> extends HashMap<String, V> {

    @Override
    public V get(Object key) {
        // A non-String key is matched through its toString form.
        String nkey = findKeyIgnoreCase(key != null ? key.toString() : null);
        if (nkey != null) {
            return super.get(nkey);
        } else {
            return null;
        }
    }

    @Override
    public V put(String key, V value) {
        // The stored spelling wins: after put("Name", 1), put("NAME", 2) replaces the value under
        // "Name". A null key is not stored, and null is returned.
        String nkey = findKeyIgnoreCase(key);
        if (nkey != null) {
            return super.put(nkey, value);
        } else {
            return (V) null;
        }
    }

    @Override
    public boolean containsKey(Object key) {
        String nkey = findKeyIgnoreCase(key != null ? key.toString() : null);
        // When nothing matches, the key comes back unchanged and the plain lookup gives false,
        // because an exact match would already have been found.
        if (nkey != null) {
            return super.containsKey(nkey);
        } else {
            return false;
        }
    }

    @Override
    public V remove(Object key) {
        String nkey = findKeyIgnoreCase(key != null ? key.toString() : null);
        if (nkey != null) {
            return super.remove(nkey);
        } else {
            return (V) null;
        }
    }

    @Override
    public Set<String> keySet() {
        return new CaseInsensitiveKeySet(super.keySet());
    }

    /**
     * Returns the first stored key equal to the argument ignoring case, or the argument itself
     * when none matches, so callers can pass the result straight to HashMap; null gives null.
     */
    private String findKeyIgnoreCase(String key) {
        if (key != null) {
            Iterator<String> keys = keySet().iterator();
            while (keys.hasNext()) {
                String nkey = keys.next();
                if (nkey.equalsIgnoreCase(key)) {
                    return nkey;
                }
            }
            return key;
        } else {
            return null;
        }
    }

    private static class CaseInsensitiveKeySet extends AbstractSet<String> {
        private Set<String> delegate;

        public CaseInsensitiveKeySet(Set<String> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Iterator<String> iterator() {
            return this.delegate.iterator();
        }

        @Override
        public int size() {
            return this.delegate.size();
        }

        @Override
        public void clear() {
            this.delegate.clear();
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash code come from the underlying set, so they compare keys with exact
            // case.
            return this.delegate.equals(o);
        }

        @Override
        public int hashCode() {
            return this.delegate.hashCode();
        }

        @Override
        public boolean isEmpty() {
            return this.delegate.isEmpty();
        }

        @Override
        public Object[] toArray() {
            return this.delegate.toArray();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return this.delegate.toArray(a);
        }

        @Override
        public boolean add(String o) {
            return this.delegate.add(o);
        }

        @Override
        public boolean addAll(Collection<? extends String> c) {
            return this.delegate.addAll(c);
        }

        @Override
        public boolean contains(Object o) {
            // The exact check runs first; all keys are scanned ignoring case only when it fails.
            if (o == null) {
                return this.delegate.contains(null);
            } else if (this.delegate.contains(o)) {
                return true;
            } else {
                Iterator<String> keys = this.delegate.iterator();
                while (keys.hasNext()) {
                    String nkey = keys.next();
                    if (nkey.equalsIgnoreCase(o.toString())) {
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            Iterator<?> keys = c.iterator();
            while (keys.hasNext()) {
                Object key = keys.next();
                // Each element must be found by the case-insensitive contains, so an empty
                // collection gives true.
                if ( ! contains(key)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            // Go through our current entries, if there are some that are not in c, remove them.
            boolean modified = false;
            Set<String> toRemove = new HashSet<String>();
            // Every key is marked for removal and unmarked when any element of c matches it
            // ignoring case; null elements never match. For keys {"A", "b"} and c = ["a"], only
            // "b" is removed.
            for(String key : this.delegate) {
                toRemove.add(key);
                Iterator<?> toRetain = c.iterator();
                while(toRetain.hasNext()) {
                    Object o = toRetain.next();
                    if((o != null && o.toString().equalsIgnoreCase(key))) {
                        toRemove.remove(key);
                    }
                }
            }
            modified = this.delegate.removeAll(toRemove);
            return modified;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            boolean isRemoved = false;
            for(Object key : c) {
                // Results are ORed so the call reports whether any element removed a key; each
                // element removes at most one key.
                isRemoved |= remove(key);
            }
            return isRemoved;
        }

        @Override
        public boolean remove(Object o) {
            if(o == null) {
                return this.delegate.remove(null);
            } else {
                // Tries an exact removal first and falls back to the first key that matches
                // ignoring case.
                if(!this.delegate.remove(o)) {
                    for(String key : this.delegate) {
                        if((key.equalsIgnoreCase(o.toString()))) {
                            // Returning right after this removal ends the for-each loop, so the
                            // set is not iterated again after being changed.
                            return this.delegate.remove(key);
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }
    }
}
