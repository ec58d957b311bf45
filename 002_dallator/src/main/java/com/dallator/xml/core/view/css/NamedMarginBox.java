package com.dallator.xml.core.view.css;

import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.List;

import org.w3c.dom.Node;

public class NamedMarginBox extends FloatBox {
	private String marginName;

	// //////////////////////////////////////////////////////////////////////////
	// Construction
	// //////////////////////////////////////////////////////////////////////////

	public NamedMarginBox(final ViewRoot viewRoot, final String marginName) {
		// Margin boxes have no DOM node and no pseudo element.
		super((Node)null, viewRoot, null);
		this.marginName = marginName;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Public methods
	// //////////////////////////////////////////////////////////////////////////

	public String getMarginName() {
		return marginName;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Overwritten methods
	// //////////////////////////////////////////////////////////////////////////

	boolean isMarginBox() {
		return true;
	}

	/** Boxes are not part of the normal flow. */
	@Override
	public boolean isNormalFlow() {
		return false;
	}

	/** Answers an integer identifying the concrete view node type. */
	@Override
	public short getBoxViewType() {
		return 9;
	}

	/** Answers whether the box is anonymous, i.e. only generated for layout purposes. */
	@Override
	public boolean isAnonymous() {
		return false;
	}

	/** No children are collected. */
	@Override
	protected List collectChildren(final short level) {
		return null;
	}

	/** Returns the style of the parent's margin rule for the margin name, if there is one. */
	@Override
	protected ComputedCSSStyleDeclaration resolveComputedStyle() {
		Box box = getParent();
		if (box != null) {
			// The parent's style is cast to the margin-rule form; if the parent has no rule or
			// style for this name, the inherited resolution is used.
			ComputedCSSMarginOrDeclarationImpl orDecl = (ComputedCSSMarginOrDeclarationImpl)box.getComputedStyle();
			ComputedCSSMarginRuleImpl rule = (ComputedCSSMarginRuleImpl)orDecl.getMarginRule(marginName);
			if (rule != null) {
				ComputedCSSStyleDeclaration style = rule.getComputedStyle();
				if (style != null) {
					return style;
				}
			}
		}
		return super.resolveComputedStyle();
	}

	/**
	 * Detaches the page note floats of the children before removing.
	 */
	@Override
	public Box remove(boolean doLayout) {
		Box box = getFirstChild();
		while (box != null) {
			// Each page note float is unlinked from its owner in both directions before removal,
			// so no owner keeps a pointer to a removed float.
			if (box.isFloatedBoxView() && (((FloatBox)box).getPageNoteOwner() != null)) {
				FloatBox child = (FloatBox)box;
				child.getPageNoteOwner().setPageNoteFloat((FloatBox)null);
				child.setPageNoteOwner(null);
			}
			box = box.getNextSibling();
		}
		return super.remove(doLayout);
	}

	//------------------------------------------------------------------------| Hook methods

	@Override
	Box createTwin() {
		NamedMarginBox root = new NamedMarginBox(getViewRoot(), marginName);
		// The twin shares the page box of this box.
		root.setPageBox(getPageBox());
		return root;
	}

}
