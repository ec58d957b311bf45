/*
 * Keeps the last known name, enabled and selected state of style templates, grouped by group name,
 * with both levels in insertion order. drainStates applies a change log: type 1 adds a template or
 * updates it if already present, 0 updates only existing ones, and -1 removes. snapshot turns the
 * whole store back into a change log in which every entry carries one chosen type.
 */
package com.dallator.eong.styletemplates;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class StyleTemplateStateStore {

	// group name to groupstates
	private LinkedHashMap<String, GroupStates> groupStates;
	
	StyleTemplateStateStore() {
		groupStates = new LinkedHashMap<String, GroupStates>();
	}
	
	/**
	 * Each value array is [name, groupName, enabled, selected, changeType], keyed by template id.
	 * An entry reports true when its change found nothing to act on or its type is unknown, and
	 * with doRemove only those entries leave the log, through the iterator.
	 */
	void drainStates(StyleTemplateChangeLog changeLog, boolean doRemove) {
		Iterator<Map.Entry<String, Object[]>> it = changeLog.getChanges().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object[]> change = it.next();
			Object[] data = change.getValue();
			String templateId 		= change.getKey();
			String name 			= (String)data[0];
			String groupName 		= (String)data[1];
			boolean enabled 		= (Boolean)data[2];
			boolean selected 		= (Boolean)data[3];
			short	changeType 		= (Short)data[4];
			
			boolean drained = true;
			switch (changeType) {
			case -1 :
				drained = removeState(groupName, templateId);
				break;
			case 0 :
				drained = updateState(groupName, templateId, name, enabled, selected);				
				break;
			case 1 :
				drained = addState(groupName, templateId, name, enabled, selected);				
				break;
			}
			if (drained && doRemove) {
				// remove data
				it.remove();
			}
		}
	}

	/**
	 * Creates the group on its first add; adds always report false, so a draining log never drops
	 * them.
	 */
	private boolean addState(String groupName, String templateId, String name, boolean enabled, boolean selected) {
		GroupStates states = groupStates.get(groupName);
		if (states == null) {
			states = new GroupStates();
			groupStates.put(groupName, states);
		}
		return states.addTemplate(templateId, name, enabled, selected);	
	}
	
	private boolean removeState(String groupName, String templateId) {
		GroupStates states = groupStates.get(groupName);
		if (states == null) {
			// An unknown group counts as nothing to remove; group entries emptied by removals stay
			// in the map and add nothing to snapshots.
			return true;
		}
		return states.removeTemplate(templateId);
	}
	
	private boolean updateState(String groupName, String templateId, String name, boolean enabled, boolean selected) {
		GroupStates states = groupStates.get(groupName);
		// A type 0 change never creates state: for an unknown group or template it is reported as
		// not applied.
		if (states == null) {
			return true;
		}
		return states.updateTemplate(templateId, name, enabled, selected);	
	}
	
	StyleTemplateChangeLog snapshot(short withChangeType) {
		// An unknown change type gives an empty log, since collectGroup's switch adds nothing for
		// it.
		StyleTemplateChangeLog snapshot = new StyleTemplateChangeLog(); 
		for (Map.Entry<String, GroupStates> entry : groupStates.entrySet()) {
			collectGroup(snapshot, entry.getKey(), entry.getValue(), withChangeType);
		}
		return snapshot;
	}
	
	private void collectGroup(StyleTemplateChangeLog changeLog, String groupName, GroupStates states, short changeType) {
		for (Map.Entry<String, TemplateState> entry : states.templates.entrySet()) {
			String templateId = entry.getKey();
			TemplateState state = entry.getValue();
			
			switch (changeType) {
			case 1 :
				changeLog.addUpdate(templateId, state.name, groupName, state.enabled, state.selected);
				break;
			case -1 :
				changeLog.addDelete(templateId, state.name, groupName, state.enabled, state.selected);						
				break;
			case 0 :
				changeLog.addNoChange(templateId, state.name, groupName, state.enabled, state.selected);						
				break;
			}
		}	
	}
	
	private class GroupStates {
		
		// template id to templatestate
		private LinkedHashMap<String, TemplateState> templates;
		
		private GroupStates() {
			templates = new LinkedHashMap<String, TemplateState>();
		}
		
		private boolean addTemplate(String templateId, String name, boolean enabled, boolean selected) {
			TemplateState state = templates.get(templateId);
			// The known id keeps its position in the map while its name and flags are overwritten.
			if (state != null) {
				// convert add call to update call
				return updateTemplate(templateId, name, enabled, selected);
			}
			templates.put(templateId, new TemplateState(name, enabled, selected));
			return false;
		}
		
		private boolean removeTemplate(String templateId) {
			TemplateState state = templates.get(templateId);
			if (state == null) {
				// nothing to remove
				return true;
			}
			templates.remove(templateId);
			return false;
		}

		private boolean updateTemplate(String templateId, String name, boolean enabled, boolean selected) {
			TemplateState state = templates.get(templateId);
			if (state == null) {
				// nothing to update
				return true;
			}
			state.setName(name);
			state.setSelected(selected);
			state.setEnabled(enabled);
			return false;
		}
	}

	/**
	 * Mutable holder; the store reads its fields directly, and updateTemplate changes them in
	 * place.
	 */
	private class TemplateState {
		
		private String name;
		private boolean enabled;
		private boolean selected;
		
		public TemplateState(String name, boolean enabled, boolean selected) {
			this.name = name;
			this.enabled = enabled;
			this.selected = selected;
		}

		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public boolean getSelected() {
			return this.selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public boolean getEnabled() {
			return this.enabled;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
