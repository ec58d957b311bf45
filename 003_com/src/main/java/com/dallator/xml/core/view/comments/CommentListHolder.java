package com.dallator.xml.core.view.comments;

import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.Document;

/**
 * Combined holder of view and style range.
 */
public class CommentListHolder {
	private final ViewRoot view;
	private CoreCommentListStyleRange styleRange;

	public CommentListHolder(ViewRoot view) {
		this.view = view;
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
