/*
 * Assigns objects to one of a fixed number of numbered groups and keeps a count per group in step
 * with the assignments. Each change, including those made through the iterator, goes through code
 * that updates groupSizes, and createGroupMapping uses those counts to put a new object into the
 * least-filled group. Iteration follows insertion order.
 */
package com.dallator.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GroupMap {
	private final int groupCount;
	final LinkedHashMap objectToGroup = new LinkedHashMap();
	/**
	 * groupSizes[g] equals the number of entries mapped to g.
	 */
	private final int[] groupSizes;
	public GroupMap(final int amount) {
		groupCount=amount;
		groupSizes=new int[groupCount];
	}
	public int getGroupCount() {
		return groupCount;
	}
	public int putGroup(Object object,int groupNumber) {
		final Integer integerObject=putGroupInternal(object,groupNumber,null);
		return integerObject!=null?integerObject.intValue():-1;
	}
	/**
	 * Lets the iterator store its own Integer. Moving an object to its current group decrements
	 * and increments the same count, so nothing changes; an invalid number throws before the map
	 * is touched.
	 */
	final Integer putGroupInternal(Object object,int groupNumber,Integer integerObject) {
		if (groupNumber>=0 && groupNumber<groupCount) {
			final Integer oldGroupNumber=(Integer)objectToGroup.put(object,integerObject!=null?integerObject:new Integer(groupNumber));
			if (oldGroupNumber!=null) {
				final int oldGroupNumberValue=oldGroupNumber.intValue();
				groupSizes[oldGroupNumberValue]--;
				groupSizes[groupNumber]++;
				return oldGroupNumber;
			}
			groupSizes[groupNumber]++;
		} else {
			throw new IllegalArgumentException(new StringBuffer().append("Invalid group number: ").append(groupNumber).toString());
		}
		return null;
	}
	/**
	 * Values must be Integers; an invalid group throws part-way through, leaving earlier entries
	 * applied.
	 */
	public void putGroups(Map map) {
		if (map!=null) {
			for (Iterator it=map.entrySet().iterator();it.hasNext();) {
				Map.Entry entry=(Map.Entry)it.next();
				putGroup(entry.getKey(),((Integer)entry.getValue()).intValue());
			}
		}
	}
	public int getGroup(Object object) {
		if (object!=null) {
			final Integer groupNumber=(Integer)objectToGroup.get(object);
			if (groupNumber!=null) {
				return groupNumber.intValue();
			}
		}
		return -1;
	}
	public int removeGroup(Object object) {
		if (object!=null) {
			final Object groupNumberObject=objectToGroup.remove(object);
			if (groupNumberObject!=null) {
				final int groupNumber=((Integer)groupNumberObject).intValue();
				groupSizes[groupNumber]--;
				return groupNumber;
			}
		}
		return -1;
	}
	public void clear() {
		if (!objectToGroup.isEmpty()) {
			objectToGroup.clear();
			for (int i=0;i<groupCount;i++) {
				groupSizes[i]=0;
			}
		}
	}
	public int size() {
		return objectToGroup.size();
	}
	public boolean isEmpty() {
		return objectToGroup.isEmpty();
	}
	public boolean containsObject(Object object) {
		return objectToGroup.containsKey(object);
	}
	public boolean containsGroup(int groupNumber) {
		// Range-checked, so an out-of-range number returns false instead of throwing.
		return groupNumber>=0 && groupNumber<groupSizes.length && groupSizes[groupNumber]>0;
	}
	public MapIterator iterator() {
		return new GroupMapIterator();
	}
	final class GroupMapIterator implements MapIterator {
		private final Iterator entries = objectToGroup.entrySet().iterator();
		private Map.Entry current;
		GroupMapIterator() {
			super();
		}
		public boolean hasNext() {
			return entries.hasNext();
		}
		public Object next() {
			current = (Map.Entry)entries.next();
			return current.getKey();
		}
		public Object getKey() {
			if (current!=null) {
				return current.getKey();
			}
			return null;
		}
		public Object setValue(Object value) {
			if (current!=null) {
				final Integer integerValue = (Integer)value;
				return putGroupInternal(current.getKey(),integerValue.intValue(),integerValue);
			}
			return null;
		}
		public Object getValue() {
			if (current!=null) {
				return current.getValue();
			}
			return null;
		}
		/**
		 * Reads the group before removing the entry; clearing current makes a second call do
		 * nothing.
		 */
		public void remove() {
			if (current!=null) {
				final int groupNumber=((Integer)current.getValue()).intValue();
				entries.remove();
				groupSizes[groupNumber]--;
				current=null;
			}
		}
	}
	/**
	 * With sizes 2, 1, 1, a new object goes to group 1, the first smallest, giving 2, 2, 1; an
	 * already mapped object keeps its group.
	 */
	public int createGroupMapping(Object object) {
		int groupNumber=getGroup(object);
		if (groupNumber==-1) {
			groupNumber=findSmallestGroup();
			putGroup(object,groupNumber);
		}
		return groupNumber;
	}
	/**
	 * Strict less-than keeps the lowest index among equal minimums; with a group count of zero,
	 * reading groupSizes[0] throws.
	 */
	private int findSmallestGroup() {
		int index=0;
		int minimum=groupSizes[index];
		for (int i=index+1;i<groupCount;i++) {
			int amount=groupSizes[i];
			if (amount<minimum) {
				minimum=amount;
				index=i;
			}
		}
		return index;
	}
}
