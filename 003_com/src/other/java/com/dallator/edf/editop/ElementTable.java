/*
 * Builds a two-level list model. The top level holds the groups that currently have content, and
 * each entry is itself a list model of that group's items, shown through labels. Groups are
 * registered with addGroup, but nothing becomes visible until update rebuilds the visible group
 * list and fires a change event. Indices passed to the lookup methods refer to the visible groups,
 * not to the order of registration.
 */
package com.dallator.edf.editop;

import com.dallator.util.StringUtil;
import com.dallator.util.swing.AbstractListModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class ElementTable extends AbstractListModel
{
	private final ArrayList groups = new ArrayList();
	/**
	 * Rebuilt by update; holds one GroupModel for each registered group whose contents are a
	 * non-empty List.
	 */
	private final ArrayList visibleGroups = new ArrayList();

	/**
	 * Neither fires an event nor changes visibleGroups; update must be called afterwards for the
	 * new group to appear.
	 */
	public void addGroup(ElementGroup aGroup)
	{
		if (aGroup != null) {
			groups.add(aGroup);
		}
	}

	public void removeAllGroups()
	{
		groups.clear();
	}

	@Override
	public Object getElementAt(int aIndex)
	{
		return visibleGroups.get(aIndex);
	}

	public Object getElementAt(int aGroupIndex, int aElementIndex)
	{
		return ((GroupModel) visibleGroups.get(aGroupIndex)).getItem(aElementIndex);
	}

	/**
	 * Returns the first match as {groupIndex, elementIndex}, comparing with equals against the raw
	 * items rather than their labels; returns null when the argument is null or nothing matches.
	 */
	public int[] getElementIndices(Object aElement)
	{
		if (aElement != null) {
			int tempGroupCount = getSize();
			for (int g = 0; g < tempGroupCount; g++) {
				ListModel tempGroupModel = (ListModel) getElementAt(g);
				if (tempGroupModel != null) {
					int tempElementCount = tempGroupModel.getSize();
					for (int e = 0; e < tempElementCount; e++) {
						if (aElement.equals(getElementAt(g, e))) {
							return new int [] {g, e};
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public int getSize()
	{
		return visibleGroups.size();
	}

	public String getGroupName(int aIndex)
	{
		return ((GroupModel) visibleGroups.get(aIndex)).getName();
	}

	public void update()
	{
		visibleGroups.clear();
		int tempGroupCount = groups.size();
		for (int i = 0; i < tempGroupCount; i++) {
			ElementGroup tempGroup = (ElementGroup) groups.get(i);
			GroupContents tempItemList = tempGroup.getContents();
			if (tempItemList != null) {
				Collection tempContent = tempItemList.getItems();
				// Groups with null, empty or non-List contents are skipped, so a group's visible
				// index can be lower than its registration index.
				if (tempContent != null && !tempContent.isEmpty() && tempContent instanceof List) {
					visibleGroups.add(new GroupModel((List) tempContent, tempGroup));
				}
			}
		}
		fireContentsChanged(0, visibleGroups.size() - 1);
	}


	private static final class GroupModel implements ListModel
	{
		private final List items;
		private final ElementGroup group;
		private final String name;
		private ArrayList labels;

		public GroupModel(List aItems, ElementGroup aGroup)
		{
			items = aItems;
			group = aGroup;
			name = aGroup.getName();
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Listener registration is ignored; this model never fires events.
		 */
		@Override
		public void addListDataListener(ListDataListener aListener)
		{
		}

		@Override
		public void removeListDataListener(ListDataListener aListener)
		{
		}

		@Override
		public Object getElementAt(int aIndex)
		{
			// Labels are computed on first access and cached for the life of this model; update
			// creates new models, so labels are recomputed only then.
			buildLabels();
			return labels.get(aIndex);
		}

		public Object getItem(int aIndex)
		{
			return items.get(aIndex);
		}

		@Override
		public int getSize()
		{
			return items.size();
		}

		@Override
		public String toString()
		{
			return name;
		}

		private void buildLabels()
		{
			if (labels == null) {
				int tempSize = items.size();
				labels = new ArrayList(tempSize);
				for (int i = 0; i < tempSize; i++) {
					String tempLabel = group.getLabel(items.get(i));
					if (StringUtil.hasText((CharSequence) tempLabel)) {
						labels.add(tempLabel);
					}
					else {
						// Fallback when the group gives no text label: the group name plus the
						// 1-based position, e.g. the third item of a group named "Table" becomes
						// "Table 3".
						labels.add(name + " " + (i + 1));
					}
				}
			}
		}
	}
}
