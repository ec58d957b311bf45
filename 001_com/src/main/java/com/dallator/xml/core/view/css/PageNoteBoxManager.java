package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;

import java.awt.Rectangle;
import java.util.List;

/**
 * Holds at most one note box for one page and note box type; it is created lazily and dropped
 * again once its last child is detached.
 */
public class PageNoteBoxManager
{
	private PageBox pageBox;
	private String noteBoxType;
	private PageNoteBox pageNoteBox;

	public PageNoteBoxManager(PageBox pageBox, String noteBoxType)
	{
		this.pageBox = pageBox;
		this.noteBoxType = noteBoxType;
	}

	public PageBox getPageBox()
	{
		return pageBox;
	}

	public String getNoteBoxType()
	{
		return noteBoxType;
	}

	public PageNoteBox getPageNoteBox()
	{
		return pageNoteBox;
	}

	public boolean hasPageNoteBox()
	{
		return pageNoteBox != null;
	}

	/**
	 * Create a PageNoteBox if the margin rule for this note box type needs one.
	 *
	 * @param pageMarginImpl ComputedCSSMarginOrDeclarationImpl
	 */
	public void addContentBox(ComputedCSSMarginOrDeclarationImpl pageMarginImpl)
	{
		// get the appropriate computed marginrule (from margin)
		if (isContentBoxNeeded((ComputedCSSMarginRuleImpl) pageMarginImpl.getMarginRule(noteBoxType)))
		{
			createPageNoteBox();
		}
	}

	/**
	 * Does nothing.
	 */
	public void removeContentBox()
	{
	}

	/**
	 * Create the footnote for the given callout and append it to the PageNoteBox.
	 *
	 * @param lineBox    LineBox
	 * @param floatedBox BoxView
	 */
	public void addFootnote(LineBox lineBox, BoxView floatedBox, int viewportPadding)
	{
		// Only callouts without a linked footnote are handled, and only when the page still has
		// room left for notes.
		if (floatedBox.floatedBox == null && viewportPadding > 0)
		{
			FloatedBoxView inlineBoxView = (FloatedBoxView) floatedBox.getViewRoot().getViewFactory().createFootnoteForNodeDeep(floatedBox.getNode(), (BoxView) floatedBox.getParent());
			if (inlineBoxView != null)
			{
				createPageNoteBox();
				if (pageNoteBox != null)
				{
					pageNoteBox.appendChild(inlineBoxView);
					// These values are captured before the new layout so the growth of the note
					// box can be measured afterwards.
					int contentDelta = getPageBox().getContentDelta();
					int orgHeight = pageNoteBox.getHeight();
					Rectangle verticalArea = ((PageFormatter) pageBox.getFormatter()).getVerticalArea();

					// forward & backward linking between in- and outline
					linkNoteCall(floatedBox, inlineBoxView);

					// layout Footnote
					pageNoteBox.setLayoutStateInSubtree((short) 1);
					pageNoteBox.layoutBox(verticalArea.x, verticalArea.y, verticalArea.width, 0);

					// The footnote is withdrawn if it grew the note box by more than the padding
					// that is left, unless it belongs to the first line of the outermost box,
					// where moving it to a later page would not help.
					if (pageNoteBox.getHeight() - orgHeight > viewportPadding && !isOutMostFootnote(lineBox))
					{
						// the footnote does not fit: unlink and remove it again
						inlineBoxView.noteCall = null;
						floatedBox.floatedBox = null;
						// Detaching the last child also discards the note box, so it has to be
						// checked for null again.
						detachFromNoteBox(inlineBoxView);
						if (pageNoteBox != null)
						{
							pageNoteBox.setLayoutStateInSubtree((short) 1);
							pageNoteBox.layoutBox(verticalArea.x, verticalArea.y, verticalArea.width, 0);
							// The note box sits at the bottom of the vertical area, so its top is
							// the area height minus its own height.
							pageNoteBox.moveTo(verticalArea.x, verticalArea.height - pageNoteBox.getHeight());
						}
						// The delta grows by the padding and the line height so the calling line
						// no longer fits on this page.
						getPageBox().setContentDelta(contentDelta + viewportPadding + lineBox.getHeight());
					}
					else
					{
						pageNoteBox.moveTo(verticalArea.x, verticalArea.height - pageNoteBox.getHeight());
						// For example, a note box that grows from 40 to 55 adds 15 to the content
						// delta.
						getPageBox().setContentDelta(contentDelta + (pageNoteBox.getHeight() - orgHeight));
					}
				}
			}
		}
	}

	/**
	 * Remove all PageNotes which have its callout in the given LineFragment
	 * references.
	 *
	 * @param lineFragmentRefs List
	 */
	public void removeFloatedBoxes(List lineFragmentRefs)
	{
		if (lineFragmentRefs != null && !lineFragmentRefs.isEmpty())
		{
			int size = lineFragmentRefs.size();
			for (int i = 0; i < size; i++)
			{
				// Each entry is expected to be a LineFragment; any other element type makes this
				// cast fail.
				BoxView callout = ((LineFragment) lineFragmentRefs.get(i)).getInlineBoxView();
				FloatedBoxView footnote = callout.getFloatedBox();
				if (footnote != null)
				{
					footnote.noteCall = null;
					callout.floatedBox = null;
					detachFromNoteBox(footnote);
				}
			}
		}
	}

	/**
	 * Nodes that are not direct children of the current note box are left alone.
	 */
	private void detachFromNoteBox(BoxViewNode boxViewNode)
	{
		if (boxViewNode != null && pageNoteBox != null && boxViewNode.getParent() == pageNoteBox)
		{
			boxViewNode.detachSingle();
			if (!pageNoteBox.hasChildren())
			{
				pageNoteBox.detachSingle();
				pageNoteBox = null;
			}
		}
	}

	private boolean isContentBoxNeeded(ComputedCSSMarginRuleImpl rule)
	{
		if (rule != null)
		{
			CSSStyleDeclarationImpl declaration = rule.getComputedStyle();
			// A content value with identifier 1 means no box is created; a missing computed style
			// also means no box.
			if (declaration != null &&
					!declaration.hasPropertyIdentifierValue("content", (short) 1))
			{
				return true;
			}
		}
		return false;
	}

	private void createPageNoteBox()
	{
		// Calling this more than once keeps the existing box.
		if (pageNoteBox == null)
		{
			pageNoteBox = new PageNoteBox(pageBox.getViewRoot(), noteBoxType);
			// The box is appended to the page before its content children are created.
			pageBox.appendChild(pageNoteBox);
			pageNoteBox.getViewRoot().getViewFactory().createChildViewsByContentProperty(pageNoteBox);
			pageNoteBox.initialize();
		}
	}

	/**
	 * Check if the given <code>lineBox</code> is the first linebox
	 * and if the footnote is the outmost footnote in the flow.
	 *
	 * @param lineBox LineBox
	 * @return boolean
	 */
	private boolean isOutMostFootnote(LineBox lineBox)
	{
		if (lineBox.isFirstLine() && lineBox.getLayoutBox().isOutMostBox((short) 2, true))
		{
			return true;
		}
		return false;
	}

	/**
	 * Backward-forward-linking reference to callout and footnote
	 */
	private void linkNoteCall(BoxView floatedBox, FloatedBoxView inlineBoxView)
	{
		// forward & backward linking between callout and footnote
		inlineBoxView.setNoteCall(floatedBox);
		// Both directions are set so that either side can later unlink the pair, as
		// removeFloatedBoxes does.
		floatedBox.setFloatedBox(inlineBoxView);
	}

}
