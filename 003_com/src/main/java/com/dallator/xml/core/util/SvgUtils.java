/*
 * Maps an element inside inline SVG markup to its counterpart in a separate SVG document. That
 * document is either the one held by the outermost svg element's embedded-SVG layout box or a
 * fresh copy made from the markup. The mapping climbs to the outermost SVG-namespace ancestor and
 * records the path from there down to the element with NodePath. It then replays that path from
 * the other document's root, so both trees must share structure along the path.
 */
package com.dallator.xml.core.util;

import com.dallator.apache.batik.anim.dom.SVG12DOMImplementation;
import com.dallator.apache.batik.anim.dom.SVGOMDocument;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.NodePath;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.EmbeddedSvgReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SvgUtils {
  
  /**
   * A regex that matches fully qualified names of Batik SVG DOM classes in two packages: SVGOM
   * elements, animated wrappers whose name after SVGOMAnimated does not begin with PathData, and
   * listed nested classes by $ suffix. For example, SVGLocatableSupport matches only $1 through
   * $4.
   */
  public static final String ALLOWED_SVG_CLASS_PATTERN
    = "com\\.realobjects\\.apache\\.batik\\."
    + "anim\\.dom\\.(SVGOM\\w*Element|"
    + "(SVGOMAnimated(?!PathData)|AbstractSVGAnimated)\\w*(\\$[\\w\\$]+)?|"
    + "SVGOMLength|"
    + "AbstractSVGLengthList\\$SVGLengthItem|"
    + "SVGOMTextContentElement\\$1\\$SVGTextLength|"
    + "SVGLocatableSupport\\$[1-4]|"
    + "SVGOMSVGElement\\$[1-3]|"
    + "SVGPathSupport\\$1|"
    + "SVGTextContentSupport\\$([1-3]|SVGTextPoint))|" +
    "com\\.realobjects\\.apache\\.batik\\.dom\\.svg" +
    "\\.(SVGOMRect|SVGOMMatrix|SVGOMTransform(\\$1)?|" +
    "AbstractSVGTransformList\\$SVGTransformItem(\\$1)?|" +
    "SVGOMPoint|SVGPointItem|SVGNumberItem|SVGOMAngle)";

  
  public static Node findNodeById(ViewRoot root, String id) {
    // The owner document is requested and auto-update stays off. An unknown id gives null, because
    // getOutermostSvgNode(null) is null.
    return resolveNode(root.getDocument().getElementById(id), root, true, false);
  }
  
  public static Node findNodeById(ViewRoot root, String id, boolean useOwnerDoc) {
    return resolveNode(root.getDocument().getElementById(id), root, useOwnerDoc, false);
  }

  /**
   * Returns null when elem is not in the SVG namespace. The target document comes from the
   * embedded-SVG replaced element of the outermost svg's box. If there is none, or it returns
   * null, a copy is built with createSvgDocument.
   */
  public static Node resolveNode(Element elem, ViewRoot root, boolean useOwnerDoc, boolean autoUpdate) {
    // get outermost svg element
    Node svgNode = getOutermostSvgNode(elem);
    if (svgNode == null) {
      return null;
    }
    
    if (autoUpdate) {
      // The inner call switches auto-update on for root, and its return value is passed straight
      // into a second call on the same root.
      JsToolkit.setViewRootAutoUpdate(JsToolkit.setViewRootAutoUpdate(true, root), root);
    }
    
    Document foreignDoc = null;
    LayoutBox layoutBox = root.findBox(svgNode);
    if (layoutBox != null) {
      ReplacedElement repl = layoutBox.getReplacedElementImage();
      if (repl instanceof EmbeddedSvgReplacedElement) {
        foreignDoc = ((EmbeddedSvgReplacedElement) repl).getDocument(useOwnerDoc); 
      }
    }
    if (foreignDoc == null) {
      foreignDoc = createSvgDocument((Element) svgNode);
    }

    if (foreignDoc != null) {
      // The outermost svg is the path root and the target document element is its counterpart, so
      // an elem equal to svgNode maps to that document element.
      return findCorrespondingNode(svgNode, elem, foreignDoc.getDocumentElement());
    }
    
    return null;
  }
  
  /**
   * Maps <b>doc</b> to the equivalent node below the outermost SVG element
   * of <b>node2</b>.
   */
  public static Node findEquivalentNode(final Node doc, final Node node2) {
    return findCorrespondingNode(null, doc, getOutermostSvgNode(node2));
  }
  
  /**
   * Maps corresponding node in svg node into another tree / doc
   * which has the same structure up to its node1..rootNode1 subtree
   * 
   * @param root1 the root of the base tree
   * @param node1 the node in the base tree
   * @param node2 the corresponding root in slave tree
   */
  public static Node findCorrespondingNode(Node root1, Node node1, Node node2) {
    // A node without a parent, such as a document, maps to null.
    if (node1 == null || node2 == null
        || node1.getParentNode() == null) {
      return null;
    }
    if (root1 == null) {
      // With no root given, the path starts at node1's document element.
      root1 = node1.getOwnerDocument().getDocumentElement();
    }
    if (root1 == node1) {
      return node2;
    }
    
    NodePath ast1 = new NodePath(root1, node1);
    if (ast1.getLength() < 1) {
      return null;
    }

    return ast1.resolveNode(node2);
  }
  
  public static Node getOutermostSvgNode(Node svgNode) {
    // For rect inside g inside svg inside an XHTML div, for example, the walk stops at svg,
    // because div is not in the SVG namespace. A start outside SVG gives null.
    if (svgNode == null || !"http://www.w3.org/2000/svg".equals(svgNode.getNamespaceURI())) {
      return null;
    }
    
    while (svgNode != null && svgNode.getParentNode() != null
        && "http://www.w3.org/2000/svg".equals
        (svgNode.getParentNode().getNamespaceURI())) {
      svgNode = svgNode.getParentNode();
    }
    return svgNode;
  }

  public static Document createSvgDocument(Element node) {
    // Builds an SVG 1.2 document with a bare svg root and sets its URL from node's base URI; the
    // URL stays unset if that URI does not parse. It then swaps the root for a deep imported copy,
    // so node stays in its own tree.
    Document document = SVG12DOMImplementation.getDOMImplementation()
        .createDocument("http://www.w3.org/2000/svg", "svg", null);
    try {
      ((SVGOMDocument) document).setURLObject(new URL(NodeUtils.getBaseURI(node)));
    } catch (Exception e) {
      // ignore
    }
    document.replaceChild
        (document.importNode(node, true), document.getDocumentElement());
    return document;
  }

}
