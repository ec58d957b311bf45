/*
 * Manages one named footnote margin area on a page box. The area is created on demand, either when
 * the margin rule has content or when a footnote is placed. Footnotes are inserted as float boxes
 * linked both ways to the box that owns them. The area is laid out against the page formatter's
 * footnote viewport, pinned to its bottom, and the page offset is raised by the added height.
 * Footnotes are removed again when they do not fit, when their owner is on another page, or for
 * boxes listed in snapshots; removing the last one drops the area and sets the field to null.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.xml.core.view.css.floating.PageFormatter;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FootnoteManager {

    private PageBox owner;
    private String name;
    private NamedMarginBox area;

    public FootnoteManager(PageBox owner, String name) {
        super();
        this.owner = owner;
        this.name = name;
    }

    /**
     * Returns the pageBox.
     *
     * @return PageBox
     */
    public PageBox getOwner() {
        return owner;
    }

    /**
     * Returns the name.
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the area.
     *
     * @return NamedMarginBox
     */
    public NamedMarginBox getArea() {
        return area;
    }

    public boolean hasArea() {
        return area != null;
    }

    public void updateMarginArea(ComputedCSSMarginOrDeclarationImpl margin) {
        // Looks up the margin rule that carries this manager's name. The area is created only if
        // that rule has a computed style whose content is not identifier 1, and it is never
        // removed here.
        ComputedCSSMarginRuleImpl marginRule =
            (ComputedCSSMarginRuleImpl) margin.getMarginRule(name);
        if (hasContent(marginRule)) {
            ensureArea();
        }
    }

    public void reset() {

    }

    public void placeFootnote(LineBox footnoteOwningLine, BoxView footnoteBox, int availableHeight) {
        // A box that already has a footnote, or an available height of zero or less, leaves
        // everything unchanged.
        if (footnoteBox.getRelatedFootnote() == null && availableHeight > 0) {
            FloatBox footnote = (FloatBox) footnoteBox.getViewRoot().getViewFactory().createFloatBox(footnoteBox.getNode(), (BoxView)footnoteBox.getParent());
            if (footnote == null) {
                return;
            }
            ensureArea();
            if (area == null) {
                return;
            }
            area.appendChild(footnote);
            // Offset and height are read before layout so that the growth caused by this footnote
            // alone can be measured.
            int offsetBeforeLayout = owner.getOffset();
            int oldHeight = area.getHeight();
            Rectangle footnoteViewPort = ((PageFormatter)owner.getFormatter()).getFootnoteArea();
            attachFootnote(footnoteBox, footnote);
            // Marks the whole area for layout and lays it out at the viewport width with height 0.
            area.setLayoutStateInSubtree((short) 1);
            area.getViewRoot().getCSSLayouter().layout(area, footnoteViewPort.x, footnoteViewPort.y, footnoteViewPort.width, 0);

            // The footnote stays if its growth fits the available height, or in any case when the
            // owning line is the outermost last line. Example: old height 40, new height 70 and
            // available height 50 give a growth of 30, which fits. The area then moves so its
            // bottom meets the viewport height, and the offset grows by 30.
            if (area.getHeight() - oldHeight <= availableHeight || isOutMostLine(footnoteOwningLine)) {
                area.setRelativePosition(footnoteViewPort.x, footnoteViewPort.height - area.getHeight());
                getOwner().setOffset(offsetBeforeLayout + (area.getHeight() - oldHeight));
            } else {
                placeFootnoteShifted(footnoteBox, footnote, footnoteOwningLine, footnoteViewPort, offsetBeforeLayout, availableHeight);
            }
        }
    }

    public void relocateForeignFootnotes() {
        // moves out footnotes whose owner lies on another page
        if (area != null) {
            Rectangle footnoteViewport = ((PageFormatter) area.getPageBox().getFormatter()).getFootnoteArea();
            PageBox ourPage = area.getPageBox();
            BoxView child = (BoxView) area.getFirstChild();
            // Pairs are collected first and detached afterwards, so removing children does not
            // disturb the sibling walk.
            ArrayList footnoteList = new ArrayList();
            while (child != null) {
                if (child.isFloatedBoxView()) {
                    // Floated children are cast to FloatBox, and their note owner is dereferenced.
                    BoxView owner = (BoxView) ((FloatBox) child).getPageNoteOwner();
                    if (owner.getPageBox() != ourPage) {
                        footnoteList.add(new BoxView[]{owner, child });
                    }
                }
                child = (BoxView) child.getNextSibling();
            }
            for (Iterator it = footnoteList.iterator(); it.hasNext();) {
                BoxView[] element = (BoxView[]) it.next();
                relayoutFootnote(element[0], (FloatBox) element[1], footnoteViewport);
            }
        }
    }

    private void relayoutFootnote(BoxView owner, FloatBox footnote, Rectangle footnoteViewport) {
        // detaches the footnote and lays out the remaining area again
        footnote.setPageNoteOwner(null);
        owner.setRelatedFootnote((FloatBox) null);
        detachFromArea(footnote);
        if (area != null) {
            area.setLayoutStateInSubtree((short) 1);
            area.getViewRoot().getCSSLayouter().layout(area, footnoteViewport.x, footnoteViewport.y, footnoteViewport.width, 0);
            area.setRelativePosition(footnoteViewport.x, footnoteViewport.height - area.getHeight());
        }
    }

    private void placeFootnoteShifted(BoxView footnoteOwner, FloatBox footnote, LineBox footnoteOwningLine, Rectangle footnoteViewport, int offsetBeforeLayout, int availableHeight) {

        relayoutFootnote(footnoteOwner, footnote, footnoteViewport);
        // Moves the page offset past the available height plus the height of the owning line.
        getOwner().setOffset(offsetBeforeLayout + availableHeight + footnoteOwningLine.getHeight());
    }

    public void detachFootnotes(List snapshots) {
        // A null or empty list does nothing; each entry is cast to BoxModel.
        if (snapshots != null && !snapshots.isEmpty()) {
            int count = snapshots.size();
            for (int i = 0; i < count; i++) {
                BoxView boxView = ((BoxModel)snapshots.get(i)).getBoxView();
                FloatBox footnote = boxView.getRelatedFootnote();
                if (footnote != null) {
                    footnote.setPageNoteOwner(null);
                    boxView.setRelatedFootnote((FloatBox) null);
                    detachFromArea(footnote);
                }
            }
        }
    }


    private void detachFromArea(Box footnote) {
        // Only a direct child of the current area is removed. Once the area is empty, it leaves
        // the page and the field is cleared, so ensureArea builds a new one next time.
        if (footnote != null && area != null && footnote.getParent() == area) {
            footnote.detachSingle();
            if (!area.hasChildren()) {
                area.detachSingle();
                area = null;
            }
        }
    }




    private boolean hasContent(ComputedCSSMarginRuleImpl marginRule) {
        if (marginRule != null) {
            CSSStyleDeclarationImpl marginRuleStyle =
                marginRule.getComputedStyle();
            return marginRuleStyle != null
                && !marginRuleStyle.hasPropertyIdentifierValue(
                    "content",
                    (short) 1);
        }
        return false;
    }

    private void ensureArea() {
        if (area == null) {
            // The new area is appended to the page first, then initialised by the view factory,
            // styled and given a formatter.
            area = new NamedMarginBox(owner.getViewRoot(), name);
            owner.appendChild(area);
            area.getViewRoot().getViewFactory().initializeBox(area);
            area.initializeStyle();

            area.createFormatter();
        }
    }

    private boolean isOutMostLine(LineBox footnoteOwningLine) {
        // True only for the last line of its container, when that container's box passes
        // isOutMostBox with code 2 and true.
        return footnoteOwningLine.isLastLine() && footnoteOwningLine.getContainer().getBox().isOutMostBox((short) 2, true);
    }

    private void attachFootnote(BoxView footnoteBox, FloatBox footnote) {
        // Links both ways; every removal path clears both sides.
        footnote.setPageNoteOwner(footnoteBox);
        footnoteBox.setRelatedFootnote(footnote);
    }
}
