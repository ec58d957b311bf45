package com.dallator.edf.clipboard;

import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.edf.style.EmbeddedStyleApplier;
import com.dallator.edf.style.InlineStyleApplier;
import com.dallator.edf.style.UnmatchedRuleRemover;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Document;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Pastes stylesheets along with imported content: either merges differing source sheets into the
 * target's embedded sheets, or turns them into inline styles on the source document.
 */
public class StyleSheetSyncAction implements Action2 {

	/**
	 * @see #setInsertMode
	 */
	private boolean insertMode;

	/**
	 * @see #setPosition
	 */
	private int position;

	/**
	 * @see #setNotifyUser
	 */
	private boolean notifyUser;
   
   private boolean suppressed;

	/**
	 * Defaults: merge mode, position 2, unmatched rules filtered in insert mode, class attributes
	 * kept.
	 */
	public StyleSheetSyncAction() {
		this.suppressed= false;
      this.insertMode = false;
		this.position	= 2;
		this.notifyUser = true;
	}
	/**
	 * Create a new instance of Class. The class checks for differing
	 * stylesheets and tries to resolve any conflicts, if found.
	 *
	 * @param replaceAllSheets Signals whether differing stylesheets must
	 *        be replaced completely or applied to the resulting PSVIDocument
	 *        as inline styles.
	 * @param position The position of the new styles in the final stylesheet
	 * @param notifyUser Signals whether unmatched rules are filtered from the
	 *        source stylesheets before they are applied as inline styles.
	 */
	public StyleSheetSyncAction(boolean replaceAllSheets, int position, boolean notifyUser) {
		// This constructor leaves suppressed at false, so class attributes stay unless
		// setSuppressed is called.
		this.insertMode = replaceAllSheets;
		this.position	= position;
		this.notifyUser = notifyUser;
	}

	/**
	 * Same defaults as the no-argument constructor, but with the chosen mode.
	 */
	public StyleSheetSyncAction(boolean replaceAllSheets) {
		this();
		this.insertMode = replaceAllSheets;
	}

	/**
	 * @see com.dallator.edf.clipboard.Action2#apply
	 */
	@Override
	public boolean apply(ImportRequest request, PasteContext context) {
		Document sourceDoc = context.getDocument();
		Document targetDoc = request.getTarget().getDocument();
		syncStyles(sourceDoc, targetDoc, request.getTarget().getLocale().toString());
		// Always returns false, whatever syncStyles did.
		return false;
	}

	/**
	 * Syncronize a source document's stylesheets with the stylesheets of a
	 * target document so that no information from the stylesheet gets lost.
	 * Updates the source or the target document if necessary.
	 *
	 * @param srcDoc the source document model
	 * @param targetDoc the target document model
	 * @param mediaType the target's locale as a string
	 */
   public void syncStyles(Document srcDoc, Document targetDoc, String mediaType) {
      // Does nothing unless both documents are PSVIDocumentImplExt; null documents are skipped
      // quietly.
      if ((srcDoc != null) && (targetDoc != null) && (srcDoc instanceof PSVIDocumentImplExt) && (targetDoc instanceof PSVIDocumentImplExt)) {
         PSVIDocumentImplExt srcDocExt= (PSVIDocumentImplExt)srcDoc;
         PSVIDocumentImplExt targetDocExt= (PSVIDocumentImplExt)targetDoc;
         CSSStyleSheetListImpl srcSSheets= selectStyleSheets(srcDocExt, false);
         if (srcSSheets != null) {
            // A source with no sheets has nothing to carry over, so both documents stay unchanged.
            if (srcSSheets.getLength() > 0) {
               if (insertMode == false) {
                  // The target's embedded sheets count as absent when empty, so any non-empty
                  // source differs from a target without embedded sheets.
                  if (differs(srcSSheets, selectStyleSheets(targetDocExt, true))) {
                     // Rules that match nothing in the source are dropped first, so only rules
                     // that apply are copied into the target.
                     UnmatchedRuleRemover remover= new UnmatchedRuleRemover();
                     remover.setDocument(srcDocExt);
                     remover.setStyleSheetList(srcSSheets);
                     remover.setMediaType(mediaType);
                     remover.filterRules();

                     EmbeddedStyleApplier esApplier= new EmbeddedStyleApplier();
                     esApplier.setDocument(targetDocExt);
                     esApplier.setStyleSheetList(srcSSheets);
                     // Position decides where the copied rules go in the target's sheets.
                     esApplier.setMode(position);

                     esApplier.apply();
                  }
               }
               else {
                  // In insert mode notifyUser controls only this filtering; without it, every
                  // source rule is inlined, matched or not.
                  if (notifyUser) {
                     UnmatchedRuleRemover remover= new UnmatchedRuleRemover();
                     remover.setDocument(srcDocExt);
                     remover.setStyleSheetList(srcSSheets);
                     remover.setMediaType(mediaType);
                     remover.filterRules();
                  }

                  InlineStyleApplier separateApplier= new InlineStyleApplier();
                  separateApplier.setDocument(srcDocExt);
                  separateApplier.setStyleSheetList(srcSSheets);
                  separateApplier.setMode(position);
					// suppressed decides whether class attributes are removed once their styles
					// have been inlined.
					separateApplier.setRemoveClasses(suppressed);

                  // Changes the source document, not the target.
                  separateApplier.apply();
               }
            }
         }
      }
   }

   /**
    * Return a handle of the stylesheets of <code>docExt</code>.
    *
    * @param docExt the document model
    * @param embedded whether the document's associated stylesheets or the embedded stylesheets
    * shall be used
    *
    * @return the selected stylesheets or null
    */
   private CSSStyleSheetListImpl selectStyleSheets(PSVIDocumentImplExt docExt, boolean embedded) {
      StyleSheetList bSheets= null;
      if (embedded) {
         bSheets= docExt.getEmbeddedStyleSheets();
         // An empty embedded list is treated as absent, so differs sees null rather than zero
         // sheets.
         if (bSheets.getLength() < 1) {
            bSheets= null;
         }
      }
      else {
         bSheets= docExt.getStyleSheets();
      }

      CSSStyleSheetListImpl bSheetsImpl= null;
      if (bSheets != null) {
         // Lists of any other StyleSheetList type are treated as null, which disables syncing for
         // that document.
         if (bSheets instanceof CSSStyleSheetListImpl) {
            bSheetsImpl= (CSSStyleSheetListImpl)bSheets;
         }
      }

      return bSheetsImpl;
   }

   /**
    * Answers whether the two stylesheet lists differ, comparing the CSS text
    * of the sheets at each position.
    */
   private boolean differs(CSSStyleSheetListImpl sheet1, CSSStyleSheetListImpl sheet2) {
      // Sheets are compared by position, so the same sheets in another order count as different.
      if ((sheet1 != null) && (sheet2 != null)) {
         int count= sheet1.getLength();
         if (sheet2.getLength() == count) {
            boolean differs= false;
            for (int i= 0; (i < count) && (differs == false); i++) {
               differs= !(sheet2.getChild(i).getCssText().equals(sheet1.getChild(i).getCssText()));
            }
            return differs;
         }
         // Lists of different length always differ, without comparing text.
         return true;
      }
      else if ((sheet1 == null) && (sheet2 == null)) {
         return false;
      }
      else {
         // Exactly one list is null, which counts as a difference.
         return true;
      }
   }

   public int  getPosition()		{ return position; }
	public boolean getNotifyUser()	{ return notifyUser; }
	public boolean getInsertMode()	{ return insertMode; }

	public void setPosition(int i)	{ position = i; }
	public void setNotifyUser(boolean b)	{ notifyUser = b; }
	public void setInsertMode(boolean b)	{ insertMode = b; }
	public void setSuppressed(boolean b) { suppressed = b; }
}
