/*
 * Keeps the setter and toggle actions of the current document's style templates bound to the key
 * binder and action pool, and reports template states through a script call named from the
 * editor's JS object. init listens to the component's "document" property. Each document change
 * unbinds the old templates, rebinds the new ones group by group, and hands later group or
 * template changes to a container listener. When the style template panel is enabled, binding or
 * unbinding a setter also queues a state change into a StyleTemplateUpdater batch run later on the
 * Swing event thread. Setters' enabled and selected changes travel through ActionStateListener to
 * StateUpdater, whose task merges them into a StyleTemplateStateStore and returns the store's full
 * state as JSON.
 */
package com.dallator.eong.styletemplates;

import com.dallator.edf.XMLAction;
import com.dallator.edf.styletemplates.StyleTemplate;
import com.dallator.edf.styletemplates.StyleTemplateContainer;
import com.dallator.edf.styletemplates.StyleTemplateGroup;
import com.dallator.edf.styletemplates.StyleTemplateManager;
import com.dallator.edf.styletemplates.StyleTemplateTools;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.action.EditorActionRegistry;
import com.dallator.eong.action.KeyBinder;
import com.dallator.eong.javascript.AbstractJavaScriptCall;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.json.JSONArray;

public class StyleTemplateHandler {
	
	private JXMLComponentExt component;
	private Editor editor;	
	private DocumentListener2 documentListener;
	private ContainerListener2 containerListener;
	private ActionStateListener actionListener;
	private EditorActionRegistry actionPool;
	/**
	 * Action id to group name for bound setter actions, read by ActionStateListener to tag state
	 * changes; null after release, which that listener checks.
	 */
	private HashMap<String, String> actionGroups;
	private StyleTemplateStateStore stateStore;
	/**
	 * The open batch: while non-null, state changes join it instead of scheduling a new one; only
	 * flushPending and release clear it.
	 */
	private StyleTemplateUpdater pendingTask;
	private StateUpdater stateUpdater;
	
	public StyleTemplateHandler(Editor editor) {
		this.editor = editor;
	}
	
	public void init() {
		// Releasing first keeps a repeated init from leaving earlier listeners registered; the
		// container listener is attached later, by DocumentListener2, once a document is set.
		release();
		component = editor.getXMLComponent();
		actionPool = editor.getActionPool();
		documentListener = new DocumentListener2();
		component.addPropertyChangeListener("document", documentListener);
		actionListener = new ActionStateListener();
		containerListener = new ContainerListener2();
		actionGroups = new HashMap<String, String>();
		stateStore = new StyleTemplateStateStore();
		stateUpdater = new StateUpdater();
		stateUpdater.attach(editor);
	}
	
	public void release() {
		// With init never run, component is null, so only the fields are cleared; otherwise both
		// listeners come off the current container and component.
		if (stateUpdater != null) {
			stateUpdater.detach();
			stateUpdater = null;
		}
		stateStore = null;
		if (null != actionGroups) {
			actionGroups.clear();
			actionGroups = null;
		}
		actionListener = null;
		if (component != null) {
			StyleTemplateManager manager = component.getEditorKit().getStyleTemplateManager();
			StyleTemplateContainer container = manager.getContainer();
			container.removeListener(containerListener);
			component.removePropertyChangeListener("document", documentListener);
		}
		containerListener = null;
		documentListener = null;
		component = null;
		actionPool = null;
		pendingTask = null;
	}
	
	private void reloadTemplates(boolean force) {
		rebuildTemplates(force);
	}
	
	private void applyGroup(StyleTemplateGroup group, boolean eongEnabled, boolean active) {
		applySetterActions(group, eongEnabled, active);
		applyToggleActions(group, active);
	}
	
	private void rebuildTemplates(boolean initializing) {
		// Any queued update is left to run; the rebuild opens a new batch for every group's state.
		flushPending(false);
	
		// Opened before the loop so every change queued by applyGroup joins this batch, which is
		// scheduled once after all groups.
		pendingTask = new StyleTemplateUpdater(editor, true);
		
		StyleTemplateManager manager = component.getEditorKit().getStyleTemplateManager();
		StyleTemplateContainer container = manager.getContainer();
		// Sorted names give the groups, and so the queued changes, a stable order; initializing
		// true binds every group, false unbinds it.
		String[] groups = sortedGroupNames(manager);
		
		boolean eongEnabled = editor.getEditorConfiguration().isAutoAddDefaultStyleTemplateActions();
		for (int i = 0; i < groups.length; i++) {
			applyGroup(container.getStyleTemplateGroup(groups[i]), eongEnabled, initializing);	
		}
		javax.swing.SwingUtilities.invokeLater(pendingTask);
	}
	
	private void queueStateChange(String templateId, String name, String groupName, boolean enabled, boolean selected, short changeType) {
		// With no open batch, this call opens one, adds the change and schedules it with
		// invokeLater; with one open, as during rebuildTemplates, the change only joins it.
		boolean queueing = pendingTask == null;
		if (queueing) {				
			pendingTask = new StyleTemplateUpdater(editor);
		}
		dispatchStateChange(templateId, name, groupName, enabled, selected, changeType);
		if (queueing) {
			javax.swing.SwingUtilities.invokeLater(pendingTask);
		}		
	}
	
	private void dispatchStateChange(String templateId, String name, String groupName, boolean enabled, boolean selected, short changeType) {		
		// -1 queues a removal, 0 a reset and 1 an update; any other value is dropped, and
		// pendingTask must be non-null here.
		switch (changeType) {
		case -1 :
			pendingTask.queueRemove(templateId, name, groupName, enabled, selected);
			break;
		case 0 :
			pendingTask.queueReset(templateId, name, groupName, enabled, selected);
			break;
		case 1 :
			pendingTask.queueUpdate(templateId, name, groupName, enabled, selected);
			break;
		}
	}
	
	void flushPending(boolean cancel) {
		// With cancel, the batch stops tracking before being forgotten; without it, an already
		// scheduled batch still runs.
		if (cancel && pendingTask != null) {
			pendingTask.stopTracking();
		}
		pendingTask = null;
	}

	private String[] sortedGroupNames(StyleTemplateManager manager) {
		String[] result = manager.getContainer().getStyleTemplateGroupNames();
		Arrays.sort(result);
		return result;
	}
	
	StyleTemplateStateStore getStateStore() {
		return stateStore;
	}
	
	/**
	 * Each change becomes [templateId, name, groupName, enabled, selected, changeType], read from
	 * a value array laid out as name, group, enabled, selected, type. A failing entry, such as a
	 * wrong type in the array, ends the loop with a warning, and the entries built so far are
	 * returned.
	 */
	static JSONArray toJsonArray(Editor editor, StyleTemplateChangeLog log) {
		JSONArray result = new JSONArray();
		
		try {
			for (Map.Entry change : log.getChanges().entrySet()) {
				Object[] data = (Object[])change.getValue();
				String templateId 		= (String)change.getKey();
				String name 			= (String)data[0];
				String groupName 		= (String)data[1];
				boolean enabled 		= (Boolean)data[2];
				boolean selected 		= (Boolean)data[3];
				short	changeType 		= (Short)data[4];
				
				JSONArray array = new JSONArray();
				array.put(templateId);
				array.put(name);
				array.put(groupName);
				array.put(enabled);
				array.put(selected);
				array.put(changeType);
								
				result.put(array);
				
				editor.getLogger().finest("StyleTemplateState changed: [" + templateId + ", " + name + ", " + groupName + ", " + enabled + ", " + selected + ", " + changeType + "]");
			}
		} catch (Exception ex) {
			editor.getLogger().warning(ex.getMessage());
		}	
		
		return result;
	}
	private void applySetterActions(StyleTemplateGroup group, boolean eongEnabled, boolean active) {
		List setters = StyleTemplateTools.getSetterActions(group, eongEnabled);
		if (setters != null) {
			for (int i = 0; i < setters.size(); i++) {
				applyAction(group, (XMLAction)setters.get(i), active);
			}	
		}
	}
	
	private void applyAction(StyleTemplateGroup group, XMLAction action, boolean active) {
		String actionName = action.getId();
		if (active) {
			// Binds only an id the pool lacks, so an id already present is neither rebound,
			// listened to again, nor regrouped; the state change below is still queued.
			if (actionPool.getAction(actionName) == null) {
				bindAction(action);
				if (editor.getEditorConfiguration().isStyleTemplatePanelEnabled()) {
					// listen to state changes
					action.addPropertyChangeListener(actionListener);
				}				
				actionGroups.put(actionName, group.getName());
			}			
		} else {
			// Unbinding and listener removal run unconditionally; actionGroups is null-checked
			// because release sets it to null.
			unbindAction(action);
			action.removePropertyChangeListener(actionListener);
			if (actionGroups != null) {
				actionGroups.remove(actionName);
			}
		}
		int changeType = active ? 1 : -1;
		if (editor.getEditorConfiguration().isStyleTemplatePanelEnabled()) {
			queueStateChange(actionName, action.getName(), group.getName(), action.isEnabled(), action.getSelectedState(), (short)changeType);
		}		
	}
	
	private void applyToggleActions(StyleTemplateGroup group, boolean active) {
		// Toggle actions are only bound or unbound: they get no group entry, no listener and no
		// state change.
		List toggleActions = StyleTemplateTools.getToggleActions(group);
		if (toggleActions != null) {
			for (int i = 0; i < toggleActions.size(); i++) {
				applyActionState((XMLAction) toggleActions.get(i), active);
			}
		}	
	}
	
	private void applyActionState(XMLAction action, boolean active) {
		if (active) {
			bindAction(action);
		} else {
			unbindAction(action);
		}
	}
	
	private void bindAction(XMLAction action) {
		KeyBinder binder = editor.getXMLComponent().getKeyBinder();
		String actionName = action.getId();
		binder.bind(actionName, action);
		actionPool.addAction(actionName, action);
	}
	
	private void unbindAction(XMLAction action) {
		KeyBinder binder = editor.getXMLComponent().getKeyBinder();
		String actionName = action.getId();
		binder.unbind(actionName, action);
		actionPool.removeAction(actionName, (Action) action);
	}
	
	private class DocumentListener2 implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// For an old document, container events stop and then its templates are unbound. For a
			// new one, templates are bound first and the listener attached after, so the rebuild's
			// own additions do not reach it.
			if (evt.getOldValue() != null) {
				StyleTemplateManager manager = component.getEditorKit().getStyleTemplateManager();
				StyleTemplateContainer container = manager.getContainer();
				
				container.removeListener(containerListener);
				reloadTemplates(false);
			}
			if (evt.getNewValue() != null) {				
				reloadTemplates(true);
				StyleTemplateManager manager = component.getEditorKit().getStyleTemplateManager();
				StyleTemplateContainer container = manager.getContainer();
				
				container.addListener(containerListener);
			}
		}	
	};
	
	private class ContainerListener2 implements StyleTemplateContainer.StyleTemplateContainerListener {

		@Override
		public void containerChanged(StyleTemplateContainer.StyleTemplateContainerEvent event) {
			// Get configuration and apply to new template set
			boolean eongAction = editor.getEditorConfiguration().isAutoAddDefaultStyleTemplateActions();
							
			// An event carries a group, one template or a list, and each case reapplies the whole
			// owning group with isAdded. A list of three templates in one group applies that group
			// three times: later additions skip setters already pooled, yet still queue their
			// state changes.
			if (event.getGroup() != null) {
				applyGroup(event.getGroup(), eongAction, event.isAdded());
			} else {			
				StyleTemplate addedTemplate = event.getTemplate();
				if (addedTemplate != null) {
					applyGroup(addedTemplate.getGroup(), eongAction, event.isAdded());
				} else {
					List templates = event.getTemplates();
					boolean added = event.isAdded();
					if (templates != null) {
						for (int i = 0; i < templates.size(); i++) {
							StyleTemplate current = (StyleTemplate) templates.get(i);
							applyGroup(current.getGroup(), eongAction, added);
						}
					}
				}	
			}
		}	
	};
	
	//-- Action listening for changing states  --
	
	private class ActionStateListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			XMLAction action  = (XMLAction)evt.getSource(); 
			
			if (actionGroups != null) {
				String propertyName = evt.getPropertyName();
				// Only "enabled" and "SelectedState" are forwarded; the group name is null for
				// actions absent from actionGroups.
				if (propertyName.equals("enabled") || propertyName.equals("SelectedState")) {
					String actionName = action.getId();
					String groupName = actionGroups.get(actionName);
					stateUpdater.enqueue(actionName, action.getName(), groupName, action.isEnabled(), action.getSelectedState());
				}
			}
		}
	}
		
	private class StateUpdater extends AbstractJavaScriptCall<Object[]> {

		public StateUpdater() {
			super(editor.getJSObjectName() + ".updateStyleTemplateStates");
		}

		public void enqueue(String actionName, String name, String groupName, boolean enabled, boolean selected) {
			// Always puts change type 0 in the last slot, so process sends these entries to
			// addNoChange.
			post(new Object[] {actionName, name, groupName, enabled, selected, (short) 0});			
		}
	
		@Override
		protected Computation<Object[], ?> createTask() {
			return new StateUpdateTask();
		}
		
		private class StateUpdateTask extends Computation<Object[], JSONArray> {
			
			StyleTemplateChangeLog changeLog;
			
			public StateUpdateTask() {
				changeLog = new StyleTemplateChangeLog();
			}
			
			@Override
			public void process(Object[] evt) {
				switch((Short)evt[evt.length - 1]) {
					case 1 :
						changeLog.addUpdate((String)evt[0], (String)evt[1], (String)evt[2], (Boolean)evt[3], (Boolean)evt[4]);
						break;
					case -1 :
						changeLog.addDelete((String)evt[0], (String)evt[1], (String)evt[2], (Boolean)evt[3], (Boolean)evt[4]);						
						break;
					case 0 :
						changeLog.addNoChange((String)evt[0], (String)evt[1], (String)evt[2], (Boolean)evt[3], (Boolean)evt[4]);						
						break;
				}
			}		
						
			@Override
			protected JSONArray compute() {
				// Changes are merged into the store without being removed from the log, then the
				// whole store is snapshotted with type 0, so the JSON carries every stored
				// template and not only the changed ones. An inactive log, no changes or an empty
				// snapshot yield null.
				if (changeLog.isTracking() && !changeLog.hasNoChanges()) {
					// update/merge into state store
					getStateStore().drainStates(changeLog, false);
					// create snapshot for most recent changes
					StyleTemplateChangeLog eventLog = getStateStore().snapshot((short) 0);
					
					JSONArray stateUpdate = toJsonArray(editor, eventLog);	
					if (stateUpdate != null && stateUpdate.length() > 0) {
						return stateUpdate;
					}	
				}
				return null;
			}
		}
	}
}
