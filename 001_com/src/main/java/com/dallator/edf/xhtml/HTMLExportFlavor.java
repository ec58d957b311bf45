package com.dallator.edf.xhtml;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeConfig;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportParam;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.html.HTMLAnchorElement;
import com.dallator.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.ranges.Range;

/**
 * Transforms all selections into HTML before the data is put onto the clipboard.
 * <p>
 * Either a full HTML document with a header describing the fragment offsets
 * or only the HTML fragment is created.
 * This can be changed by calling {@link #setFragmentOnly(boolean)  setFragmentOnly}.
 */
public class HTMLExportFlavor extends ExportFlavor {


    /**
     * Name of the Flavor Version key.
     */
    private static final String ROHtmlFlavorVersionName = "ROHtmlFlavorVersion";


    /**
     * The Flavor Version number.
     */
    private static final int ROHtmlFlavorVersion = 1;



    /**
     * Name of the StartHTML key.
     */
    private static final String startHtmlKey = "StartHTML";

    /**
     * Name of the EndHTML key.
     */
    private static final String endHtmlKey = "EndHTML";

    /**
     * Name of the StartFragment key.
     */
    private static final String startFragmentKey = "StartFragment";

    /**
     * Name of the EndFragment key.
     */
    private static final String endFragmentKey = "EndFragment";


    /**
     * Comment marking the start of the fragment.
     */
    private static final String startFragmentComment = "<!--StartFragment-->";

    /**
     * Comment marking the end of the fragment.
     */
    private static final String endFragmentComment = "<!--EndFragment-->";

    /**
     * Offset placeholder value for missing offsets.
     */
    private static final String offsetPlaceholder = ":00000000000";



    /**
     * Line separator.
     */
    private static final String lineSeparator = SystemToolkit.getLineSeparator();




    /**
     * Whether to create only the fragment or a full HTML document as well.
     */
    private boolean fragmentOnly;

    /**
     * XMLSerializer used for building textual representation of the DOM fragment.
     * Cached for efficiency.
     */
    private XMLSerializer serializer;



    /**
     * Constructs a new HTMLExportFlavor with a custom ID, MIME type and name.
     * Use these settings to distinguish between HTML and HTML fragment flavors.
     *
     * @param flavorId the ID for the new flavor
     * @param mimeType the MIME type of the flavor
     * @param humanName the human readable name for the flavor
     */
    public HTMLExportFlavor(String flavorId, String mimeType, String humanName) {
        super(flavorId, mimeType, humanName, "Exports the current selection as HTML");
    }


    //
    // new methods
    //


    /**
     * Specifies whether to create only the fragment
     * or a full HTML document as well.
     *
     * @param fragOnly indicates if creation of the fragment only
     */
    public void setFragmentOnly(boolean fragOnly) {
        fragmentOnly = fragOnly;
    }

    /**
     * Returns whether to create only the fragment
     * or a full HTML document as well.
     *
     * @return true if only a fragment is created
     */
    public boolean isFragmentOnly() {
        return fragmentOnly;
    }



    //
    // ExportFlavor impl
    //

    /**
     * Creates a textual representation of the given ranges.
     *
     * @see ExportFlavor#transformDocumentRanges(ExportParam)
     */
    public Object transformDocumentRanges(ExportParam param) {
        // Returns null when there is no component or no ranges. It also returns null when anything
        // throws; the failure is only logged.
        try {
            EditorComponent xComponent = param.getComponent();
            BoundaryContainer[] ranges = param.getRanges();
            if (xComponent == null || ranges == null || ranges.length <= 0) {
                return null;
            }

            XMLEditorKit editorKit = xComponent.getEditorKit();
            // Fragment-only output is the bare fragment text with absolute URLs. Otherwise the
            // full document is kept and prefixed with the offset header.
            if (fragmentOnly) {
                String htmlFragment = buildFragment(ranges, true, editorKit);
                return extractFragmentText(htmlFragment);
            } else {
                String fullHtml = buildFragment(ranges, false, editorKit);
                return wrapWithHeader(ranges, fullHtml);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }




    /**
     * Clones the contents of the {@link Range Range} instances
     * into a {@link DocumentFragment DocumentFragment}
     * and serializes it into a String.
     *
     * @param ranges the Ranges to extract
     * @param includeBaseURI whether to resolve URIs or not
     * @param editorKit the XMLEditorKit for the component from which to export
     * @return An XML serialized Document Fragment
     */
    private String buildFragment(Range[] ranges, boolean includeBaseURI, XMLEditorKit editorKit) {
        HTMLExportRangeExtractor extractor = new HTMLExportRangeExtractor(editorKit);
        extractor.setFragmentOnly(fragmentOnly);
        if (!fragmentOnly) {
            // These names must equal the text inside startFragmentComment and endFragmentComment,
            // because wrapWithHeader locates fragments by searching for those comments.
            extractor.setAddRangeFragmentMarkers(true);
            extractor.setRangeFragmentStartName(startFragmentKey);
            extractor.setRangeFragmentEndName(endFragmentKey);
        }
        DocumentFragment fragment = extractor.cloneContents(ranges);

        if (!fragmentOnly) {
            // Clones the source document's head into the fragment's first child, ahead of that
            // child's existing children. This requires the fragment to have a first child whenever
            // the source has a head.
            Document doc = RangeToolkit.getOwnerDocument(ranges[0]);
            Node head = XHTMLToolkit.getHead(doc);
            if (head != null) {
                Node firstChild = fragment.getFirstChild();
                firstChild.insertBefore(head.cloneNode(true), firstChild.getFirstChild());
            }
        }

        // Runs after the head is added, so comment and section nodes inside the cloned head are
        // removed too.
        removeCommentsAndSections(fragment,
                                  editorKit.getCommentToolkit(),
                                  editorKit.getChangeToolkit().getChangeConfig());

        // includeBaseURI is true only on the fragment-only path, so only bare fragments get
        // absolute URLs. Nothing is rewritten when the document has no base URI.
        if (includeBaseURI) {
            Document doc = RangeToolkit.getOwnerDocument(ranges[0]);
            String baseURI = DOMToolkit.getBaseURI(doc);
            if (StringToolkit.hasContent(baseURI)) {
                absolutizeUrls(fragment, baseURI);
            }
        }
        if (fragmentOnly) {
            insertSpanForTrailingText(fragment);
        }


        String htmlString = serializeFragment(fragment);
        return htmlString;
    }

    /**
     * Removes any comment and section nodes in the DocumentFragment.
     *
     * @param node the document fragment to remove the comments and sections from
     * @param commentToolkit the CommentToolkit to determine comment nodes
     * @param changeConfig the ChangeConfig to determine section nodes, may be null
     */
    private void removeCommentsAndSections(Node node, CommentToolkit commentToolkit, ChangeConfig changeConfig) {
        Node current;
        if (node != null) {
            current = node.getFirstChild();
            while (current != null) {
                // The next sibling is read before any removal, because a removed node no longer
                // has siblings.
                Node next = current.getNextSibling();
                if (commentToolkit.isCommentNode(current) ||
                    (changeConfig != null &&
                     changeConfig.isStartOrEndNode(current))) {
                    // The removed node goes with its whole subtree, so its children are not
                    // searched.
                    node.removeChild(current);
                } else {
                    removeCommentsAndSections(current, commentToolkit, changeConfig);
                }
                current = next;
            }
        }
    }

    /**
     * Makes all relative URLs in image source and anchor href attributes absolute
     * using the provided base URI.
     *
     * @param node the node tree to resolve URIs in
     * @param baseURI the base URI to use
     */
    private void absolutizeUrls(Node node, String baseURI) {
        if (node != null) {
            // Only image src and anchor href are rewritten. The walk still descends into every
            // node, including matched ones.
            if (node instanceof HTMLImageElement) {
                resolveAttributeUrl(node, "src", baseURI);
            } else if (node instanceof HTMLAnchorElement) {
                resolveAttributeUrl(node, "href", baseURI);
            }
            Node current = node.getFirstChild();
            while (current != null) {
                absolutizeUrls(current, baseURI);
                current = current.getNextSibling();
            }
        }
    }

    /**
     * Makes any relative attribute URL absolute by resolving it against the given base URI.
     *
     * @param node the element node to resolve attribute in
     * @param attributeName the name of the attribute
     * @param baseURI the base URI used for resolving
     */
    private void resolveAttributeUrl(Node node, String attributeName, String baseURI) {
        if (node.hasAttributes()) {
            NamedNodeMap attributes = node.getAttributes();
            Node srcNode = attributes.getNamedItem(attributeName);
            if (srcNode != null) {
                // The value is trimmed before resolving, and a blank value is left untouched. If
                // resolution yields null or throws MalformedURLException, the attribute keeps its
                // original value.
                String srcValue = srcNode.getNodeValue().trim();
                if (StringToolkit.hasContent(srcValue)) {
                    try {
                        URL resolved = URLToolkit.newURL(baseURI, srcValue);
                        if (resolved != null) {
                            srcNode.setNodeValue(resolved.toString());
                        }
                    } catch (MalformedURLException mex) {
                        mex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Wraps the last child of the DocumentFragment in a span element
     * if it is a text or CDATA node.
     *
     * @param fragment the DocumentFragment to insert a span if needed
     */
    private void insertSpanForTrailingText(DocumentFragment fragment) {
        if (fragment != null) {
            Node lastChild = fragment.getLastChild();
            // Only the fragment's last top-level child is checked; trailing text nested deeper is
            // not wrapped.
            if (DOMToolkit.isTextOrCDATANode(lastChild)) {
                Element trailingSpan = fragment.getOwnerDocument().createElement("span");
                DOMToolkit.insertNewParent(lastChild, trailingSpan);
            }
        }
    }



    /**
     * Serializes the DocumentFragment into a String.
     *
     * @param fragment the document fragment to serialize
     * @return the DocumentFragment as a String containing XML
     */
    private String serializeFragment(DocumentFragment fragment) {
        // The serializer is created on first use and reused, so its settings are fixed then. Line
        // breaks use the same platform separator as the header.
        if (serializer == null) {
            serializer = new XMLSerializer();
            serializer.setLineSeparator(lineSeparator);
            serializer.setEncoding("UTF-8");
            serializer.setPrettyPrint(false);
        }
        return serializer.serialize(fragment);
    }

    /**
     * Wraps the serialized fragment with a HTML header describing structure of the fragment.
     *
     * @param ranges the DOM Range instances describing the fragment
     * @param fragmentText the textual representation of the fragment
     * @return the wrapped fragment with added HTML header
     */
    private String wrapWithHeader(Range[] ranges, String fragmentText) {
        // The header has a fixed length. Every offset is first written as an eleven-zero
        // placeholder and later overwritten in place by a value of the same width. Because the
        // header length never changes, offsets computed from headerLength stay valid after the
        // replacement.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version:1.0");
        buffer.append(lineSeparator);
        buffer.append(ROHtmlFlavorVersionName);
        buffer.append(":");
        buffer.append(ROHtmlFlavorVersion);
        buffer.append(lineSeparator);
        buffer.append(startHtmlKey);
        buffer.append(offsetPlaceholder);
        buffer.append(lineSeparator);
        buffer.append(endHtmlKey);
        buffer.append(offsetPlaceholder);
        buffer.append(lineSeparator);
        // Write two placeholders for each Range (StartFragment and EndFragment)
        for (int i = ranges.length; i > 0; i--) {
            // One StartFragment/EndFragment pair is written per range. The pairs are filled in the
            // order the marker comments appear in the text.
            buffer.append(startFragmentKey);
            buffer.append(offsetPlaceholder);
            buffer.append(lineSeparator);
            buffer.append(endFragmentKey);
            buffer.append(offsetPlaceholder);
            buffer.append(lineSeparator);
        }

        // Replacing offsets after actual text is available.
        int headerLength = buffer.length();
        // Offsets count chars of the final String. StartHTML is the header length, and EndHTML is
        // that plus the fragment text length: a 200-char header and 1000 chars of text give
        // StartHTML 200 and EndHTML 1200.
        int txtLength = fragmentText.length();
        int offset = 0;
        // Starting at minus the end comment length makes the first start search below begin at
        // index 0.
        int nextEndFragmentPos = -endFragmentComment.length();
        offset = replaceOffsetField(buffer, offset, startHtmlKey, headerLength);
        offset = replaceOffsetField(buffer, offset, endHtmlKey, headerLength + txtLength);
        // Stops when no further start/end comment pair follows the previous end comment, or when
        // no placeholder is left to fill.
        while (offset >= 0) {
            int nextStartFragmentPos = fragmentText.indexOf(startFragmentComment, nextEndFragmentPos + endFragmentComment.length());
            nextEndFragmentPos = fragmentText.indexOf(endFragmentComment, nextStartFragmentPos + startFragmentComment.length());
            if (nextStartFragmentPos > 0 && nextEndFragmentPos > 0) {
                // StartFragment points just past the start comment and EndFragment at the first
                // char of the end comment, so both comments lie outside the fragment.
                offset = replaceOffsetField(buffer, offset, startFragmentKey, headerLength + nextStartFragmentPos + startFragmentComment.length());
                offset = replaceOffsetField(buffer, offset, endFragmentKey, headerLength + nextEndFragmentPos);
            } else {
                break;
            }
        }

        buffer.append(fragmentText);
        buffer.append(lineSeparator);
        return buffer.toString();
    }

    /**
     * Helper that handles the actual replacing of offset placeholder.
     *
     * @param buffer the StringBuffer to replace placeholders in
     * @param offset the search start offset
     * @param key the name of the key to search for
     * @param value the new value of the offset
     * @return the offset of the next potential key position in the buffer or -1 if key was not found
     */
    private int replaceOffsetField(StringBuffer buffer, int offset, String key, int value) {
        StringBuffer searchKey = new StringBuffer(key);
        searchKey.append(offsetPlaceholder);
        int pos = buffer.indexOf(searchKey.toString(), offset);
        if (pos >= 0) {
            String newOffset = Integer.toString(value);
            // Only the trailing digits of the placeholder are replaced, so its width is kept. For
            // value 1234, "StartHTML:00000000000" becomes "StartHTML:00000001234". An int has at
            // most ten digits, so the key and colon are never overwritten.
            buffer.replace(pos + searchKey.length() - newOffset.length(), pos + searchKey.length(), newOffset);
            // Returns the position just after the field, so the next search cannot find the same
            // placeholder again.
            return pos + searchKey.length();
        } else {
            return -1;
        }
    }


    /**
     * Extracts the fragment portion of the HTML by returning only the text
     * between the fragment comments.
     *
     * @param htmlFragment the HTML fragment to parse
     * @return the fragment portion of the HTML
     */
    private String extractFragmentText(String htmlFragment) {
        // Returns the text between the first start comment and the last end comment, excluding
        // both, so content between several ranges stays included. If no end comment is found, or
        // it does not come after the start comment, the whole string is returned.
        if (htmlFragment != null) {
            int fragmentStart = htmlFragment.indexOf(startFragmentComment);
            fragmentStart += startFragmentComment.length();

            int fragmentEnd = htmlFragment.lastIndexOf(endFragmentComment);

            if (fragmentStart >= fragmentEnd || fragmentStart <= 0 || fragmentEnd <= 0) {
                return htmlFragment;
            } else {
                return htmlFragment.substring(fragmentStart, fragmentEnd);
            }
        }
        return htmlFragment;
    }






}
