/*
 * Maps each anchor box (target user) to the set of generated boxes (agents) whose text depends on
 * it, and refreshes those agents when the mapping or the anchor changes. The map is created on
 * first registration, so every reader treats a null map as empty.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.xml.core.view.css.BoxViewNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class TargetReferencesContainer {

	/**
	 * Key: anchor box; value: HashSet of agent boxes. Null until the first registration.
	 */
	protected HashMap registeredAgents = null;

	public void clear() {
		if (this.registeredAgents != null) {
			this.registeredAgents.clear();
		}
	}

	public boolean isEmpty() {
		return (this.registeredAgents == null) ? (true) : (this.registeredAgents.isEmpty());
	}


	/**
	 * Returns the live map, which may be null.
	 */
	public Map getRegisteredAgents() {
		return this.registeredAgents;
	}


	/**
	 * Adds the agent to the anchor's set, creating the map and the set as needed; adding the same
	 * agent twice leaves one entry.
	 */
	public void registerAgentToTargetUser(BoxViewNode targetUser, BoxViewNode agent) {
		HashSet agents = null;
		if (this.registeredAgents == null) {
			this.registeredAgents = new HashMap();
		}
		else if (!this.registeredAgents.isEmpty()){
			agents = (HashSet)this.registeredAgents.get(targetUser);
		}
		if (agents == null) {
			agents = new HashSet();
			this.registeredAgents.put(targetUser, agents);
		}
		agents.add(agent);
	}


	/**
	 * Drops the anchor's whole entry and refreshes every agent it held; an unknown anchor does
	 * nothing.
	 */
	public void unregisterAgent(BoxViewNode targetUser) {
		if ((this.registeredAgents != null) && (!this.registeredAgents.isEmpty()) && (registeredAgents.containsKey(targetUser))) {
			HashSet agents = (HashSet)this.registeredAgents.remove(targetUser);
			Iterator iterator = agents.iterator();
			while (iterator.hasNext()) {
				BoxViewNode agent = (BoxViewNode)iterator.next();
				CrossReferencesToolkit.update(agent);
			}
		}
	}


	/**
	 * Removes one agent and refreshes it, then drops the anchor's key once its set is empty, so
	 * isEmpty stays accurate.
	 */
	public void unregisterTargetUser(BoxViewNode targetUser, BoxViewNode agent) {
		if (this.registeredAgents != null) {
			HashSet agents = (HashSet)this.registeredAgents.get(targetUser);
			if (agents != null) {
				agents.remove(agent);
				CrossReferencesToolkit.update(agent);
				if (agents.isEmpty()) {
					this.registeredAgents.remove(targetUser);
				}
			}
		}
	}

	/**
	 * Iterates over array copies of the sets and their agents, so changes to the map made while
	 * agents update do not break the loop.
	 */
	public void notifyTargetUser() {
		if ((this.registeredAgents != null) && (!this.registeredAgents.isEmpty())) {
			Object[] valueArray = this.registeredAgents.values().toArray();
			for (int i=0; i<valueArray.length; i++) {
				HashSet agents = (HashSet)valueArray[i];
				if ((agents != null) && (!agents.isEmpty())) {
					Object[] agentArray = agents.toArray();
					for (int j=0; j<agentArray.length; j++) {
						BoxViewNode agent = (BoxViewNode)agentArray[j];
						if (agent != null) {
							CrossReferencesToolkit.update(agent);
						}
					}
				}
			}
		}
	}


	/**
	 * Refreshes only the agents registered under the given anchor, iterating the live set
	 * directly.
	 */
	public void notifyTargetUser(BoxViewNode targetUser) {
		if ((this.registeredAgents != null) && (!this.registeredAgents.isEmpty())) {
			HashSet agents = (HashSet)this.registeredAgents.get(targetUser);
			if (agents != null) {
				Iterator iterator = agents.iterator();
				while (iterator.hasNext()) {
					BoxViewNode agent = (BoxViewNode)iterator.next();
					if (agent != null) {
						CrossReferencesToolkit.update(agent);
					}
				}
			}
		}
	}


}
