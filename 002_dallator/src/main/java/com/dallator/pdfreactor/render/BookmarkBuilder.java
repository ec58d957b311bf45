package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDestination;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfOutline;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.graphics.PdfPaintUtil;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.paint.BoxPainter2;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;

/**
 * <code>BoxPainter2</code> implementation that collects bookmark information.
 */
public class BookmarkBuilder implements BoxPainter2 {

    /** The PDF content. */
    private PdfContentByte contentByte = null;

    /** The outline stack. */
    private ArrayList outlineStack = null;

    /** The root outline. */
    private PdfOutline rootOutline = null;

    /** The scale factor. */
    private float scaleFactor = 1.0f;

    /**
     * Constructor.
     */
    public BookmarkBuilder(PdfContentByte content, float scaleFactor) {
        super();

        this.contentByte = content;
        this.scaleFactor = scaleFactor;

        outlineStack = new ArrayList();
        rootOutline = content.getRootOutline();
    }

    /** 
     * @see com.dallator.xml.core.view.css.paint.BoxPainter2#getBookmarkMode()
     */
    @Override
    public BookmarkMode getBookmarkMode() {
        // Always enabled; this painter exists only to collect bookmarks.
        return BookmarkMode.BOOKMARKS_ENABLED;
    }

    /**
     * @see com.dallator.xml.core.view.css.paint.BoxPainter2#paintBackground(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
     */
    @Override
    public void paintBackground(BoxView box, Graphics2D gc) {
        // Bookmarks are created only when painting to a PDF graphics context. Other targets are
        // ignored.
        if (gc instanceof PdfGraphics2D) {
            addBookmark(box, PdfPaintUtil.createBasePageTransform((PdfGraphics2D) gc));
        }
    }
    
    /**
     * @see com.dallator.xml.core.view.css.paint.BoxPainter2#paintForeground(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
     */
    @Override
    public void paintForeground(BoxView box, Graphics2D gc) {
        // Do nothing for the moment.
    }

    /**
     * Adds a bookmark entry in the list of bookmarks.
     *
     * @param box the current box
     * @param transform the current transform
     */
    private void addBookmark(BoxView box, AffineTransform transform) {
        try {
            // Get bookmark level
            CSSValue valueLevel = box.getComputedStyle().getPropertyCSSValueSimple("-ro-pdf-bookmark-level");
            if (valueLevel != null) {
                // -1 means "no bookmark". Non-integer numbers and unknown idents keep it.
                int bookmarkLevel = -1;
                // Retrieve first item
                if (valueLevel.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
                    valueLevel = ((CSSValueList)valueLevel).item(0);
                }

                if (valueLevel != null && valueLevel.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
                    CSSPrimitiveValue primValue = (CSSPrimitiveValue)valueLevel;
                    switch (primValue.getPrimitiveType()) {
                        case CSSPrimitiveValue.CSS_NUMBER:
                            bookmarkLevel = toBookmarkLevel(primValue);
                            break;

                        case CSSPrimitiveValue.CSS_IDENT:
                            if (primValue.getStringValue().equals("none")) {
                                // "none" maps to 0, which the check below also rejects.
                                bookmarkLevel = 0;
                            }
                            break;
                    }
                }

                // Valid value?
                if (bookmarkLevel >= 1) {
                    String text = getBookmarkText(box);
                    if (text.length() > 0) {
                        // Create a destination
                        PdfDestination myDestination = createDestination(box, transform);

                        // If the stack is empty or this is a level 1 bookmark, start from the root outline
                        if (outlineStack.isEmpty() || bookmarkLevel == 1) {
                            outlineStack.clear();
                            outlineStack.add(rootOutline);
                        }

                        // Find the nearest existing parent level
                        int bookmarkParent = Math.min(bookmarkLevel, outlineStack.size()) - 1;
                        while (bookmarkParent > 0 && outlineStack.get(bookmarkParent) == null) {
                            bookmarkParent--;
                        }
                        // Remove deeper levels from the stack
                        while (outlineStack.size() > bookmarkLevel + 1) {
                            outlineStack.remove(outlineStack.size() - 1);
                        }

                        // Fill skipped levels so the new entry can be stored at its level
                        while (outlineStack.size() <= bookmarkLevel) {
                            outlineStack.add(null);
                        }
                        try {
                            outlineStack.set(bookmarkLevel, new PdfOutline((PdfOutline)outlineStack.get(bookmarkParent), myDestination, text));
                        } catch (PdfXConformanceException pce) {
                            // A conformance violation stops rendering through the view root
                            // instead of being logged.
                            box.getViewRoot().setTerminatingException(new PDFreactorPDFConformanceException(pce));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure only drops this bookmark and is logged.
            box.getViewRoot().logException(e);
        }
    }

    /**
     * Converts the CSSPrimitiveValue to a level for the bookmark.
     *
     * @param primValue the CSSPrimitiveValue to convert
     * @return an integer with the bookmark level.
     */
    private int toBookmarkLevel(CSSPrimitiveValue primValue) {
        float level = primValue.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
        // Accepts only whole numbers: 2.0 gives 2, while 2.5 gives -1. Negative integers pass here
        // and are rejected by the caller.
        if (Math.abs(level) - Math.floor(Math.abs(level)) == 0) {
            return (int)Math.floor(level);
        } else {
            return -1;
        }
    }

    /**
     * Creates a destination to the given box.
     *
     * @param box the box to create the destination for.
     * @param parentTransform the parent transform.
     * @return a new <code>PdfDestination</code> object
     */
    private PdfDestination createDestination(BoxView box, AffineTransform parentTransform) {
        return HyperlinkAnnotator.createDestination(contentByte, box, scaleFactor, parentTransform);
    }

    /**
     * Returns a string representation for the text inside a BoxView.
     *
     * @see com.dallator.xml.core.view.css.text.ViewCharSequence
     * @param box the BoxView to retrieve the text from.
     */
    private static String getBookmarkText(BoxView box) throws Exception {
        boolean includeGeneratedContent = box.isGeneratedContent();
        StringBuffer text = null;
        if (!includeGeneratedContent) {
            ViewCharSequence viewCharSequence = box.getViewCharSequence();
            if (viewCharSequence != null) {
                text = new StringBuffer(viewCharSequence.toString());
            }
        }
        if (includeGeneratedContent || (text == null || text.toString().trim().length() == 0)) {
            text = new StringBuffer(32);
            appendText(text, box, includeGeneratedContent);
        }

        // Remove newlines
        for (int i = text.length() - 1; i >= 0; --i) {
            if (text.charAt(i) == '\n') {
                text.setCharAt(i, ' ');
            }
        }
        return text.toString().trim();
    }

    /**
     * Appends text to the given buffer.
     *
     * @param stringBuffer the buffer to append text to
     * @param box      the BoxView to get the text from
     * @param includeGeneratedContent whether to include generated content
     */
    private static void appendText(StringBuffer stringBuffer, BoxView box, boolean includeGeneratedContent) throws Exception {
        if (box.isContentText()) {
            String text = box.getTextData().getText();
            // Empty text adds no spaces
            if (text.length() > 0) {
                // Divide at whitespace...
                if (stringBuffer.length() > 0
                        && (!box.isInline() || box.getPreviousSibling() == null || !box.getPreviousSibling().isInline())
                        && text.charAt(0) != ' ' && stringBuffer.charAt(stringBuffer.length() - 1) != ' ') {
                    stringBuffer.append(' ');
                }
                stringBuffer.append(text);
            }
        } else {
            for (BoxView child = (BoxView)box.getFirstChild(); child != null; child = (BoxView)child.getNextSibling()) {
                // Generated content children are only visited when requested
                if (includeGeneratedContent || !child.isGeneratedContent()) {
                    appendText(stringBuffer, child, includeGeneratedContent);
                }
            }
        }
    }
}
