package com.dallator.xml.core.view.css.boxgroup;

import com.dallator.util.OrderedSet;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Group that indexes boxes by computed keys, keeping each key's boxes in insertion order.
 */
public abstract class MappedBoxGroup implements BoxGroupMember
{
	protected Map         boxesByKey = null;
	private BoxGroupManager manager;
	protected ArrayList groupListeners;

	public MappedBoxGroup()
	{
	}

	public MappedBoxGroup(BoxGroupManager manager)
	{
		register(manager);
	}

	protected abstract Object getKey();

	/**
	 * The listener list is created here, so adding a listener or firing an event before
	 * registration would fail.
	 */
	public void register(BoxGroupManager manager)
	{
		groupListeners = new ArrayList();
		this.manager = manager;
		this.manager.register(this, getKey());
	}

	/**
	 * Detaching also drops the listener list, so any later event on this group would fail.
	 */
	public void detach()
	{
		groupListeners = null;
		final Object key = getKey();
		if (key != null)
		{
			manager.unregisterKey(key);
		}
		else
		{
			manager.removeGroup(this);
		}
	}

	/**
	 * Adds the box to the ordered set mapped to each of the keys computed for
	 * it, creating the set when none exists for a key yet. Null keys are
	 * skipped. Fires an add event when the box has any keys.
	 *
	 * @param box      the BlockBox that is to be a member of the sets for its keys
	 */
	@Override
	public void onBoxAdded(BlockBox box)
	{
		Object[] keys = computeKeys(box);
		if (keys != null && keys.length > 0)
		{
			if (boxesByKey == null)
			{
				boxesByKey = new HashMap();
			}
			for (int i = 0; i < keys.length; i++)
			{
				Object key = keys[i];
				if (key == null)
				{
					continue;
				}
				Collection values = getBoxes(key);
				if (values == null)
				{
					values = new OrderedSet();
					boxesByKey.put(key, values);
				}
				values.add(box);
			}
			// The event gets the original key array, which can include null keys.
			fireEvent(true, box, keys);
		}
	}

	/**
	 * Removes the box from the entry in the boxesByKey map.
	 *
	 * @param box the BlockBox to remove from the boxesByKey entry.
	 */
	@Override
	public void onBoxRemoved(BlockBox box)
	{
		// Keys are computed again from the box's current state; if they changed since it was
		// added, the box can stay under its old keys.
		Object[] keys = computeKeys(box);
		if (keys != null)
		{
			for (int i = 0; i < keys.length; i++)
			{
				Object key = keys[i];
				Collection values = getBoxes(key);
				if (values != null)
				{
					if (!values.contains(box))
					{
						values.contains(box);
					}
					values.remove(box);
					if (values.isEmpty())
					{
						// Keys with no boxes left are removed, so getBoxes returns null and never
						// an empty set.
						boxesByKey.remove(key);
					}
				}
			}
			fireEvent(false, box, keys);
		}
	}

	@Override
	public void onReset()
	{
	}

	public boolean isMember(BlockBox box)
	{
		return BoxGroupManager.isMember(box, this);
	}

	/**
	 * Returns the box first added for the key, or null when the key has no boxes.
	 */
	public final BlockBox getFirstBox(Object key)
	{
		if (boxesByKey == null)
		{
			return null;
		}
		else
		{
			OrderedSet set = (OrderedSet) boxesByKey.get(key);
			if (set != null)
			{
				return (BlockBox) set.first();
			}
			else
			{
				return null;
			}
		}
	}

	public final BlockBox getLastBox(Object key)
	{
		if (boxesByKey == null)
		{
			return null;
		}
		else
		{
			OrderedSet set = (OrderedSet) boxesByKey.get(key);
			if (set != null)
			{
				return (BlockBox) set.last();
			}
			else
			{
				return null;
			}
		}
	}

	public void clearAll()
	{
		if (boxesByKey != null && !boxesByKey.isEmpty())
		{
			boxesByKey.clear();
		}
	}

	/**
	 * @param key the key to collect the set for
	 * @return null if there is no entry for the key
	 */
	public final Collection<BlockBox> getBoxes(Object key)
	{
		if (boxesByKey == null)
		{
			return null;
		}
		else
		{
			return (Collection) boxesByKey.get(key);
		}
	}

	/**
	 * Returns a collection of the boxes referenced by all keys that have
	 * entries.
	 *
	 * @return <code>null</code> if none of the supplied keys have any entries.
	 * Otherwise a collection of {@link BlockBox} objects.
	 */
	public Collection<BlockBox> collectBoxes(Object[] keys)
	{
		// The result keeps insertion order and drops duplicates, so a box that appears under
		// several keys is listed once.
		Set collBoxes = new LinkedHashSet();
		for (int i = 0; i < keys.length; i++)
		{
			Collection boxes = getBoxes(keys[i]);
			if (boxes != null && !boxes.isEmpty())
			{
				collBoxes.addAll(boxes);
			}
		}
		if (collBoxes.isEmpty())
		{
			return null;
		}
		else
		{
			return collBoxes;
		}
	}

	/**
	 * Returns the keys that are to be used to identify the
	 * {@link BlockBox} entry supplied in the parameter.
	 *
	 * @return the keys for the supplied box entry.
	 */
	public abstract Object[] computeKeys(BlockBox box);

	/**
	 ***********************************************************************************************
	 * LISTENER SUPPORT
	 ***********************************************************************************************
	 */
	public static interface MappedBoxGroupListener
	{
		public void onGroupEvent(MappedBoxGroupEvent evt);
	}

	/**
	 * Data class containing the details of the event fired from
	 * add or remove notifications of {@link BlockBox} entries into a
	 * ordered set in the group.
	 */
	public static class MappedBoxGroupEvent
	{
		private MappedBoxGroup source;
		private BlockBox          box;
		private Object[]           keys;
		private boolean            added; //false = removed

		public MappedBoxGroupEvent(MappedBoxGroup source, BlockBox box, Object[] keys, boolean added)
		{
			this.source = source;
			this.box = box;
			this.keys = keys;
			this.added = added;
		}

		public MappedBoxGroup getSource()
		{
			return source;
		}

		public BlockBox getBox()
		{
			return box;
		}

		public Object[] getKeys()
		{
			return keys;
		}

		public boolean isAdded()
		{
			return added;
		}

		@Override
		public String toString()
		{
			StringBuffer buffConsole = new StringBuffer();
			buffConsole.append("MapBoxGroupEvent: \n");
			buffConsole.append("source: ");
			buffConsole.append(source);
			buffConsole.append("\n");
			buffConsole.append("boxView: ");
			buffConsole.append(getBox());
			buffConsole.append("\n");
			buffConsole.append("keys: ");
			for (int i = 0; i < keys.length; i++)
			{
				buffConsole.append(keys[i]);
				buffConsole.append(", ");
			}
			buffConsole.append("\n");
			buffConsole.append("add?: ");
			buffConsole.append(isAdded());
			buffConsole.append("\n");
			return buffConsole.toString();
		}
	}

	public void addEventListener(MappedBoxGroupListener l)
	{
		groupListeners.add(l);
	}

	public void removeEventListener(MappedBoxGroupListener l)
	{
		groupListeners.remove(l);
	}

	protected void fireEvent(boolean added, BlockBox box, Object[] keys)
	{
		MappedBoxGroupEvent evt = new MappedBoxGroupEvent(this, box, keys, added);
		// Listeners run in the order they were registered.
		for (int i = 0; i < groupListeners.size(); i++)
		{
			((MappedBoxGroupListener) groupListeners.get(i)).onGroupEvent(evt);
		}
	}
}
