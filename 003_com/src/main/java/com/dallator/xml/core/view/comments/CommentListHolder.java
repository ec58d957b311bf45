package com.dallator.xml.core.view.comments;

import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Document;

/**
 * Combined holder of view and style range.
 */
public class CommentListHolder {
	private final ViewRoot view;
	private CoreCommentListStyleRange styleRange;
	/** Whether comments are turned into annotations (the converter sets it from its settings). */
	private boolean enabled = true;

	public CommentListHolder(ViewRoot view) {
		this.view = view;
	}

	/**
	 * For the root of the view.css design, which is no view.layout ViewRoot: the holder keeps only
	 * the style range there, and getView() returns null.
	 */
	public CommentListHolder(com.dallator.xml.core.view.css.ViewRoot view) {
		this.view = null;
	}

	public void applyDocument(Document document) {
		// The document reaches the list only when both a style range and its comment list exist.
		// Otherwise the call does nothing.
		CoreCommentList list = styleRange != null ? styleRange.getCommentList() : null;
		if (list != null) { list.setDocument(document); }
	}

	public void clearDocument() {
		CoreCommentList list = styleRange != null ? styleRange.getCommentList() : null;
		// Passing null detaches the list from its document.
		if (list != null) { list.setDocument(null); }
	}

	public void setStyleRange(CoreCommentListStyleRange styleRange) {
		this.styleRange = styleRange;
	}

	public CoreCommentListStyleRange getStyleRange() {
		return styleRange;
	}

	public void refreshStyle() {
		if (styleRange != null) { 
			styleRange.refreshStyleTable();
		}
	}
	
	public ViewRoot getView() {
		return view;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public CommentConfig getCommentConfig() {
		// Returns null while no style range is set or the range has no comment list yet.
		if (styleRange != null) {
			CoreCommentList commentList = styleRange.getCommentList();
			if (commentList != null) {
				return commentList.getCommentConfig();
			}
		}
		return null;
	}
}
