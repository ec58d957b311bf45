/*
 * Helpers for XHTML documents: recognising the XHTML 1.0 Strict, 1.0 Transitional and 1.1
 * doctypes, preloading their DTDs into a Xerces grammar pool, parsing the matching CSS style
 * sheets, and reading or editing the head element. The DTD and CSS paths all point into one
 * resource directory located relative to the Placeholder class, while the public and system
 * identifiers are the published W3C ones. prepareDocument attaches a processing result to a
 * ComputedStyleView and then either sets the id attribute name or adds an XHTML author style
 * sheet. The head helpers find html, then head, then title, base or meta by local name, and
 * setMeta creates head and meta when they are absent.
 */
package com.dallator.xml.load;

import com.dallator.apache.xerces.parsers.XMLGrammarPreparser;
import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarDescription;
import com.dallator.apache.xerces.xni.parser.XMLInputSource;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.model.style.DefaultAttributeNames;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.placeholder.Placeholder;

import java.io.IOException;
import java.util.Map;

import com.dallator.w3c.css.sac.InputSource;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 Convenience class for XHTML documents.
 */

public class XhtmlUtils {

  /**
   * File names are appended to this string without a separator in the paths below.
   */
  public static final String resourceDir = UrlUtil.findResource(Placeholder.class, "").toString();
  public static final String strictDtdPath = resourceDir+"xhtml1-strict.dtd";
  public static final String strictCssPath = resourceDir+"xhtml1-strict.css";
  public static final String strictPublicId = "-//W3C//DTD XHTML 1.0 Strict//EN";
  public static final String strictSystemId = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd";

  public static final String transitionalDtdPath = resourceDir+"xhtml1-transitional.dtd";
  public static final String transitionalCssPath = resourceDir+"xhtml1-transitional.css";
  public static final String transitionalPublicId = "-//W3C//DTD XHTML 1.0 Transitional//EN";
  public static final String transitionalSystemId = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";

  public static final String xhtml11DtdPath = resourceDir+"xhtml11.dtd";
  public static final String xhtml11CssPath = resourceDir+"xhtml11.css";
  public static final String xhtml11PublicId = "-//W3C//DTD XHTML 1.1//EN";
  public static final String xhtml11SystemId = "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd";

  /**
   * True only when the doctype name and the root tag are both "html" and the doctype public id
   * equals publicId, all ignoring case. A doctype named "HTML" with root "html" and the strict
   * public id matches isXhtmlStrict; a document without a DOCTYPE never matches.
   */
  public static boolean isDoctypeOf(Document doc, String publicId) {
    if (doc != null && publicId != null) {
      DocumentType docType = doc.getDoctype();
      Element root = doc.getDocumentElement();
      if (docType != null && root != null) {
        String doctypeName = docType.getName();
        String doctypePublicId = docType.getPublicId();
        String rootTagName = root.getTagName();

        if (  doctypeName != null && doctypePublicId != null && rootTagName != null
              && doctypeName.equalsIgnoreCase("html") && rootTagName.equalsIgnoreCase("html")
              && doctypePublicId.equalsIgnoreCase(publicId)
        ) {
          return true;
        }
      }
    }

    return false;
  }

  public static boolean isXhtmlStrict(Document doc) {
    return isDoctypeOf(doc, strictPublicId);
  }

  public static boolean isXhtmlTransitional(Document doc) {
    return isDoctypeOf(doc, transitionalPublicId);
  }

  public static boolean isXhtml11(Document doc) {
    return isDoctypeOf(doc, xhtml11PublicId);
  }

  /**
   * Only an explicit Boolean false for the load-external-dtd feature counts. A missing entry,
   * Boolean true, or a non-Boolean value such as the string "false" gives false.
   */
  private static boolean isExternalDtdLoadingDisabled(Map xercesSettings) {
    if (xercesSettings != null) {
      Object value = xercesSettings.get("http://apache.org/xml/features/nonvalidating/load-external-dtd");
      if (value instanceof Boolean && !((Boolean)value).booleanValue()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Any non-null system id counts, even an empty one.
   */
  private static boolean hasSystemId(Document doc) {
    if (doc != null) {
      DocumentType docType = doc.getDoctype();

      if (docType != null) {
        String systemId = docType.getSystemId();
        if (systemId != null) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Preparses the DTD at dtdSystemId into grammarPool, then rewrites the grammar's description so
   * it carries the public identifier, the published system id and the given base instead of the
   * local path. A null path or pool does nothing. Any exception is printed and swallowed, in which
   * case nothing may have been cached.
   */
  public static void cacheGrammar(String dtdSystemId, String publicId, String realSystemId, String baseSystemId, XMLGrammarPoolImpl grammarPool) {
    if (dtdSystemId != null && grammarPool != null) {
      try {
        XMLGrammarPreparser grammarPreparser = new XMLGrammarPreparser();
        // The grammar type registered here must be the same string passed to preparseGrammar
        // below, and the pool must be set before preparsing so the result lands in it.
        grammarPreparser.registerPreparser("http://www.w3.org/TR/REC-xml", null);
        grammarPreparser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
        grammarPreparser.setFeature("http://xml.org/sax/features/namespaces", true);
        grammarPreparser.setFeature("http://xml.org/sax/features/validation", true);
        XMLGrammarDescription description = grammarPreparser.preparseGrammar("http://www.w3.org/TR/REC-xml", new XMLInputSource(null, dtdSystemId, null)).getGrammarDescription();
        description.setPublicId(publicId);
        description.setExpandedSystemId(realSystemId);
        description.setBaseSystemId(baseSystemId);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * prologSystemId becomes the base system id of the cached grammar; the same holds for the
   * transitional and 1.1 variants.
   */
  public static void cacheStrictGrammar(XMLGrammarPoolImpl grammarPool, String prologSystemId) {
    cacheGrammar(strictDtdPath, strictPublicId, strictSystemId, prologSystemId, grammarPool);
  }

  public static void cacheTransitionalGrammar(XMLGrammarPoolImpl grammarPool, String prologSystemId) {
    cacheGrammar(transitionalDtdPath, transitionalPublicId, transitionalSystemId, prologSystemId, grammarPool);
  }

  public static void cacheXhtml11Grammar(XMLGrammarPoolImpl grammarPool, String prologSystemId) {
    cacheGrammar(xhtml11DtdPath, xhtml11PublicId, xhtml11SystemId, prologSystemId, grammarPool);
  }

  /**
   * Uses a new CssParser on each call, so every call parses the file again; a null path returns
   * null.
   */
  private static CSSStyleSheetImpl parseStyleSheet(String cssPath) throws IOException {
    InputSource cssInput;
    if (cssPath != null) {
      CssParser cssParser = new CssParser();
      cssInput = new InputSource(cssPath);
      return (CSSStyleSheetImpl)cssParser.parseStyleSheet(cssInput);
    } else {
      return null;
    }
  }

  /**
   * Callers that need the sheet more than once should keep the returned object, since each call
   * re-parses the file.
   */
  public static CSSStyleSheetImpl getStrictStyleSheet() throws IOException {
    return parseStyleSheet(strictCssPath);
  }

  public static CSSStyleSheetImpl getTransitionalStyleSheet() throws IOException {
    return parseStyleSheet(transitionalCssPath);
  }

  public static CSSStyleSheetImpl getXhtml11StyleSheet() throws IOException {
    return parseStyleSheet(xhtml11CssPath);
  }

  /**
   * Does nothing unless both style and result are non-null.
   */
  public static void prepareDocument(ComputedStyleView style, ProcessingResult result, CSSStyleSheetImpl xhtmlStyleSheet) {
    if (style != null && result != null) {
      PSVIDocumentImplExt doc = result.getDocument();
      style.attach(doc);

      // For a document type of 0, the id attribute name is set to "id" only when no external DTD
      // is read, because the doctype has no system id or external DTD loading is off, and only if
      // the style configuration is a DefaultAttributeNames. Any other document type gets an XHTML
      // author style sheet instead.
      if (result.getDocumentType() == 0) {
        if ((!hasSystemId(doc) || isExternalDtdLoadingDisabled(result.getSettings())) && style.getConfiguration() instanceof DefaultAttributeNames) {
          ((DefaultAttributeNames)style.getConfiguration()).setIdAttributeName("id");
        }
      } else {
        // fall back to the transitional style sheet when none was given
        try {
          // A parse failure is printed and leaves the sheet null, in which case no author sheet is
          // added below.
          if (xhtmlStyleSheet == null) {
            xhtmlStyleSheet = style.parseStyleSheet(transitionalCssPath);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        if (xhtmlStyleSheet != null) {
          style.addAuthorSheet(xhtmlStyleSheet);
        }
      }
    }
  }

  public static Node getHeadElement(Document doc) {
    if (doc != null) {
      Element root = doc.getDocumentElement();
      // getLocalName is null for nodes created without namespaces; such a root is not treated
      // as html.
      if (root != null && "html".equalsIgnoreCase(root.getLocalName())) {
        return NodeUtils.findChildByLocalName(root, "head", true);
      }
    }

    return null;
  }

  public static Node getBodyElement(Document doc) {
    if (doc != null) {
      Element root = doc.getDocumentElement();
      if (root != null && "html".equalsIgnoreCase(root.getLocalName())) {
        return NodeUtils.findChildByLocalName(root, "body", true);
      }
    }

    return null;
  }

  /**
   * Returns the text content of the title found under head, or null when there is no html root,
   * head or title.
   */
  public static String getTitle(Document doc) {
    Node head = getHeadElement(doc);
    if (head != null) {
      Node title = NodeUtils.findChildByLocalName(head, "title", true);
      if (title != null) {
        return NodeUtils.getTextContent(title);
      }
    }

    return null;
  }

  /**
   * The title is trimmed before StringUtils.collapseWhitespace runs; a missing title stays null.
   */
  public static String getTrimmedTitle(Document doc) {
    String title = getTitle(doc);
    if (title != null) {
      return StringUtils.collapseWhitespace(title.trim(), true);
    }

    return null;
  }

  /**
   * Returns the href of the base element under head, or null when the html root, head or base is
   * missing.
   */
  public static String getBaseHref(Document doc) {
    Node head = getHeadElement(doc);
    if (head != null) {
      Node base = NodeUtils.findChildByLocalName(head, "base", true);
      if (base != null) {
        return NodeUtils.getAttribute(base, "href", null, true);
      }
    }

    return null;
  }

  /**
   * Expects the document to have a root element. Nothing happens unless its local name is "html".
   */
  public static void setMeta(Document doc, String httpEquiv, String name, boolean overwritingByHttpEquiv, String content, String scheme) {
    if (doc != null) {
      Element root = doc.getDocumentElement();

      if ("html".equalsIgnoreCase(root.getLocalName())) {
        Node head = NodeUtils.findChildByLocalName(root, "head", true);
        if (head == null) {
          // A missing head is created in the root's namespace and made the first child of html.
          head = doc.createElementNS(NodeUtils.getNamespaceUri(root), "head");
          root.insertBefore(head, root.getFirstChild());
        }

        if (head != null) {
          // The flag chooses which attribute identifies the meta to reuse: http-equiv when true,
          // name otherwise.
          Node meta = null;
          // With overwritingByHttpEquiv set and httpEquiv null, the lookup is made with a null
          // value. How that matches depends on NodeUtils.
          if (overwritingByHttpEquiv) {
            meta = NodeUtils.findChildByNameAndAttribute(head, "meta", "http-equiv", httpEquiv, true);
          } else {
            meta = NodeUtils.findChildByNameAndAttribute(head, "meta", "name", name, true);
          }

          if (meta == null) {
            // With no match, a new meta is inserted at the start of head, before any title or
            // existing meta.
            meta = doc.createElementNS(NodeUtils.getNamespaceUri(head), "meta");
            head.insertBefore(meta, head.getFirstChild());
          }

          if (meta != null) {
            // Each of the four attributes is either set or removed, so the meta ends up with
            // exactly the given values. For example, setMeta(doc, "Content-Type", null, true,
            // "text/html", null) reuses the meta with that http-equiv, sets content and drops any
            // name or scheme.
            if (httpEquiv != null) {
              NodeUtils.setAttribute(meta, "http-equiv", httpEquiv, true);
            } else {
              NodeUtils.removeAttribute(meta, "http-equiv", true);
            }

            if (name != null) {
              NodeUtils.setAttribute(meta, "name", name, true);
            } else {
              NodeUtils.removeAttribute(meta, "name", true);
            }

            if (content != null) {
              NodeUtils.setAttribute(meta, "content", content, true);
            } else {
              NodeUtils.removeAttribute(meta, "content", true);
            }

            if (scheme != null) {
              NodeUtils.setAttribute(meta, "scheme", scheme, true);
            } else {
              NodeUtils.removeAttribute(meta, "scheme", true);
            }
          }
        }
      }
    }
  }

}
