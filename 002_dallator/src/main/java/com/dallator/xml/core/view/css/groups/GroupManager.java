package com.dallator.xml.core.view.css.groups;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.targets.TargetCountersFunction;
import com.dallator.xml.core.view.css.targets.TargetTextFunction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GroupManager {

	/**
     Container with {@code StyleGroup} as key and Boolean as value indicating
     pending changes to this group.
     */    
	private LinkedHashMap groups = new LinkedHashMap();
	
	
	/**
	 * Only groups registered with a non-null key appear here; addGroup() bypasses this map.
	 */
	private Map groupsByKey = new HashMap();
	
	
	ViewRoot viewRoot;
	
	
	public GroupManager(ViewRoot viewRoot) {
		this.viewRoot = viewRoot;
		
		// instantiate global groups
		// note: only the constructor call is necessary; the groups register
		//       themselves with this manager
		new AnchorGroup(this);
		// The order of these calls is the order of the entries in the groups map.
		new TargetCountersFunction(this);
		new TargetTextFunction(this);
		new InnerViewGroup(this); 
	}
	
	
    /**
     Registers the specified group under the specified key and adds it to the groups in use by this manager.
     @param group group to be registered; may be {@code null}, making this function a no-op
     @param key identifier of given group; may be {@code null}. If a different {@code StyleGroup} was registered
     with the specified key, that group is removed before the new group is added.
     */    	
	public void register(StyleGroup group, Object key) {
		if (group != null) {
			//a) map to key
			StyleGroup old = null;		
			if (key != null) {
				// If the same instance is already registered under this key, old equals group and
				// nothing changes, which keeps its pending flag.
				old = (StyleGroup) groupsByKey.put(key, group);
			}
			if (group != old) {
				//b) deactivate replaced group; result ignored
				deactivate(old);
				//c) add group, flag pending state 
				addGroup(group);
			}
		}
	}	

	
    /**
     Detaches the {@code StyleGroup} registered with the specified key, if any.	
     @param key unique identifier of given group
     @return <tt>true</tt> if a group was registered with the specified key and is now disconnected.	 
     */    	
	public boolean unregister(Object key) {
		if (key != null) {
			return deactivate((StyleGroup) groupsByKey.remove(key));
		}
		return false;
	}	

	
    /**
     Gets the currently registered instance of {@code StyleGroup} with the specified key, if any.
     @param key key identifying a group
     @return <tt>StyleGroup</tt> object, or <tt>null</tt>.
     */    	
	public StyleGroup getGroup(Object key) {
		return (StyleGroup) groupsByKey.get(key) ;
	}
	
	
    /**
    Adds the specified group to the groups in use by this manager, without pending changes.
    @param group group to be added; may be {@code null}, making this function a no-op
     */    	
	public void addGroup(StyleGroup group) {
		if (group != null) {
			// Re-adding an existing group resets its pending flag to false and keeps its original
			// position.
			groups.put(group, Boolean.FALSE);
		}
	}	

	
	/**
     Removes the specified group from lists in use by this manager.
     @param group {@code StyleGroup} to remove
     @return true if the group was registered with the manager.	 
     */    	
	public boolean removeGroup(StyleGroup group) {
		if (group != null) {
			// Removes only the first key mapped to this group; if it was registered under several
			// keys, the others remain.
			groupsByKey.values().remove(group);
			return deactivate(group);
		 }
		return false;
	}
	
	
	/**
     Removes the specified group from the groups in use. Returns true if it was
     in use and has been removed.
     */    	
	private boolean deactivate(StyleGroup group) {
		if (group != null) {
			return groups.remove(group) != null;
		}
		return false;
	}

 
	/**
     Reviews membership of the specified box in all current groups.
     A box that newly matches a group is added to it, a box that no longer
     matches a group is removed from it; in both cases the group is marked
     as pending for {@code flushPending()}.
     @param box box to establish membership for
     */      
	public void refresh(Box box) {
		if (!groups.isEmpty()) {
			//1) loop over groups
			Iterator iterator = groups.entrySet().iterator();
			StyleGroup group;
			boolean match;
			Map.Entry entry;
			HashSet boxGroups;
			do {
				entry = (Map.Entry) iterator.next();
				group = (StyleGroup) entry.getKey();
				// Read on every pass because an earlier match may have created and set the box's
				// set.
				boxGroups = box.getGroups();
				try {
					match = group.matches(box);
				} catch (Throwable e) {
					match = false;
					viewRoot.logException(e);
				}
				if (match) {
					if (boxGroups == null) {
						boxGroups = new HashSet(5);
						box.setGroups(boxGroups);
					}
					// The box's own set decides membership; group.add runs only on a change, so an
					// unchanged box never marks the group pending.
					if (boxGroups.add(group)) {
				        try {
							group.add(box);
				        } catch (Throwable e) {
				        	viewRoot.logException(e);
				        }
						//update needed
				        entry.setValue(Boolean.TRUE);
					}
				} else {
					if (boxGroups != null && boxGroups.remove(group)) {
						try {
							group.remove(box);
						} catch (Throwable e) {
							viewRoot.logException(e);
						}
						entry.setValue(Boolean.TRUE);
					}
				}
			} while (iterator.hasNext());
		}
	}

	
    /**
     Removes the specified box from any group in which it claims to hold membership
     and marks these groups as pending.
     @param box box to clear membership for
     */    
	public void clearMembership(Box box) {
		//retrieves groups, or null
		Set boxGroups = box.getGroups();
		if (boxGroups != null && !boxGroups.isEmpty()) {
			//remove it from each group and mark the group as pending
			Iterator iterator = boxGroups.iterator();
			StyleGroup group;
			do {
				group = (StyleGroup) iterator.next();
				
		        try {
		        	// A failing remove is logged and the loop goes on, so one group cannot leave
		        	// the box listed in the others.
		        	group.remove(box);
		        } catch (Throwable e) {
		        	viewRoot.logException(e);
		        }
		        
				assert groups.containsKey(group);
				// A put on an existing key does not change the insertion order; for a group no
				// longer in use, it would add the group back at the end.
				groups.put(group, Boolean.TRUE);
			} while (iterator.hasNext());
			//mark box as member of no group
			box.setGroups(null);
		}
	}

	
	/**
     Gets a boolean indicating whether the specified box is recorded as a member of the
     specified group.
     @param box box to look up
     @param group group to look up
     @return <tt>true</tt> if the box is a member of given group.	 
     */     
	static final boolean isMember(Box box, StyleGroup group) {
		Set boxGroups = box.getGroups();
		return boxGroups != null && boxGroups.contains(group);
	}
	
	
	/**
     Updates all pending groups by calling their {@code flush()}
     implementation individually and clears their pending state.
     */    
	public void flushPending() {
		if (!groups.isEmpty()) {
			Iterator iterator = groups.entrySet().iterator();
			StyleGroup group;
			Map.Entry entry;
			do {
				entry = (Map.Entry) iterator.next();
				if (((Boolean) entry.getValue()).booleanValue()) {
					// The flag is cleared before flush(), so changes made during the flush are
					// kept for the next call; if flush() throws, the remaining groups are not
					// processed.
					entry.setValue(Boolean.FALSE);
					group = (StyleGroup) entry.getKey();
					group.flush();
				}
			} while (iterator.hasNext());
		}
	}

	
	/**
	 * Resets the GroupManager so that all groups are empty for the next layout pass.
	 * @return <tt>true</tt> if no group held any boxes before the reset.
	 */
	public boolean reset() {
		if(groups.isEmpty()) { return true; }
		else {
			Iterator iterator = groups.entrySet().iterator();
			StyleGroup group;
			Map.Entry entry;
			boolean groupsAreClear = true;
			do {
				entry = (Map.Entry) iterator.next();
				group = (StyleGroup) entry.getKey();
				// The return value counts only AbstractGroup contents; MappedGroups are cleared
				// without affecting it. Box group sets are left untouched.
				if(group instanceof AbstractGroup) {
					AbstractGroup aGroup = (AbstractGroup) group;
					
					if(aGroup.getBoxes() != null && !aGroup.getBoxes().isEmpty()) {
						aGroup.clear();
						groupsAreClear = false;
					}
				} else if(group instanceof MappedGroup) {
					MappedGroup mGroup = (MappedGroup)group;
					mGroup.clear();
				}
				
			} while (iterator.hasNext());
			return groupsAreClear;
		}
		
	}
}
