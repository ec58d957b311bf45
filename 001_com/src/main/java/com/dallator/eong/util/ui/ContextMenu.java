package com.dallator.eong.util.ui;

import com.dallator.edf.ContextActionManager;
import com.dallator.edf.XMLAction;
import com.dallator.edf.spellcheck.SpellCheckMenuItemBuilder;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.EditorConfiguration;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.util.action.ActionToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.swing.ScrollableMenu;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup menu whose entries are built from a JSON context menu configuration
 * and the actions that are available at the current caret position or
 * selection.
 * 
 * This class defines keys that mark the places of the special submenus
 * (spell check suggestions, synonyms, font families) in the context menu
 * configuration.
 */
public class ContextMenu
	extends JPopupMenu
{
	/**
	 * Key marking the place of the thesaurus submenu in the context menu
	 * configuration
	 */
	public static final String THESAURUS_CONTEXT_KEY = "thesaurus-context";
	
	/**
	 * Key marking the place of the spell check submenu in the context menu
	 * configuration
	 */
	public static final String SPELLCHECK_CONTEXT_KEY = "spellcheck-context";

	/**
	 * Key marking the place of the font family entries in the context menu
	 * configuration
	 */
	public static final String FONT_FAMILY_CONTEXT_KEY = "font-family-context";
	
	/** logger name for logging output */
	private static final String LOG_NAME = "ContextMenu";

	/** thread locking object */
	private static final Object LOCK = new Object();

	/** the editor this contextMenu is attached to */
	private Editor editor = null;

	/** xhtmleditor configuration settings */
	private EditorConfiguration editorConfiguration = null;
	
	/** configuration data for the context menu */
	private JSONObject contextMenuConfig = null;

	/** action configuration data */
	private JSONObject itemDefinitions = null;

	/** list of menu entry aktions */
	private ArrayList items = null;

	/** components that had at least one entry */
	private HashSet componentsWithEntries = new HashSet();

	/** the custom icons (for menu entries) fetched from xhtmleditorkit */
	private HashMap<String, Icon> customIcons = null;

	/**
	 * Creates a new ContextMenu object.
	 */
	public ContextMenu(Editor editor)
	{
		this.editor = editor;
		this.editorConfiguration = editor.getEditorConfiguration();
	}

	
	public void setContextMenuJSON(String jsonString) throws JSONException
	{
		// A JSON string wrapped in parentheses has its first and last characters stripped before
		// parsing, so "({...})" becomes "{...}". Only the leading "(" is checked, and the last
		// character is dropped whatever it is.
		if (jsonString.startsWith("("))
			jsonString = jsonString.substring(1, jsonString.length() - 1);
		
		JSONObject json = new JSONObject(jsonString);
		Iterator it = json.keys();
		for (; it.hasNext();)
		{
			// Every top-level value must be a JSON object, or getJSONObject throws. The first one
			// that holds a "contextmenu" entry wins, and later ones are never read.
			JSONObject data = json.getJSONObject(it.next().toString());
			if (data.has("contextmenu"))
			{
				this.contextMenuConfig = data.getJSONObject("contextmenu");
				break;
			}
		}
	}

	public boolean hasEntries()
	{
		if (getSubElements().length > 0)
			return true;
		return false;
	}
	
	/**
	 * creates the contextmenu items
	 */
	public void createMenu()
	{
		XHTMLEditorKitExt editorKit = this.editor.getXHTMLEditorKitExt();

		this.customIcons = editorKit.getCustomIcons();
		
		// remove old items
		this.removeAll();

		// fetch available actions for this cursor position
		ContextActionManager manager = editorKit.getContextActionManager();
		// A null selection yields an empty allowed set, so only the special submenu keys can
		// produce entries.
		BoundaryContainer selection = editorKit.getComponent().getCaret().getSelection();
		HashSet allowedActions = null;

		if ( selection == null)
		{
			allowedActions = new HashSet();
		}
		else if (selection.getStartBoundaryPoint().compareTo(selection.getEndBoundaryPoint()) == 0)
		{
			// single point
			allowedActions = manager.getContextActions( selection.getStartBoundaryPoint());
		}
		else
		{
			// selection over 1 or more elements
			allowedActions = manager.getContextActions( selection);
		}
		
		ActionMenuBuilder actionMenuBuilder = new ActionMenuBuilder(editorKit, editor, allowedActions);
        actionMenuBuilder.setGroup(null);
        actionMenuBuilder.setTargetPopup(this);

        // Without both a context menu configuration and an action configuration the popup stays
        // empty after removeAll.
        if (this.contextMenuConfig != null && editorConfiguration.getActionConfig() != null)
        {
          this.itemDefinitions = editorConfiguration.getActionConfig();

          if (contextMenuConfig != null)
          {
            Iterator it = new java.util.TreeSet<String>(this.contextMenuConfig.keySet()).iterator();

            for (; it.hasNext(); )
            {
              String itemKey = it.next().toString();

              Object groupEntry = null;
              try
              {
                // A malformed branch is printed and skipped, so one bad top-level entry does not
                // stop the remaining keys from being processed.
                addMenuEntries(contextMenuConfig.getJSONObject(itemKey), actionMenuBuilder, editorKit, allowedActions, this);
              }
              catch (JSONException ex)
              {
                ex.printStackTrace();
              }
            }
          }
        }

	}

	/**
	 * adds menu items for a configuration node
	 *
	 * @param config JSONObject
	 * @param actionMenuBuilder ActionMenuBuilder
	 * @param editorKit XHTMLEditorKitExt
	 * @param allowedActions HashSet
	 * @param newMenu JComponent
	 * @throws JSONException
	 */
	private void addMenuEntries(JSONObject config, ActionMenuBuilder actionMenuBuilder, XHTMLEditorKitExt editorKit, HashSet allowedActions, JComponent newMenu) throws JSONException {


		// is the element a menu
		if (config.has("actions")) {

			// The names come back in configuration order, with duplicates dropped by the set, so
			// each action appears at most once per call.
			LinkedHashSet availableEntries = collectActionNames(config, actionMenuBuilder, editorKit, allowedActions, newMenu);

			// separate from entries added earlier to the same menu
			if (componentsWithEntries.contains(newMenu) &&
						!availableEntries.isEmpty()) {

				if (newMenu instanceof JMenu) {
					if (((JMenu) newMenu).getItemCount() > 0) {
						((JMenu) newMenu).addSeparator();
					}
				} else if (newMenu instanceof ContextMenu) {
					if (((ContextMenu) newMenu).getSubElements().length > 0) {
						((ContextMenu) newMenu).addSeparator();
					}
				}
				componentsWithEntries.remove(newMenu);
			}

			if (!availableEntries.isEmpty()) {

				componentsWithEntries.add(newMenu);

				// action names
				for (String actionName : (LinkedHashSet<String>) availableEntries) {

					// check for special menus
					if (actionName.equalsIgnoreCase("thesaurus-context")) {
						JMenu thesaurusMenu = createThesaurusMenu();
						if (thesaurusMenu != null) {
							newMenu.add(thesaurusMenu);
						}
					} else if (actionName.equalsIgnoreCase("spellcheck-context")) {
						JMenu spellCheckMenu = createSpellCheckMenu();
						if (spellCheckMenu != null) {
							newMenu.add(spellCheckMenu);
						}
					} else if (actionName.equalsIgnoreCase("font-family-context")) {
						// the font family items are added directly to the current menu
						if (newMenu instanceof ScrollableMenu) {
							createFontFamilyMenu((ScrollableMenu) newMenu);
						}
					} else {

						// The builder checks availability again and reads the title, so a name
						// that passed collection can still be left out here.
						actionMenuBuilder.addActionItem(actionName);
					}
				}

			}
		}
		else if (config.has("submenus")) {
			LinkedHashSet submenus = this.collectSubmenus(config, actionMenuBuilder, editorKit, allowedActions, newMenu);

			// check for separator
			if (componentsWithEntries.contains(newMenu) &&
					!submenus.isEmpty()) {
				// Exact class comparison is used here, so a ScrollableMenu target gets no
				// separator in this branch, unlike the instanceof checks in the actions branch.
				if (newMenu.getClass() == JMenu.class) {
						if (((JMenu) newMenu).getItemCount() > 0) {
							((JMenu) newMenu).addSeparator();
						}
					} else if (newMenu.getClass() == ContextMenu.class) {
						if (((ContextMenu) newMenu).getSubElements().length > 0) {
							((ContextMenu) newMenu).addSeparator();
						}
				}
				componentsWithEntries.remove(newMenu);
			}

			// add submenus to parent
			if (!submenus.isEmpty()) {

				componentsWithEntries.add(newMenu);

				for (JMenu subMenu : (LinkedHashSet<JMenu>) submenus) {
					newMenu.add(subMenu);
				}

			}
		}
		else
		{

			// A node with neither "actions" nor "submenus" is treated as a container of groups or
			// nested nodes and walked recursively.
			addGroupedEntries(config, actionMenuBuilder, editorKit, allowedActions, newMenu);

		}
	}

	/**
	 * collect availabe menu entry names by
	 * evaluating json branch
	 *
	 * @param config JSONObject
	 * @param actionMenuBuilder ActionMenuBuilder
	 * @param editorKit XHTMLEditorKitExt
	 * @param allowedActions HashSet
	 * @param newMenu JComponent
	 * @return LinkedHashSet
	 * @throws JSONException
	 */
	private LinkedHashSet collectActionNames(JSONObject config, ActionMenuBuilder actionMenuBuilder, XHTMLEditorKitExt editorKit,
		HashSet allowedActions, JComponent newMenu) throws JSONException {

		LinkedHashSet availables = new LinkedHashSet();

		// config keys (node id's at this level)
		Iterator it = new java.util.TreeSet<String>(config.keySet()).iterator();
		for (; it.hasNext(); ) {
			// json id entry
			String key = it.next().toString();
			// Each key at this level must map to an object whose entries are either action-name
			// strings or nested objects that are collected recursively.
			JSONObject entry = config.getJSONObject(key);

			Iterator groupit = new java.util.TreeSet<String>(entry.keySet()).iterator();
			for (; groupit.hasNext(); ) {

				String nodeID = groupit.next().toString();

				// nested object case
				JSONObject nodeData = entry.optJSONObject(nodeID);
				if (nodeData != null) {

					// collect subentries
					LinkedHashSet entrySet = this.collectActionNames(nodeData, actionMenuBuilder,
						editorKit, allowedActions, newMenu);

					// fetch names
					Object[] entryArr = entrySet.toArray();
					for (int i = 0; i < entryArr.length; i++) {

						String actionName = entryArr[i].toString();

						// check for special menus
						if (actionName.equalsIgnoreCase("thesaurus-context") ||
									actionName.equalsIgnoreCase("spellcheck-context") ||
									actionName.equalsIgnoreCase("font-family-context")) {
								availables.add(actionName);
								continue;
						}

						// check for real action
						if (actionMenuBuilder.isAvailable(actionName)) {
							availables.add(actionName);
						}

				    }

				} else {

					// add actionname to internal
					// list if action is in the
					// set of allowed actions
					String actionName = entry.getString(nodeID);

					// check for special menus
					if (actionName.equalsIgnoreCase("thesaurus-context") ||
							actionName.equalsIgnoreCase("spellcheck-context") ||
							actionName.equalsIgnoreCase("font-family-context")) {
						availables.add(actionName);
						continue;
					}

					// check for real action
					if (actionMenuBuilder.isAvailable(actionName)) {
						availables.add(actionName);
					}
				}

			}

		}

		return availables;

	}

	/**
	 * collect availabe submenus by
	 * evaluating json branch
	 *
	 * @param config JSONObject
	 * @param actionMenuBuilder ActionMenuBuilder
	 * @param editorKit XHTMLEditorKitExt
	 * @param allowedActions HashSet
	 * @param newMenu JComponent
	 * @return LinkedHashSet
	 * @throws JSONException
	 */
	private LinkedHashSet collectSubmenus(JSONObject config, ActionMenuBuilder actionMenuBuilder, XHTMLEditorKitExt editorKit,
		HashSet allowedActions, JComponent newMenu) throws JSONException {

		LinkedHashSet finalMenuEntries = new LinkedHashSet();

		// This counter is never advanced or read.
		int menuseq = 0;

		// config keys (node id's at this level)
		Iterator it = new java.util.TreeSet<String>(config.keySet()).iterator();
		for (; it.hasNext(); ) {
			// json id entry
			String key = it.next().toString();
			JSONObject entry = config.getJSONObject(key);

			Iterator groupit = new java.util.TreeSet<String>(entry.keySet()).iterator();
			for (; groupit.hasNext(); ) {
				JSONObject submenus = entry.getJSONObject(groupit.next().toString());

				Iterator submenusit = new java.util.TreeSet<String>(submenus.keySet()).iterator();
				for (; submenusit.hasNext(); ) {
					JSONObject menuInfo = submenus.getJSONObject(submenusit.next().toString());

					// submenus must have a name
					if (menuInfo.has("name")) {

						// create a submenu with the available
						// action names at node
						String menuName = editor.getLocaleCodeFromString(menuInfo.getString("name"));

						ScrollableMenu subMenu = new ScrollableMenu(menuName);

						// populate actionMenuBuilder with action components
						ActionMenuBuilder subActionMenuBuilder = new ActionMenuBuilder(editorKit, editor, allowedActions);
						subActionMenuBuilder.setGroup(null);
						subActionMenuBuilder.setTargetMenu(subMenu);

						// The recursion fills the submenu through its own builder, which targets
						// the submenu instead of the popup.
						addMenuEntries(menuInfo, subActionMenuBuilder, editorKit, allowedActions, subMenu);

						// keep the submenu only if it has more than two items
						if ((subMenu.getItemCount()-2) > 0) {
							finalMenuEntries.add(subMenu);
						}

					}

				}

			}

		}

		return finalMenuEntries;
	}

	/**
	 * adds menu items marked as group
	 *
	 * @param config JSONObject
	 * @param actionMenuBuilder ActionMenuBuilder
	 * @param editorKit XHTMLEditorKitExt
	 * @param allowedActions HashSet
	 * @param newMenu JComponent
	 */
	private void addGroupedEntries(JSONObject config, ActionMenuBuilder actionMenuBuilder, XHTMLEditorKitExt editorKit,
		HashSet allowedActions, JComponent newMenu) throws JSONException {

		Iterator it = new java.util.TreeSet<String>(config.keySet()).iterator();
		for (; it.hasNext(); ) {
			String key = it.next().toString();

			// skip the name entry
			if (key.equals("name")) {
				continue;
			}

			// Any key containing "group" sets the builder's group, so the member actions become
			// available when the group name itself is allowed.
			if (key.indexOf("group") != -1) {

				// The group stays set on the shared builder after this key, so it also affects
				// later siblings and keys processed afterwards.
				actionMenuBuilder.setGroup(key);

				// process group
				JSONObject groupMembers = config.getJSONObject(key);
				// The group is entered when any of its member entries is available.
				LinkedHashSet availableEntries = this.collectActionNames(groupMembers, actionMenuBuilder, editorKit,
					allowedActions, newMenu);
				if (!availableEntries.isEmpty()) {
					this.addMenuEntries(groupMembers, actionMenuBuilder, editorKit, allowedActions, newMenu);
				}

			}
			else
			{

				// recurse
				this.addMenuEntries(config.getJSONObject(key), actionMenuBuilder, editorKit, allowedActions, newMenu);

			}

		}

	}

	/**
	 * create the spellcheck menu
	 *
	 * @return JMenu
	 */
	private JMenu createSpellCheckMenu() {

		JXMLComponentExt jxmlComponent = editor.getXMLComponent();

		SpellCheckMenuItemBuilder builder = jxmlComponent.getSpellChecker().getMenuItemBuilder();
		BoundaryPoint dot = jxmlComponent.getCaret().getMinBoundaryPoint();

		// Returns null when the word at the caret is not marked wrong, so no spell check submenu
		// is added.
		if (!builder.isMarkedWrong(dot)) {
			return null;
		}

		// get suggestions
		Action[] suggestions = builder.getSuggestionActions(dot);

		JMenu spellCheckMenu = new JMenu(editor.getLocaleCodeFromString("L_SUGGESTIONS"));
		if ((suggestions != null) && (suggestions.length > 0))
		{

			for (int i = 0; i < suggestions.length; i++)
			{
				spellCheckMenu.add(new JMenuItem(suggestions[i]));
			}

			// The separator divides the suggestions from the ignore and dictionary entries. It is
			// only added when there are suggestions.
			spellCheckMenu.addSeparator();

		}

		Action ignoreAllAction = builder.getIgnoreAllAction(editor.getLocaleCodeFromString("L_IGNORE_ALL"), dot);
		Action addToDictionaryAction = builder.getAddToDictionaryAction(editor.getLocaleCodeFromString("L_ADD_TO_DICTIONARY"), dot);

		if ((ignoreAllAction != null) || (addToDictionaryAction != null))
		{
			if (ignoreAllAction != null)
			{
				spellCheckMenu.add(new JMenuItem(ignoreAllAction));
			}

			if (addToDictionaryAction != null)
			{
				spellCheckMenu.add(new JMenuItem(addToDictionaryAction));
			}

		}

		// disable menu in comparison mode
		spellCheckMenu.setEnabled( !this.editor.getAPIWrapper().isComparisonMode());

		return spellCheckMenu;
	}
	
	/**
	 * adds the font family items to the given menu
	 *
	 * @param newMenu ScrollableMenu
	 * @return JMenu
	 */
	private JMenu createFontFamilyMenu(ScrollableMenu newMenu)
	{
		JCheckBoxMenuItem defaultMi = new JCheckBoxMenuItem(editor.getLocaleCode().getLocalizedString("L_DEFAULT_VALUE_TEXT"));
		// A fresh action is created and registered with the kit on every menu build, replacing any
		// earlier action under the same name.
		XHTMLEditorKit.SetFontFamilyAction defaultSffa = new XHTMLEditorKit.SetFontFamilyAction(
				"font-family-default",
				false, 
				editor.getXHTMLEditorKitExt(), editor.getLocaleCode().getLocalizedString("L_DEFAULT_VALUE_TEXT"), "[Default]");
		ActionToolkit.synchronize(defaultSffa, "SelectedState", defaultMi);
		this.editor.getXHTMLEditorKitExt().putAction(defaultSffa);
		defaultMi.setAction(defaultSffa);
		
		newMenu.add(defaultMi);

		if (editor.getEditorConfiguration().isUseSystemFonts())
		{
			String[] familyNames = EditorUtilities.getFontFamilies();
			if (familyNames != null)
			{
				JCheckBoxMenuItem[] mis = new JCheckBoxMenuItem[familyNames.length];
				for (int i=0; i<familyNames.length; i++)
				{
					mis[i] = new JCheckBoxMenuItem(familyNames[i]);
					XHTMLEditorKit.SetFontFamilyAction sffa = new XHTMLEditorKit.SetFontFamilyAction(familyNames[i], false, editor.getXHTMLEditorKitExt(), familyNames[i], familyNames[i]);
					ActionToolkit.synchronize(sffa, "SelectedState", mis[i]);
					this.editor.getXHTMLEditorKitExt().putAction(sffa);
					mis[i].setAction(sffa);
					newMenu.add(mis[i]);
				}
			}
		}
		else
		{
			java.util.HashMap fontMappings = editor.getEditorConfiguration().getFontMappings();
			if (fontMappings != null)
			{
				String actionIdentifier, actionName;
				String fontIdentifier;
				// This array is sized to the mappings, and the counter c fills it in iteration
				// order.
				JCheckBoxMenuItem[] mis = new JCheckBoxMenuItem[fontMappings.size()];
				Object[] identifiers = fontMappings.keySet().toArray();
				int c = 0;
				for (Object identifierKey : identifiers)
				{
					fontIdentifier = identifierKey.toString();
					actionIdentifier = (String) fontMappings.get(fontIdentifier);
					actionName = editor.getLocaleCode().getLocalizedString(actionIdentifier);
					mis[c] = new JCheckBoxMenuItem(actionName);
					XHTMLEditorKit.SetFontFamilyAction sffa = new XHTMLEditorKit.SetFontFamilyAction(fontIdentifier, false, editor.getXHTMLEditorKitExt(), actionName, fontIdentifier);
					ActionToolkit.synchronize(sffa, "SelectedState", mis[c]);
					this.editor.getXHTMLEditorKitExt().putAction(sffa);
					mis[c].setAction(sffa);
					newMenu.add(mis[c++]);
				}
			}
		}

		// disable menu in comparison mode
		newMenu.setEnabled( !this.editor.getAPIWrapper().isComparisonMode());

		return newMenu;
	}
	
	/**
	 * create the synonyms Menu
	 *
	 * @return JMenu
	 */
	private JMenu createThesaurusMenu() {

		JXMLComponentExt jxmlComponent = editor.getXMLComponent();

		// get suggestions
		Vector[] suggestions = jxmlComponent.getThesaurus().getMenuItemBuilder().buildSuggestionMenus(jxmlComponent.getCaret().getDot());

		JMenu synonymsMenu = new JMenu(editor.getLocaleCodeFromString("L_SYNONYMS"));
		if ((suggestions != null) && (suggestions.length > 0))
		{
			for (int i = 0; i < suggestions.length; i++)
			{
				Vector synonymActionVector = suggestions[i];
				// The first action in each vector only supplies the submenu caption. The synonyms
				// start at index 1.
				ScrollableMenu subMenu = new ScrollableMenu(((Action)synonymActionVector.firstElement()).getValue(Action.NAME).toString());
				for (int j = 1; j < synonymActionVector.size(); j++)
				{
					subMenu.add(new JMenuItem((Action) synonymActionVector.elementAt(j)));
				}
				synonymsMenu.add(subMenu);
			}
			synonymsMenu.addSeparator();

			JMenuItem thesaurusDialog = new JMenuItem();
			thesaurusDialog.setAction(editor.getXMLAction("thesaurus-dialog"));
			thesaurusDialog.setText("Thesaurus Dialog");
			synonymsMenu.add(thesaurusDialog);
		}
		else
		{
			// With no synonyms the submenu is left out entirely, including the dialog entry.
			return null;
		}

		// disable menu in comparison mode
		synonymsMenu.setEnabled( !this.editor.getAPIWrapper().isComparisonMode());

		return synonymsMenu;
	}

	
	/**
	 * returns an arry containing all available font family names prepended by a [Default] entry 
	 *
	 * @return String[]
	 */
	private String[] getAvailableFontFamilies()
	{
		String[] fn = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		String[] sfn = new String[fn.length + 1];
		sfn[0] = "[Default]";
		System.arraycopy(fn, 0, sfn, 1, fn.length);
		return sfn;
	}
	
	/**
	 * ActionMenuBuilder provides functionality 
	 * to add XMLAction-based JCheckBoxMenuItems to a 
	 * JMenu or JPopupMenu.
	 */
	private class ActionMenuBuilder
	{
		private String group = null;
		private JMenu targetMenu = null;
		private JPopupMenu targetPopup = null;
		private XHTMLEditorKitExt xhtmlEditorKitExt;
		private Editor editor;
		private HashSet allowedActions;

		public ActionMenuBuilder(XHTMLEditorKitExt xhtmlEditorKitExt, Editor editor, HashSet allowedActions)
		{
			this.xhtmlEditorKitExt = xhtmlEditorKitExt;
			this.editor = editor;
			this.allowedActions = allowedActions;
		}
		
		public void setTargetMenu(final JMenu menu)
		{
			this.targetPopup = null;
			this.targetMenu = menu;
		}
		
		public JMenu getTargetMenu()
		{
			return this.targetMenu;
		}
		
		public void setTargetPopup(final JPopupMenu popup)
		{
			this.targetMenu = null;
			this.targetPopup = popup;
		}
		
		public void setGroup(String group)
		{
			this.group = group;
		}
		
		public boolean isAvailable(String actionName)
		{
			// An action qualifies if it is allowed itself or the current group is allowed. Either
			// way it must also exist in the editor kit.
			if (allowedActions.contains(actionName) || (this.group != null && this.allowedActions.contains(this.group)))
			{
				// the action must also exist in the editor kit
				if (this.xhtmlEditorKitExt.getAction( actionName) != null) 
				{
					return true;
				}
			}
			return false;
		}

		public boolean addActionItem(String actionName)
		{
			
			// use a custom icon for the entry if one is registered
			Icon icon = null;
			if (customIcons != null)
			{
				icon = customIcons.get(actionName);
			}

			String menuCaption;

			try
			{

				// The title lookup throws JSONException when the action has no definition with a
				// "title". That is caught below, and the item is skipped.
				menuCaption = editor.getLocaleCodeFromString( itemDefinitions.getJSONObject(actionName).getString("title"));
				
				if (this.isAvailable( actionName) == false)
				{
					return false;
				}
				
				// add actionName to the hosting menu if the
				// actionName is in allowedActions or the group is in
				// allowedActions

				XMLAction xmla = this.xhtmlEditorKitExt.getAction( actionName);
				
				if ( xmla == null)
				{
					editor.getLogger().severe( "Could not determine XMLAction in context menu: "+actionName);
					return false;
				}
				
				JCheckBoxMenuItem menuitem = new JCheckBoxMenuItem(xmla);
				ActionToolkit.synchronize(xmla, "SelectedState", menuitem);
				
				// add menu item
				if (targetMenu != null)
				{
					// The caption and icon are written onto the shared XMLAction, so they change
					// every other component that uses that action.
					xmla.setName( menuCaption);
					xmla.setShortDescription( menuCaption);
					if (icon != null)
					{
						xmla.setSmallIcon(icon);
					}
					menuitem.setAction(xmla);
					targetMenu.add( menuitem);
					return true;
				}
				else if (targetPopup != null)
				{
					xmla.setName( menuCaption);
					xmla.setShortDescription( menuCaption);
					if (icon != null)
					{
						xmla.setSmallIcon(icon);
					}
					menuitem.setAction(xmla);
					targetPopup.add( menuitem);
					return true;
				}
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}
			return false;
		}
	}
}
