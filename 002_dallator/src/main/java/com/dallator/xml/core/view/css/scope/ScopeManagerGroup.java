package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.List;

/**
	This utility class groups scope managers together all working on the same
	view root object.
*/
class ScopeManagerGroup {

	/**
		This list holds the scope managers.
	*/
	private List<ScopeManager> managers;

	/**
		The view root which all the managers work on.
	*/
	private ViewRoot viewRoot;

	/**
		This list holds all the scope manager subgroups for the
		view roots that are embedded into this view root.
	*/
	private List<ScopeManagerGroup> childGroups;


	/**
	 * The managers list stays null until the first register call, and childGroups is never
	 * assigned here, so the embedded-group pass only runs when it has been set elsewhere.
	 */
	public ScopeManagerGroup(ViewRoot viewRoot) {

		this.viewRoot = viewRoot;

	}

	/**
		Initializes the data of all registered managers, then walks the
		box tree of the view root and applies the managers to each box.
		Finally the groups of embedded view roots are processed.
	*/
	public void processTree() {

		// init the manager data
		for (int j = 0; j < managers.size(); j++) {

			// Every manager is initialised before any box is visited, so no toolkit sees a box
			// while another manager's data is still missing.
			managers.get(j).initIndividualManagerData();

		}

		// process manager tree
		processNode(viewRoot.getFirstChild());

		// process tree of embedded view roots
		if (childGroups != null) {

			// Embedded view roots are handled only after this root's whole tree is done, so their
			// lookups into the outer root see finished values.
			for (int j = 0; j < childGroups.size(); j++) {

				childGroups.get(j).processTree();

			}

		}

	}

	/**
		Walks the tree starting at the given box and applies all
		registered managers to each box.

		@param
				box	           The node to start at.
	*/
	private void processNode(Box box) {

		// A null box ends both the child chain and the sibling chain.
		while (box != null) {

			// for each registered manager...
			applyManagers(box);

			// recurse down the line...
			processNode(box.getFirstChild());
			// Siblings are walked in this loop, so only the depth of the children adds to the
			// stack, not the length of a sibling list.
			box = box.getNextSibling();

		}

	}

	/**
		Applies all registered scope managers to the given box
		individually.
	*/
	private void applyManagers(Box box) {

		for (int j = 0; j < managers.size(); j++) {

			// Managers run in the order they were registered, and each one handles the box fully
			// before the next one starts.
			applyToolkits(box, managers.get(j));

		}

	}

	/**
		Applies all toolkit classes from within a certain
		scope manager.
	*/
	private void applyToolkits(Box box, ScopeManager manager) {

		// let the manipulator toolkit handle the box
		if (manager.getManipulatorToolkit().accepts(box)) {

			// The manipulator runs before the user toolkit, so a user toolkit on the same box sees
			// the scopes the manipulator has just changed.
			manager.getManipulatorToolkit().manipulate(box);

		}

		// let the user toolkit handle the box
		if (manager.getUserToolkit().accepts(box)) {

			manager.getUserToolkit().process(box);

		}

	}

	/**
		Registers the given scope manager with the group, given that
		the manager uses the same view root.

		@param
				manager		The scope manager.
	*/
	public void register(ScopeManager manager) {

		// The check compares identity, not equality, so a manager for a different view root is
		// silently ignored.
		if (manager.getViewRoot() == viewRoot) {

			if (managers == null) {

				managers = new ArrayList<ScopeManager>();

			}

			// Nothing stops duplicates: registering the same manager twice makes it run twice on
			// every box.
			managers.add(manager);

		}

	}

	/**
		Unregisters a scope manager from this scope group, given that
		the manager uses the same view root.

		@param
				manager		The scope manager.
	*/
	public void unregister(ScopeManager manager) {

		if (manager.getViewRoot() == viewRoot) {

			if (managers != null) {

				// Only the first matching entry is removed, so a manager registered twice stays
				// registered once.
				managers.remove(manager);

			}

		}

	}

}
