package com.dallator.xml.core.model.dom.events;

import com.dallator.xml.core.javascript.dom.MutationEventProto;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * DOM level 2 mutation event of the document model.
 */
public class MutationEventImpl
extends EventImplExt
implements MutationEvent, MutationEventProto {

	private Node relatedNode;

	private String prevValue;

	private String newValue;

	private String attrName;

	private short attrChange;

	@Override
	public Node getRelatedNode() {
		return relatedNode;
	}

	@Override
	public String getPrevValue() {
		return prevValue;
	}

	@Override
	public String getNewValue() {
		return newValue;
	}

	@Override
	public String getAttrName() {
		return attrName;
	}

	@Override
	public short getAttrChange() {
		return attrChange;
	}

	@Override
	public void initMutationEvent(String type, boolean bubbles, boolean cancelable, Node relatedNode,
			String prevValue, String newValue, String attrName, short attrChange) {
		this.relatedNode = relatedNode;
		this.prevValue = prevValue;
		this.newValue = newValue;
		this.attrName = attrName;
		this.attrChange = attrChange;
		super.initEvent(type, bubbles, cancelable);
	}
}
