package com.dallator.xml.core.view.css.boxgroup;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.content.TargetCounterValueHandler;
import com.dallator.xml.core.view.css.content.TargetTextValueHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class supporting management of {@link BoxGroupMember} instances,
 * notification of layout entries to store into and out of the group,
 * and resetting of groups whose membership has changed. The class is held
 * by each {@link ViewRoot} instance.
 */
public class BoxGroupManager
{
	/**
	 * The registered groups. The value is Boolean 'TRUE' if the membership of
	 * the group has changed since the last call to {@link #notifyDirty()},
	 * 'FALSE' if not.
	 */
	private LinkedHashMap /*<BoxGroupMember, Boolean>*/ pendingGroups = new LinkedHashMap();
	/**
	 * Maps a key to its group; only groups registered with a key appear here.
	 */
	private Map                                groupsByKey     = new HashMap();
	ViewRoot                                  context;

	public BoxGroupManager(ViewRoot ctx)
	{
		this.context = ctx;
		// These constructors register themselves with this manager, so the new objects do not need
		// to be kept.
		new AnchorBoxGroup(this);
		new TargetCounterValueHandler(this);
		new TargetTextValueHandler(this);
		new InnerXhtmlBoxGroup(this);
	}

	public void register(BoxGroupMember group, Object key)
	{
		if (group != null)
		{
			BoxGroupMember current = null;
			if (key != null)
			{
				// Putting a group under a key already in use replaces the old group, which is then
				// detached from membership tracking.
				current = (BoxGroupMember) groupsByKey.put(key, group);
			}
			// Registering the same group again under the same key does nothing, so its dirty flag
			// is kept.
			if (group != current)
			{
				detachGroup(current);
				addGroup(group);
			}
		}
	}

	public boolean unregisterKey(Object key)
	{
		if (key != null)
		{
			return detachGroup((BoxGroupMember) groupsByKey.remove(key));
		}
		return false;
	}

	public BoxGroupMember getGroup(Object key)
	{
		return (BoxGroupMember) groupsByKey.get(key);
	}

	public void addGroup(BoxGroupMember group)
	{
		if (group != null)
		{
			// A new group starts clean; putting a group that is already present resets its flag to
			// clean.
			pendingGroups.put(group, Boolean.FALSE);
		}
	}

	public boolean removeGroup(BoxGroupMember group)
	{
		if (group != null)
		{
			// Removes every key mapping that points to this group.
			groupsByKey.values().remove(group);
			return detachGroup(group);
		}
		return false;
	}

	private boolean detachGroup(BoxGroupMember group)
	{
		if (group != null)
		{
			return pendingGroups.remove(group) != null;
		}
		return false;
	}

	/**
	 * Adds the box to or removes it from each registered group, depending on
	 * whether the group matches the box.
	 */
	public void updateMembership(BlockBox box)
	{
		if (!pendingGroups.isEmpty())
		{
			for (Iterator iter = pendingGroups.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iter.next();
				final BoxGroupMember group = (BoxGroupMember) entry.getKey();
				// The box's group set is read again on every pass, because an earlier pass may
				// have created it.
				Set illGroups = box.getGroups();
				boolean groupMatches = false;
				try
				{
					// A group that throws is treated as a non-match, so one faulty group cannot
					// stop the others from updating.
					groupMatches = group.matches(box);
				}
				catch (Exception ex)
				{
					groupMatches = false;
					context.logException(ex, "Unable to determine if box is member of a group");
				}
				if (groupMatches)
				{
					if (illGroups == null)
					{
						illGroups = new LinkedHashSet(5);
						box.setGroups(illGroups);
					}
					// The add callback runs only when the box was not already in the group, so a
					// repeated update never adds it twice.
					if (illGroups.add(group))
					{
						try
						{
							group.onBoxAdded(box);
						}
						catch (Exception ex)
						{
							context.logException(ex, "Unable to determine that a box was added to a group");
						}
						// The group is marked dirty so that notifyDirty will reset it.
						entry.setValue(Boolean.TRUE);
					}
				}
				else
				{
					if (illGroups != null && illGroups.remove(group))
					{
						try
						{
							group.onBoxRemoved(box);
						}
						catch (Exception ex)
						{
							context.logException(ex, "Unable to determine that a box was removed from a group");
						}
						entry.setValue(Boolean.TRUE);
					}
				}
			}
		}
	}

	public void removeBoxFromGroups(BlockBox box)
	{
		Set illGroups = box.getGroups();
		if (illGroups != null && !illGroups.isEmpty())
		{
			for (Iterator iter = illGroups.iterator(); iter.hasNext();)
			{
				removeFromGroup(box, (BoxGroupMember) iter.next());
			}
			// The set is cleared after the loop instead of during it, so the iteration is never
			// disturbed.
			box.setGroups(null);
		}
	}

	public void removeFromGroup(BlockBox box, BoxGroupMember group)
	{
		try
		{
			group.onBoxRemoved(box);
		}
		catch (Exception ex)
		{
			context.logException(ex, "Unable to determine that a box was removed from a group");
		}
		// Marks the group dirty, but only while it is still tracked, so a detached group is not
		// added back.
		pendingGroups.replace(group, Boolean.TRUE);
	}

	/**
	 * Membership is recorded on the box itself, not in the group.
	 */
	final static boolean isMember(BlockBox box, BoxGroupMember group)
	{
		final Set illGroups = box.getGroups();
		return illGroups != null && illGroups.contains(group);
	}

	/**
	 * Resets every group whose membership has changed since the last call.
	 */
	public void notifyDirty()
	{
		if (!pendingGroups.isEmpty())
		{
			for (Iterator iter = pendingGroups.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iter.next();
				if (((Boolean) entry.getValue()).booleanValue())
				{
					// The flag is cleared before onReset, so a change made during the reset stays
					// marked for the next call.
					entry.setValue(Boolean.FALSE);
					BoxGroupMember mbr = (BoxGroupMember) entry.getKey();
					mbr.onReset();
				}
			}
		}
	}
}
