/*
 * Script-facing font-face set for an HTML document. The status and size are reported as constants.
 * Calling getLoad fetches the layout's font-face registry once, the first time the layout is
 * valid. The document is held weakly so this object does not keep it alive.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.mozilla.javascript.annotations.JSFunction;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.util.FontFaceRegistry;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.lang.ref.WeakReference;

public class FontFaceSet {

  private WeakReference<HTMLDocumentImpl> documentRef;
  private FontFaceRegistry loadedFaces = null;

  public FontFaceSet(HTMLDocumentImpl documentImpl) {
    super();
    this.documentRef = new WeakReference<>(documentImpl);
  }

  public String getStatus() {
    return "loaded";
  }

  public int getSize() {
    return 0;
  }
  
  public Object getPropertyValue (String name)
  //==========================================
  {
      return null;
  }

  @JSFunction
  public FontFaceSet getLoad(Object[] args) {
    // The registry is fetched only once. If the layout was invalid on an earlier call, loadedFaces
    // stays null and the next call tries again.
    if (this.loadedFaces == null) {
      //start loading font faces
      loadFaces();
    }
    return this;
  }

  public FontFaceSet getReady() {
    return this;
  }

  private void loadFaces() {
    ViewRoot viewRoot = DomUtils.getComputedStyle(documentRef.get());
    if (viewRoot != null) {
      // Auto-update is switched on only for the layout check. The finally block restores the
      // previous setting even if the check throws.
      boolean oldAutoUpdate = JsToolkit.setViewRootAutoUpdate(true, viewRoot);
      try {
        if (viewRoot.isLayoutValid()) {
          loadedFaces = viewRoot.getContextFontFaceRegistry();
        }
      } finally {
        JsToolkit.setViewRootAutoUpdate(oldAutoUpdate, viewRoot);
      }
    }
  }
}
