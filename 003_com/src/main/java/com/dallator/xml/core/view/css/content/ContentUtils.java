/*
 * Static helpers for target references in generated content. They turn an href into an element ID,
 * read a lexical unit's string, look up the box for an ID in the anchor group, and refresh a box
 * after a referenced value changes.
 */
package com.dallator.xml.core.view.css.content;

import com.dallator.security.SecurityContext;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.GeneratedText;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Node;

public class ContentUtils {

  /**
   * Only references into the same document yield an ID. "#intro" gives "intro" directly, while
   * "doc.xml#intro" gives "intro" only when doc.xml resolves to the same file as the box's base
   * URI. A bare "#", a different file, a missing fragment, a missing base URI, a malformed URL or
   * a null argument all give null.
   */
  public static String resolveReference(BlockBox targetBox, String href) {
    if (href != null && targetBox != null) {
      if (href.startsWith("#") && href.length() > 1) {
        // The href is the element identifier without
        // the leading '#'
        return href.substring(1);
      } else {
          // Use the nearest box that has a node
          while (targetBox.getNode() == null && targetBox.getParent() != null) {
            targetBox = targetBox.getParent();
          }

          Node node = targetBox.getNode();

          if (node != null) {
            try {
              String compoundURI = NodeUtils.getBaseURI2(node);

              // The element doesn't have any base URI.
              if (compoundURI == null) {
                return null;
              }

              URL baseUrl = SecurityContext.untrusted().makeURL(compoundURI, targetBox.getViewRoot().getURLStreamHandler());
              URL targetUrl = SecurityContext.untrusted().newURL(baseUrl, href, targetBox.getViewRoot().getURLStreamHandler());

              // If both URLs are the same, the targetUrl
              // represents just a relative reference.
              if (baseUrl.sameFile(targetUrl)) {
                String reference = targetUrl.getRef();
                return reference != null && reference.length() > 0 ? reference : null;
              }
            } catch (MalformedURLException mfue) {
              // The reference can't be resolved
            }
          }
        }
    }

    return null;
  }


  public static String stringValueOf(LexicalUnit theValue) {
    return theValue != null ? theValue.getStringValue() : null;
  }


  /**
   * Returns the first box registered under the ID, or null when the view or its anchor group is
   * missing.
   */
  public static BlockBox findBox(ViewRoot theView, String theID) {
    if (theView != null) {
      AnchorBoxGroup anchorBoxGroup = (AnchorBoxGroup) theView.getBoxGroup(AnchorBoxGroup.GROUP_KEY);

      if (anchorBoxGroup != null) {
        return anchorBoxGroup.getFirstBox(theID);
      }
    }

    return null;
  }


  public static void invalidateLayout(BlockBox contentBox) {
    // Generated text is rebuilt by its own formatter; other boxes are marked as needing layout.
    if (contentBox.isGeneratedTextFormattingContext()) {
      ((GeneratedText) contentBox.getFormatter()).refreshGeneratedText();
    } else {
      contentBox.invalidate(UpdateLevel.NEED_LAYOUT);
    }
  }

}
