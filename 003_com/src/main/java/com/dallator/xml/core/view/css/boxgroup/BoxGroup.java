/*
 * Base for groups that keep their member boxes in a plain collection and tell BoxListener
 * observers of each change. The constructors taking a ViewRoot or a manager register the group
 * with a BoxGroupManager, which later calls matches, onBoxAdded and onBoxRemoved as it updates
 * each box; this class records the box first and then notifies listeners. The member collection
 * and listener list are created lazily, so getMembers, size and isEmpty treat a missing collection
 * as empty.
 */
package com.dallator.xml.core.view.css.boxgroup;

import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class BoxGroup implements BoxGroupMember
{
	protected Collection<BlockBox> members = null;

	public BoxGroup()
	{
	}

	/**
	 * Constructs and registers the group with the container ViewRoot. Obtains
	 * the manager and adds this group.
	 *
	 * @param ctx  The ViewRoot that contains the layout tree.
	 */
	public BoxGroup(ViewRoot ctx)
	{
		ctx.getBoxListManager().addGroup(this);
	}

	/**
	 * @param manager the manager this group is registered with
	 * @param key the key the group is registered under
	 */
	public BoxGroup(BoxGroupManager manager, Object key)
	{
		manager.register(this, key);
	}

	public void clear()
	{
		if (members != null)
		{
			members.clear();
		}
	}

	/**
	 * Subclasses may override this to choose the collection type; the default list keeps boxes in
	 * the order they were added.
	 */
	public Collection<BlockBox> createMembers()
	{
		return new ArrayList<BlockBox>();
	}

	protected final void ensureMembers()
	{
		if (members == null)
		{
			members = createMembers();
		}
	}

	/**
	 * @return the {@link BlockBox} entries that belong in this group. 
	 */
	public Collection<BlockBox> getMembers()
	{
		if (members == null)
		{
			// Returns an immutable empty set instead of creating the collection, so callers must
			// not add to the result.
			return Collections.emptySet();
		}
		else
		{
			return members;
		}
	}

	public boolean isEmpty()
	{
		return (members == null || members.isEmpty());
	}

	public int size()
	{
		if (members == null)
		{
			return 0;
		}
		else
		{
			return members.size();
		}
	}

	/**
	 * Membership is read from the group set the manager stores on the box, not from members.
	 */
	public boolean isMember(BlockBox box)
	{
		return BoxGroupManager.isMember(box, this);
	}

	@Override
	public void onBoxAdded(BlockBox box)
	{
		// The collection must exist before the add, and listeners are told only afterwards, so
		// they already see the box in getMembers.
		ensureMembers();
		members.add(box);
		notifyListeners(box, true);
	}

	@Override
	public void onBoxRemoved(BlockBox box)
	{
		ensureMembers();

		if (members != null)
		{
			members.remove(box);
			notifyListeners(box, false);
		}
	}

	@Override
	public void onReset()
	{
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append(SystemUtils.getClassSimpleName(this.getClass()));
		sb.append("[");
		sb.append(hashCode());
		sb.append("] - size: ");
		sb.append(size());
		sb.append("\n");
		if (members != null && !members.isEmpty())
		{
			for (BlockBox box : members)
			{
				sb.append(box);
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 ***********************************************************************************************************
	 * LISTENER SUPPORT
	 ***********************************************************************************************************
	 */
	protected Collection<BoxListener> listeners;

	public boolean addListener(BoxListener l)
	{
		if (listeners == null)
		{
			listeners = new ArrayList<BoxListener>();
		}
		return listeners.add(l);
	}

	public boolean removeListener(BoxListener l)
	{
		if (listeners != null)
		{
			return listeners.remove(l);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Listeners run in registration order; adding or removing a listener from inside a callback
	 * changes the list being iterated and makes the iterator throw.
	 */
	public void notifyListeners(BlockBox box, boolean added)
	{
		if (listeners != null)
		{
			for (final BoxListener l : listeners)
			{
				if (added)
				{
					l.boxAdded(box);
				}
				else
				{
					l.boxRemoved(box);
				}
			}
		}
	}

	public interface BoxListener
	{
		public void boxAdded(BlockBox box);

		public void boxRemoved(BlockBox box);
	}
}
